/*
 * Shows at most one toast card at a time near the top of the game canvas, and turns left clicks on
 * its buttons into an index that the game polls. show stores the card and its start time. draw,
 * called each frame, expires the card, computes a fade and slide, and lays out button boxes in
 * canvas space. It then rasterizes the card with Java2D and uploads it as a native sprite, cached
 * by content and hovered button. mousePressed hit-tests against the boxes stored by the last draw,
 * takeClick hands that index out once, and the sprite cache is tied to one toolkit.
 */
package com.obnoria.graphics.autodetect

import com.obnoria.pregame.NsFonts
import com.obnoria.pregame.Pal
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.font.TextLayout
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.util.HashMap

/** Compact in-client result/guard toast. Buttons are ordinary clickable boxes. */
object AutodetectToast {
    const val WIDTH = 460
    const val HEIGHT = 100

    private const val TOP = 64
    private const val PAD = 16
    private const val BUTTON_H = 26
    /**
     * Seconds of the entry fade: age / FADE reaches 1 after 0.25 s, when the card is fully opaque
     * and in its final place.
     */
    private const val FADE = 0.25
    private const val BLEND_ALPHA = 1

    enum class Kind { RESULT, GUARD }

    data class Card(
        val kind: Kind,
        val kicker: String,
        val title: String,
        val line: String,
        val buttons: List<String> = emptyList(),
        val seconds: Double = 0.0,
    )

    data class Box(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(px: Int, py: Int) = px >= x && py >= y && px < x + w && py < y + h
    }

    /**
     * Volatile so a write made on one thread is visible to reads on another.
     */
    @Volatile private var card: Card? = null
    /**
     * Canvas coordinates written only by draw, so clicks are tested against the last drawn layout;
     * empty until the first draw.
     */
    @Volatile private var buttonBoxes: List<Box> = emptyList()
    @Volatile private var clicked: Int = -1
    private var shownAt = 0L

    fun show(next: Card) {
        card = next
        shownAt = System.nanoTime()
        // Resetting here discards a click made on the previous card.
        clicked = -1
    }

    fun clear() {
        card = null
        buttonBoxes = emptyList()
        clicked = -1
    }

    fun getCurrent(): Card? = card

    /** Consumes the index of a clicked button, or -1. */
    fun takeClick(): Int {
        // Read-then-reset hands each click out once; later calls return -1 until another click
        // lands.
        val value = clicked
        clicked = -1
        return value
    }

    /** Records a left click on a toast button; returns whether the click hit one. */
    fun mousePressed(x: Int, y: Int, button: Int): Boolean {
        card ?: return false
        // Only button 1 counts, and no clicks are taken while mouse look is capturing, which
        // matches the hover test in draw.
        if (MouseLook.capturing || button != 1) return false
        val index = buttonBoxes.indexOfFirst { it.contains(x, y) }
        if (index < 0) return false
        clicked = index
        return true
    }

