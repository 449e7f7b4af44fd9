package com.obnoria.onboarding.mossfists

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Screen-space drawing for the onboarding overlays, on the active toolkit: tinted rectangles, an
 * edge vignette and pre-rendered text. Sprites are kept per toolkit and rebuilt after a switch.
 */
object OverlayKit {
    /** A line of text rendered to a sprite, [width] by [height], its baseline [ascent] from the top. */
    class Text(val sprite: NativeSprite, val width: Int, val height: Int, val ascent: Int)

    private const val MODULATE = 0
    private const val BLEND_ALPHA = 1

    /**
     * Compared by identity; sprites made on one toolkit are not reused on another.
     */
    private var owner: AbstractToolkit? = null
    private var vignette: NativeSprite? = null
    private var vignetteWidth = 0
    private var vignetteHeight = 0
    /**
     * Keyed by text, rounded size and colour.
     */
    private val texts = HashMap<String, Text>()

    /** The active toolkit, or null before one exists. */
    val toolkit: AbstractToolkit?
        get() = Renderers.activeToolkit

    /**
     * 0 while no canvas exists, so callers drawing at that size draw nothing.
     */
    fun canvasWidth(): Int = GameShell.gameCanvas?.width ?: 0

    fun canvasHeight(): Int = GameShell.gameCanvas?.height ?: 0

    /** [rgb] with alpha [alpha] (0 to 1) on top. */
    fun argb(alpha: Double, rgb: Int): Int =
        ((alpha.coerceIn(0.0, 1.0) * 255).roundToInt() shl 24) or (rgb and 0xFFFFFF)

    /** Fills a rectangle with [rgb] at [alpha]; [layer] is the toolkit's blend mode (1 alpha, 2 additive). */
    fun rect(x: Int, y: Int, w: Int, h: Int, rgb: Int, alpha: Double, layer: Int = BLEND_ALPHA) {
        // Nothing visible would be drawn, so the toolkit is not called.
        if (w <= 0 || h <= 0 || alpha <= 0.0) return
        val kit = toolkit ?: return
        kit.drawFilledRectangle(x, y, w, h, argb(alpha, rgb), layer)
    }

    private fun own(kit: AbstractToolkit) {
        // A new toolkit drops the vignette and every cached text, so each is rebuilt on it when
        // next asked for.
        if (owner === kit) return
        owner = kit
        vignette = null
        texts.clear()
    }

    /**
     * A white sprite the size of the canvas, clear in the middle and opaque at the edges; draw it
     * tinted with [argb] to darken or colour the edges.
     */
    fun vignette(w: Int, h: Int): NativeSprite? {
        if (w <= 0 || h <= 0) return null
        val kit = toolkit ?: return null
        own(kit)
        // Reused only at the same size; a resized canvas gets a new sprite.
        vignette?.let { if (vignetteWidth == w && vignetteHeight == h) return it }
        // Rendered at a quarter size to keep the upload small; the sprite is drawn at full size.
        val sw = (w / 4).coerceAtLeast(1)
        val sh = (h / 4).coerceAtLeast(1)
        // A 1280 by 720 canvas is worked out on 320 by 180 pixels.
        val pixels = IntArray(sw * sh)
        val cx = sw / 2.0
        val cy = sh / 2.0
        // The distance from the centre to a corner, so d reaches 1 only at the corners.
        val far = hypot(cx, cy)
        for (y in 0 until sh) {
            for (x in 0 until sw) {
                val d = (hypot(x - cx, y - cy) / far).coerceIn(0.0, 1.0)
                // Clear within 45 % of the way to the corner, then rising smoothly to opaque.
                val t = ((d - 0.45) / 0.55).coerceIn(0.0, 1.0)
                // Smoothstep: d 0.725 gives t 0.5 and alpha 0.5; the ends meet 0 and 1 without a
                // hard edge.
                val a = t * t * (3 - 2 * t)
                // Always white, so the tint given when drawing sets the colour; only the alpha
                // varies.
                pixels[y * sw + x] = ((a * 255).roundToInt() shl 24) or 0xFFFFFF
            }
        }
        // The quarter-size image is stretched bilinearly to full size, which smooths the steps
        // between its pixels.
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val small = BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, sw, sh, pixels, 0, sw) }
        image.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(small, 0, 0, w, h, null)
            dispose()
        }
        val sprite = upload(kit, image)
        vignette = sprite
        vignetteWidth = w
        vignetteHeight = h
        return sprite
    }

    /** [string] in bold serif at [size] pixels in [rgb], rendered once and cached. */
    fun text(string: String, size: Float, rgb: Int): Text? {
        val kit = toolkit ?: return null
        own(kit)
        val px = size.roundToInt().coerceAtLeast(1)
        // The NUL separators keep the three parts from running together in the key.
        val key = "$string\u0000$px\u0000$rgb"
        texts[key]?.let { return it }
        val font = Font(Font.SERIF, Font.BOLD, px)
        // A 1 by 1 image, used only to measure the font before the real image is sized.
        val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
        val metrics = probe.getFontMetrics(font)
        probe.dispose()
        // A 2 px pad leaves room for the drop shadow.
        val width = metrics.stringWidth(string) + 4
        val height = metrics.ascent + metrics.descent + 4
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            this.font = font
            color = Color(0, 0, 0, 200)
            // The shadow is drawn first, 1 px down and right of the text, so the text covers it.
            drawString(string, 3, metrics.ascent + 3)
            // Any alpha in rgb is dropped; the text is opaque and faded only when drawn.
            color = Color(rgb and 0xFFFFFF)
            drawString(string, 2, metrics.ascent + 2)
            dispose()
        }
        // The text sits 2 px down from the top, so its baseline is ascent + 2.
        val text = Text(upload(kit, image), width, height, metrics.ascent + 2)
        texts[key] = text
        return text
    }

    /** Draws [text] centred on [centreX] with its baseline at [baseline], at [alpha]. */
    fun drawText(text: Text, centreX: Int, baseline: Int, alpha: Double) {
        if (alpha <= 0.0) return
        text.sprite.draw(centreX - text.width / 2, baseline - text.ascent, MODULATE, argb(alpha, 0xFFFFFF), BLEND_ALPHA)
    }

    private fun upload(kit: AbstractToolkit, image: BufferedImage): NativeSprite {
        val rgb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        return kit.createNativeSprite(rgb, image.width, image.width, image.height)
    }
}
