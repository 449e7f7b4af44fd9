/*
 * Builds small ARGB overlay images with Java2D and keeps no state between calls. Each public
 * function allocates a fresh image through image, draws on it with the antialiased Graphics2D from
 * graphics, disposes that graphics and returns the image. Text images are sized by measuring with
 * font metrics before the final image is created.
 */
package com.allabex.game.runetek5.sanctum

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Polygon
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the sanctum tour's overlay images (ARGB, white shapes the caller tints): the spotlight
 * feather, the pointer, the subtitle plate, the skip button and the home tab ring.
 */
object SanctumTourArt {

    /**
     * Both sides are clamped to at least 1 because BufferedImage throws on zero or negative sizes,
     * so a size of 0 yields a 1x1 image.
     */
    private fun image(width: Int, height: Int): BufferedImage =
        BufferedImage(max(width, 1), max(height, 1), BufferedImage.TYPE_INT_ARGB)

    /**
     * Turns on antialiasing for both shapes and text. The caller owns the returned Graphics2D and
     * must dispose it.
     */
    private fun graphics(image: BufferedImage): Graphics2D {
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        return g
    }

    /**
     * A square of side [size] that is clear in the middle and fades to opaque over [feather]
     * pixels toward each edge, softening the spotlight hole's border.
     */
    fun feather(size: Int, feather: Int): BufferedImage {
        val image = image(size, size)
        // The band is clamped to at least 1 so the division below never divides by zero; a feather
        // of 0 leaves only the outermost pixel ring opaque.
        val band = max(feather, 1)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                // The pixel's distance to its nearest border. With size 10 and feather 4, pixel
                // (2, 5) gives min(2, 5, 7, 4) = 2 and alpha 255 * 2 / 4 = 127.
                val edge = min(min(x, y), min(image.width - 1 - x, image.height - 1 - y))
                val alpha = if (edge >= band) 0 else 255 * (band - edge) / band
                image.setRGB(x, y, (alpha shl 24) or 0xFFFFFF)
            }
        }
        return image
    }

    /** A solid triangle pointing from [side] of the hole toward it. */
    fun pointer(side: PointerSide, width: Int, height: Int): BufferedImage {
        val image = image(width, height)
        val w = image.width
        val h = image.height
        val shape = when (side) {
            // For ABOVE the base runs along the top and the apex sits at the bottom centre. The
            // other sides mirror or rotate this layout.
            PointerSide.ABOVE -> Polygon(intArrayOf(0, w, w / 2), intArrayOf(0, 0, h), 3)
            PointerSide.BELOW -> Polygon(intArrayOf(0, w, w / 2), intArrayOf(h, h, 0), 3)
            PointerSide.LEFT -> Polygon(intArrayOf(0, 0, w), intArrayOf(0, h, h / 2), 3)
            PointerSide.RIGHT -> Polygon(intArrayOf(w, w, 0), intArrayOf(0, h, h / 2), 3)
        }
        val g = graphics(image)
        g.color = Color.WHITE
        g.fillPolygon(shape)
        g.dispose()
        return image
    }

    /**
     * The subtitle plate: the speaker's name over the line's text, wrapped to fit two thirds of
     * the canvas width, on a translucent dark backing.
     */
    fun subtitle(speaker: String, text: String, canvasWidth: Int, canvasHeight: Int): BufferedImage {
        // Text scales with the canvas but never drops below 12: a height of 1080 gives 27, while a
        // height of 400 gives 12.
        val fontSize = max(12, canvasHeight / 40)
        val font = Font(Font.SANS_SERIF, Font.PLAIN, fontSize)
        val nameFont = font.deriveFont(Font.BOLD)
        val maxWidth = max(canvasWidth * 2 / 3, fontSize * 8)
        // This 1x1 graphics exists only to measure text with the same hints before the real size
        // is known.
        val scratch = graphics(image(1, 1))
        val metrics = scratch.getFontMetrics(font)
        val lines = ArrayList<String>()
        var current = StringBuilder()
        for (word in text.split(' ')) {
            val tried = if (current.isEmpty()) word else "$current $word"
            // Wrapping is greedy. Because the check needs a non-empty line, a single word wider
            // than maxWidth still gets a line of its own.
            if (current.isNotEmpty() && metrics.stringWidth(tried) > maxWidth) {
                lines.add(current.toString())
                current = StringBuilder(word)
            } else {
                current = StringBuilder(tried)
            }
        }
        // Empty text leaves no lines, so the plate holds only the speaker's name.
        if (current.isNotEmpty()) lines.add(current.toString())
        val nameMetrics = scratch.getFontMetrics(nameFont)
        scratch.dispose()
        val pad = fontSize / 2
        val lineHeight = metrics.height
        val hasName = speaker.isNotEmpty()
        // The width is that of the widest text line, widened to the name when the name is longer.
        // It is 0 when there are no lines.
        var width = lines.maxOfOrNull { metrics.stringWidth(it) } ?: 0
        if (hasName) width = max(width, nameMetrics.stringWidth(speaker))
        val height = lineHeight * lines.size + (if (hasName) nameMetrics.height else 0)
        val image = image(width + pad * 2, height + pad * 2)
        val g = graphics(image)
        g.color = Color(0, 0, 0, 160)
        g.fillRoundRect(0, 0, image.width, image.height, pad * 2, pad * 2)
        var y = pad
        if (hasName) {
            g.font = nameFont
            g.color = Color(255, 220, 120)
            // drawString places text by its baseline, so the ascent is added to the top y.
            g.drawString(speaker, pad, y + nameMetrics.ascent)
            y += nameMetrics.height
        }
        g.font = font
        g.color = Color.WHITE
        for (line in lines) {
            // Each line is centred within the plate's content width.
            g.drawString(line, pad + (width - metrics.stringWidth(line)) / 2, y + metrics.ascent)
            y += lineHeight
        }
        g.dispose()
        return image
    }

    /** The "Skip" button, sized from the canvas height. */
    fun skipButton(canvasHeight: Int): BufferedImage {
        val fontSize = max(12, canvasHeight / 45)
        val font = Font(Font.SANS_SERIF, Font.BOLD, fontSize)
        val scratch = graphics(image(1, 1))
        val metrics = scratch.getFontMetrics(font)
        scratch.dispose()
        val label = "Skip"
        val pad = fontSize / 2
        // The width adds four pads because the label starts two pads in, leaving two on each side.
        val image = image(metrics.stringWidth(label) + pad * 4, metrics.height + pad * 2)
        val g = graphics(image)
        g.color = Color(0, 0, 0, 170)
        g.fillRoundRect(0, 0, image.width, image.height, pad * 2, pad * 2)
        g.color = Color(255, 255, 255, 200)
        g.stroke = BasicStroke(max(1f, fontSize / 12f))
        // The -1 keeps the right and bottom edges of the outline inside the image.
        g.drawRoundRect(0, 0, image.width - 1, image.height - 1, pad * 2, pad * 2)
        g.font = font
        g.drawString(label, pad * 2, pad + metrics.ascent)
        g.dispose()
        return image
    }

    /** A ring of outer diameter [size] circling the home tab. */
    fun ring(size: Int): BufferedImage {
        val image = image(size, size)
        // A size of 48 gives a stroke of 4 and an inset of 3, so half the stroke plus a pixel
        // keeps the ring from being clipped.
        val stroke = max(2f, size / 12f)
        val g = graphics(image)
        g.color = Color.WHITE
        g.stroke = BasicStroke(stroke)
        val inset = (stroke / 2).toInt() + 1
        g.drawOval(inset, inset, image.width - inset * 2 - 1, image.height - inset * 2 - 1)
        g.dispose()
        return image
    }
}