    /**
     * Draws the current card near the top of the game canvas, caching one rendered sprite per
     * card content and hovered button.
     */
    fun draw() {
        val current = card ?: return
        val age = (System.nanoTime() - shownAt) / 1e9
        // With seconds 3.0, a draw at age 3.1 clears the card and draws nothing.
        if (current.seconds > 0.0 && age >= current.seconds) {
            clear()
            return
        }
        val toolkit = Renderers.activeToolkit ?: return
        val canvas = GameShell.gameCanvas ?: return
        if (canvas.width <= 0 || canvas.height <= 0) return
        // On a toolkit change the cache is emptied without disposal, because release only disposes
        // when spriteToolkit is the active toolkit.
        if (spriteToolkit !== toolkit) {
            sprites.clear()
            spriteToolkit = toolkit
        }
        // At age 0.125, age / FADE is 0.5 and smooth gives 0.5, so the card is half faded in.
        val enter = smooth(age / FADE)
        // Fades out over the last 0.5 s: with seconds 3 and age 2.75, (3 - 2.75) / 0.5 = 0.5 gives
        // exit 0.5.
        val exit = if (current.seconds > 0.0) smooth((current.seconds - age) / 0.5) else 1.0
        val alpha = enter * exit
        // Centered, but never closer than 4 px to the left edge; on a 1280-wide canvas x = (1280 -
        // 460) / 2 = 410.
        val x = ((canvas.width - WIDTH) / 2).coerceAtLeast(4)
        // Slides down 12 px while entering (y 52 at enter 0, 64 at enter 1), and is capped so the
        // bottom stays on the canvas.
        val y = (TOP - ((1.0 - enter) * 12).toInt()).coerceAtMost(canvas.height - HEIGHT)
        val boxes = buttons(current).map { Box(x + it.x, y + it.y, it.w, it.h) }
        buttonBoxes = boxes
        val mouse = MouseRecord.recorder
        val hover = if (mouse == null || MouseLook.capturing) -1 else {
            boxes.indexOfFirst { it.contains(mouse.getMouseX(), mouse.getMouseY()) }
        }
        // Alpha and position are not in the key, since fade is applied at draw time; a hover
        // change produces a separate sprite.
        val key = "${current.kind}|${current.kicker}|${current.title}|${current.line}|${current.buttons}|$hover"
        val sprite = sprites.getOrPut(key) {
            // Once the cache holds more than 16 entries, all of it is released before the new
            // sprite is added.
            if (sprites.size > MAX_SPRITES) release()
            // If painting throws, this returns from draw itself, so nothing is cached or drawn
            // this frame.
            val image = runCatching { paint(current, hover) }.getOrNull() ?: return
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            toolkit.createNativeSprite(pixels, image.width, image.width, image.height)
        }
        toolkit.resetClipping()
        // The fade is applied by tinting with white at the computed alpha.
        sprite.draw(x, y, 0, argb(alpha, 0xFF_FF_FF), BLEND_ALPHA)
    }

    /** Disposes cached GL textures when they belong to the active toolkit, then empties the cache. */
    fun release() {
        if (spriteToolkit === Renderers.activeToolkit) {
            // Only GL sprites have textures disposed here; other sprite types are just dropped
            // from the map.
            sprites.values.forEach { (it as? SpriteGL)?.texture2d?.dispose() }
        }
        sprites.clear()
    }

    private fun buttons(card: Card): List<Box> {
        if (card.buttons.isEmpty()) return emptyList()
        // 34 px plus 8 per character, clamped to 72..190; "OK" gives 50, so 72. Every button uses
        // the widest value.
        val widths = card.buttons.map { (34 + it.length * 8).coerceIn(72, 190) }
        val maxWidth = widths.maxOrNull() ?: 72
        val total = card.buttons.size * BUTTON_H + (card.buttons.size - 1) * 8
        // Two buttons: total = 2 * 26 + 8 = 60, so y = (100 - 60) / 2 = 20 and the boxes sit at y
        // 20 and 54. One button sits at 18.
        var y = if (card.buttons.size == 1) 18 else (HEIGHT - total) / 2
        // The two reversals cancel, so box i matches label i; boxes are right-aligned at x = 460 -
        // 16 - maxWidth.
        return card.buttons.indices.reversed().map { index ->
            Box(WIDTH - PAD - maxWidth, y + index * (BUTTON_H + 8), maxWidth, BUTTON_H)
        }.reversed()
    }

    private fun textWidth(card: Card): Float =
        WIDTH - PAD - PAD - (buttons(card).firstOrNull()?.let { it.w + 12f } ?: 0f)

    /**
     * Paints the card directly, with no toolkit, caching or animation.
     */
    fun previewImage(card: Card, hover: Int = -1): BufferedImage = paint(card, hover)

