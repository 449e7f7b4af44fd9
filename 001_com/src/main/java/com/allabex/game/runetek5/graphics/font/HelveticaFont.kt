package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.awt.Canvas
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * Bold Helvetica of the given point size, as the world map draws its labels with: text is
 * rasterised by AWT and drawn as a toolkit sprite. Each text and colour is rasterised once and
 * kept while it is among the most recently drawn.
 */
class HelveticaFont(toolkit: AbstractToolkit, size: Int, canvas: Canvas) {

    private val font = Font("Helvetica", Font.BOLD, size)
    private val metrics = canvas.getFontMetrics(font)

    /** The height of a line of text, ascent plus descent. */
    @JvmField
    val height: Int = metrics.ascent + metrics.descent

    /** The distance between the tops of consecutive lines. */
    @JvmField
    val lineHeight: Int = metrics.height

    private var spritesToolkit: AbstractToolkit = toolkit
    /**
     * Access order (the third argument) makes the eldest entry the least recently drawn, which is
     * dropped once more than CACHED_TEXTS are held.
     */
    private val sprites = object : LinkedHashMap<String, NativeSprite>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, NativeSprite>?): Boolean = size > CACHED_TEXTS
    }

    fun getTextWidth(text: String?): Int = if (text == null) 0 else metrics.stringWidth(text)

    /**
     * Draws [text] with its top left at (x, y) in [colour] (RGB), within the toolkit's clipping
     * area.
     */
    fun drawClippedText(toolkit: AbstractToolkit, text: String?, x: Int, y: Int, colour: Int) {
        if (text.isNullOrEmpty()) return
        // Compared by identity; switching toolkits discards every cached sprite.
        if (toolkit !== spritesToolkit) {
            // Sprites belong to the toolkit that made them.
            sprites.clear()
            spritesToolkit = toolkit
        }
        // Only the RGB bits enter the key, so colours differing in the top byte share one sprite.
        val key = "${colour and 0xffffff}:$text"
        val sprite = sprites.getOrPut(key) { rasterise(toolkit, text, colour) }
        sprite.draw(x, y)
    }

    private fun rasterise(toolkit: AbstractToolkit, text: String, colour: Int): NativeSprite {
        // At least 1 pixel each way, since BufferedImage rejects a zero size, as an empty-width
        // text would give.
        val width = maxOf(1, metrics.stringWidth(text))
        val image = BufferedImage(width, maxOf(1, height), BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            graphics.font = font
            graphics.color = java.awt.Color(colour and 0xffffff)
            // Drawing at the ascent puts the top of the text at the top of the image, so (x, y) is
            // its top left.
            graphics.drawString(text, 0, metrics.ascent)
        } finally {
            graphics.dispose()
        }
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        return toolkit.createNativeSprite(pixels, 0, image.width, image.width, image.height, true)
    }

    companion object {
        private const val CACHED_TEXTS = 256
    }
}