    private fun paint(card: Card, hover: Int): BufferedImage {
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            val accent = when (card.kind) {
                Kind.RESULT -> Pal.EMERALD
                Kind.GUARD -> Pal.AMBER
            }
            val shape = RoundRectangle2D.Float(0.5f, 0.5f, WIDTH - 1f, HEIGHT - 1f, 14f, 14f)
            g.paint = GradientPaint(0f, 0f, Color(22, 26, 30, 238), 0f, HEIGHT.toFloat(), Color(8, 12, 16, 244))
            g.fill(shape)
            g.stroke = BasicStroke(1.4f)
            g.color = accent
            g.draw(shape)
            g.color = Pal.a(Pal.GOLD_HI, 0.12f)
            g.draw(Line2D.Float(10f, 2.5f, WIDTH - 10f, 2.5f))
            // Accent dot centered at (22, 22), left of the kicker label.
            gem(g, PAD + 6f, PAD + 6f, accent)

            val labelFont = NsFonts.label(10.5f, true, 0.26f)
            text(g, card.kicker.uppercase(), labelFont, PAD + 20f, PAD + 10f, Pal.GOLD)
            val width = textWidth(card)
            text(g, fit(g, card.title, NsFonts.display(18f, true), width),
                NsFonts.display(18f, true), PAD.toFloat(), PAD + 36f, Pal.IVORY)
            text(g, fit(g, card.line, NsFonts.body(13f), width),
                NsFonts.body(13f), PAD.toFloat(), PAD + 58f, Pal.PARCH)
            buttons(card).forEachIndexed { index, box ->
                button(g, box, card.buttons[index], index == 0 && card.kind == Kind.GUARD, index == hover)
            }
        } finally {
            g.dispose()
        }
        return image
    }

    private fun gem(g: Graphics2D, cx: Float, cy: Float, color: Color) {
        g.color = Pal.a(color, 0.35f)
        g.fill(Ellipse2D.Float(cx - 7f, cy - 7f, 14f, 14f))
        g.color = color
        g.fill(Ellipse2D.Float(cx - 4f, cy - 4f, 8f, 8f))
        g.color = Pal.a(Pal.GOLD_HI, 0.8f)
        g.fill(Ellipse2D.Float(cx - 2.2f, cy - 3f, 3f, 3f))
    }

    private fun button(g: Graphics2D, box: Box, label: String, primary: Boolean, hover: Boolean) {
        val shape = RoundRectangle2D.Float(box.x.toFloat(), box.y.toFloat(), box.w.toFloat(), box.h.toFloat(), 8f, 8f)
        if (primary) {
            g.paint = GradientPaint(0f, box.y.toFloat(), if (hover) Pal.GOLD_HI else Pal.GOLD,
                0f, (box.y + box.h).toFloat(), Pal.GOLD_LO)
        } else {
            g.color = if (hover) Pal.a(Pal.GOLD_MID, 0.35f) else Pal.a(Pal.STONE, 0.75f)
        }
        g.fill(shape)
        g.stroke = BasicStroke(1.2f)
        g.color = if (hover) Pal.GOLD_HI else Pal.GOLD_MID
        g.draw(shape)
        val font = NsFonts.label(10.5f, true, 0.1f)
        val layout = TextLayout(label.uppercase(), font, g.fontRenderContext)
        g.color = if (primary) Pal.GOLD_DEEP else Pal.PARCH
        // Centers the label horizontally and places the baseline near the vertical middle using
        // ascent / 2.4.
        layout.draw(g, box.x + (box.w - layout.advance) / 2f, box.y + box.h / 2f + layout.ascent / 2.4f)
    }

    private fun text(g: Graphics2D, value: String, font: Font, x: Float, baseline: Float, color: Color) {
        if (value.isEmpty()) return
        val layout = TextLayout(value, font, g.fontRenderContext)
        // Draws a dark copy offset by 1 px as a drop shadow under the text.
        g.color = Color(0, 0, 0, 170)
        layout.draw(g, x + 1f, baseline + 1f)
        g.color = color
        layout.draw(g, x, baseline)
    }

    private fun fit(g: Graphics2D, value: String, font: Font, width: Float): String {
        // Text that fits is returned unchanged. Otherwise it is trimmed one character at a time
        // until it fits with an ellipsis, but at least 4 characters are kept, so the result may
        // still overflow.
        if (value.isEmpty() || TextLayout(value, font, g.fontRenderContext).advance <= width) return value
        var current = value
        while (current.length > 4 && TextLayout("$current\u2026", font, g.fontRenderContext).advance > width) {
            current = current.dropLast(1)
        }
        return "$current\u2026"
    }

    private fun smooth(value: Double): Double {
        val t = value.coerceIn(0.0, 1.0)
        // Smoothstep: 0 gives 0, 0.5 gives 0.5, 1 gives 1, with flat ends; input is clamped first.
        return t * t * (3.0 - 2.0 * t)
    }

    private fun argb(alpha: Double, rgb: Int): Int =
        ((alpha.coerceIn(0.0, 1.0) * 255).toInt() shl 24) or (rgb and 0xFF_FF_FF)

    private const val MAX_SPRITES = 16
    private val sprites = HashMap<String, NativeSprite>()
    /**
     * Toolkit that created the cached sprites; draw compares it to the active toolkit.
     */
    private var spriteToolkit: AbstractToolkit? = null
}
