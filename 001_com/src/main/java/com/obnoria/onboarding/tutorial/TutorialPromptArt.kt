package com.obnoria.onboarding.tutorial

import com.obnoria.hud.OrbitHudArt
import com.obnoria.pregame.NsFonts
import com.obnoria.pregame.Pal
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Procedural art for the tutorial's controls-reminder prompts: small gilded keycap/button
 * panels on a stone plate, a soft glow behind them, a chevron marker and a screen vignette.
 *
 * Everything is painted at [SCALE]x and reduced once via `OrbitHudArt.areaReduce2x` for
 * anti-aliased text and curves on a static image.
 */
object TutorialPromptArt {

    /** Quality-only multiplier for the authoring surface; downsampled back to logical size once. */
    private const val SCALE = 2

    /** Final panel height in logical pixels. */
    const val PANEL_HEIGHT = 84

    private const val SIDE_PAD = 22

    /** Logical size of the mouse icon box. */
    private const val ICON_BOX = 48

    /** Logical key size/gap for the WASD cluster (the 3-column bottom row -> 74px). */
    private const val MOVE_KEY = 22
    private const val MOVE_KEY_GAP = 4
    /**
     * Must equal the wasd layout span, since panel width and label position are derived from it.
     */
    private const val MOVE_ICON_WIDTH = MOVE_KEY * 3 + MOVE_KEY_GAP * 2
    private const val MOVE_KEY_FONT = 15f

    /** Logical width of the rectangular Space keycap (wider than the WASD keys). */
    private const val ROLL_KEY_WIDTH = 92
    private const val ROLL_KEY_HEIGHT = 36

    private const val ICON_GAP = 18
    private const val TEXT_PAD = 30
    const val GLOW_PAD = 18
    private const val CORNER = 16.0
    private const val FONT_SIZE = 31f

    private const val VIGNETTE_INNER = 0.42
    private const val VIGNETTE_OUTER = 1.18
    private const val VIGNETTE_DEPTH = 0.62

    const val MOVE_TEXT = "Use W A S D to move"
    const val ATTACK_TEXT = "Click to hit"
    const val ROLL_TEXT = "Press Space to dodge"

    /** The exact prompt text per [TimeStop.Prompt]. */
    fun text(prompt: TimeStop.Prompt): String = when (prompt) {
        TimeStop.Prompt.MOVE -> MOVE_TEXT
        TimeStop.Prompt.ROLL -> ROLL_TEXT
        else -> ATTACK_TEXT
    }

    // Stone plate — a desaturated vertical gradient; keycaps in a light parchment tone.
    private val stoneTop = Color(46, 36, 25, 242)
    private val stoneBottom = Color(20, 15, 10, 246)
    private val keyTop = Color(214, 200, 168)
    private val keyBottom = Color(150, 130, 98)
    private val keyBevel = Color(84, 66, 42)

    /** Width of the control-icon column painted at the plate's left. */
    private fun iconWidth(prompt: TimeStop.Prompt): Int = when (prompt) {
        TimeStop.Prompt.MOVE -> MOVE_ICON_WIDTH
        TimeStop.Prompt.ROLL -> ROLL_KEY_WIDTH
        else -> ICON_BOX
    }

    /**
     * The stone plate for [prompt]: rounded rect, vertical-gradient fill, gold outline, control
     * icon + `NsFonts` label. Returned at LOGICAL size.
     */
    fun panel(prompt: TimeStop.Prompt): BufferedImage {
        val font = NsFonts.display(FONT_SIZE, true)
        val textWidth = measure { g ->
            g.font = font
            g.fontMetrics.stringWidth(text(prompt))
        }
        val iconWidth = iconWidth(prompt)
        // For MOVE this is 22 + 74 + 18 + text + 30, so the label starts 114 logical px from the
        // left edge.
        val width = SIDE_PAD + iconWidth + ICON_GAP + textWidth + TEXT_PAD
        val height = PANEL_HEIGHT

        return OrbitHudArt.areaReduce2x(canvas(width, height) { g ->
            val rect = RoundRectangle2D.Double(1.5, 1.5, width - 3.0, height - 3.0, CORNER, CORNER)

            // Desaturated stone fill — vertical gradient.
            g.paint = GradientPaint(0f, 0f, stoneTop, 0f, height.toFloat(), stoneBottom)
            g.fill(rect)

            // Gold outline with a vertical gradient.
            g.stroke = BasicStroke(2.4f)
            g.paint = GradientPaint(0f, 0f, Pal.GOLD_HI, 0f, height.toFloat(), Pal.GOLD_LO)
            g.draw(rect)

            // Thin inner hairline (deep gold) for the stone lip.
            g.stroke = BasicStroke(1.0f)
            g.color = Pal.a(Pal.GOLD_DEEP, 0.9f)
            g.draw(RoundRectangle2D.Double(5.5, 5.5, width - 11.0, height - 11.0, CORNER - 6.0, CORNER - 6.0))

            // Faint inner highlight along the top edge.
            g.color = Pal.a(Pal.GOLD_HI, 0.35f)
            g.draw(Line2D.Double(CORNER, 7.0, width - CORNER, 7.0))

            val iconX = SIDE_PAD.toDouble()
            // Icons are centred in a 48 px box; with height 84 the box top is at 18.
            val iconY = ((height - ICON_BOX) / 2).toDouble()
            when (prompt) {
                TimeStop.Prompt.MOVE -> wasd(g, iconX, iconY)
                // Space keycap is 36 tall, so it drops a further 6 px to sit centred in the 48 px
                // box.
                TimeStop.Prompt.ROLL -> keycap(g, iconX, iconY + (ICON_BOX - ROLL_KEY_HEIGHT) / 2.0,
                    ROLL_KEY_WIDTH.toDouble(), ROLL_KEY_HEIGHT.toDouble(), "Space", 19f)
                else -> mouse(g, iconX, iconY)
            }

            // Label.
            g.font = font
            // Vertical centring: the baseline sits half of (ascent - descent) below the plate's
            // middle.
            val baseline = ((height + g.fontMetrics.ascent - g.fontMetrics.descent) / 2f)
            // Must match the x offset used in the width sum, or the label overruns the trailing
            // TEXT_PAD.
            val textX = (SIDE_PAD + iconWidth + ICON_GAP).toFloat()
            g.color = Color(0, 0, 0, 220)
            g.drawString(text(prompt), textX + 1.6f, baseline + 1.6f)
            g.color = Pal.GOLD_HI
            g.drawString(text(prompt), textX, baseline)
        })
    }

    /**
     * The soft outer glow painted behind the plate.
     * Logical size is the plate's plus [GLOW_PAD] on every side.
     */
    fun glow(panelWidth: Int): BufferedImage {
        // Callers must pass the panel's logical width; the plate then sits GLOW_PAD in on every
        // side.
        val width = panelWidth + GLOW_PAD * 2
        val height = PANEL_HEIGHT + GLOW_PAD * 2
        return OrbitHudArt.areaReduce2x(canvas(width, height) { g ->
            // Stacked dim rims hugging the plate's own rounded rect, so the falloff follows the
            // panel's shape.
            val layers = 18
            for (i in layers downTo 1) {
                // Alpha rises as i falls, so the outermost rim (i = 18) is faintest: 0.055 * (1 -
                // 18/19) * 2.2 ≈ 0.006, while the innermost (i = 1) is ≈ 0.115; overlapping fills
                // add up toward the plate.
                val a = (0.055f * (1f - i / (layers + 1f)) * 2.2f).coerceIn(0f, 1f)
                g.color = Pal.a(Pal.AMBER, a)
                // Inset GLOW_PAD - i reaches 0 at i = GLOW_PAD, so the widest layer touches the
                // canvas edge; more layers than GLOW_PAD would give a negative inset and clip.
                val inset = (GLOW_PAD - i).toDouble()
                g.fill(RoundRectangle2D.Double(inset, inset, width - inset * 2, height - inset * 2,
                    CORNER + i * 2, CORNER + i * 2))
            }
        })
    }

    // ===== marker art =====

    /** Logical size of the exported marker. */
    const val MARKER_WIDTH = 56
    const val MARKER_HEIGHT = 54

    /** Empty margin around the chevron for its glow to fade out in. */
    const val MARKER_PAD = 10

    /** A small glowing gold chevron. Returned at [MARKER_WIDTH]x[MARKER_HEIGHT] logical. */
    fun marker(): BufferedImage {
        return OrbitHudArt.areaReduce2x(canvas(MARKER_WIDTH, MARKER_HEIGHT) { g ->
            // The chevron inscribed in the canvas inset by MARKER_PAD on every side.
            val pad = MARKER_PAD.toDouble()
            val w = MARKER_WIDTH - pad * 2          // inscribed chevron width
            val h = MARKER_HEIGHT - pad * 2         // inscribed chevron height
            val chevron = Path2D.Double().apply {
                moveTo(pad, pad)
                // The notch depth 0.38 of h is shared with the highlight end point below; change
                // both together.
                lineTo(pad + w / 2, pad + h * 0.38)
                lineTo(pad + w, pad)
                lineTo(pad + w / 2, pad + h)
                closePath()
            }
            // Layered amber halo, widest and faintest first.
            val layers = 10
            for (i in layers downTo 1) {
                // Same falloff as the glow: the widest stroke (20 px at i = 10) gets alpha ≈
                // 0.013, the narrowest ≈ 0.127.
                val a = (0.07f * (1f - i / (layers + 1f)) * 2f).coerceIn(0f, 1f)
                g.color = Pal.a(Pal.AMBER, a)
                // Strokes reach i px beyond the outline, so MARKER_PAD of 10 is exactly enough
                // room for the widest halo stroke.
                g.stroke = BasicStroke(i * 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.draw(chevron)
            }
            // Chevron: gold fill, thin near-black rim.
            g.paint = GradientPaint(0f, pad.toFloat(), Pal.GOLD_HI, 0f, (pad + h).toFloat(),
                Pal.AMBER)
            g.fill(chevron)
            g.stroke = BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.color = Color(40, 26, 10, 235)
            g.draw(chevron)
            // Inner highlight along the left arm.
            g.stroke = BasicStroke(1.2f)
            g.color = Pal.a(Color(0xFF, 0xF8, 0xE1), 0.7f)
            g.draw(Line2D.Double(pad + 4, pad + 3, pad + w / 2, pad + h * 0.38 + 2))
        })
    }

    /**
     * A cleared-centre radial dim, returned at LOGICAL [width]x[height] as a raw ARGB int array
     * of black pixels with varying alpha.
     */
    fun vignette(width: Int, height: Int): IntArray {
        // Width times height is an Int product; zero in either dimension yields an empty array.
        val out = IntArray(width * height)
        val cx = width / 2.0
        val cy = height / 2.0
        // Anisotropic radius: the x term is scaled down, widening the clearing horizontally.
        val rScale = 0.82
        for (y in 0 until height) {
            // Pixel centres are normalised to -1..1 along each axis, so r is relative to the
            // half-extent and the vignette stretches with the aspect ratio.
            val dy = (y + 0.5 - cy) / cy
            for (x in 0 until width) {
                val dx = (x + 0.5 - cx) / cx
                // Scaling dx² by 0.82 makes r reach a given value at a larger x, so a corner has r
                // = sqrt(0.82 + 1) ≈ 1.35, beyond VIGNETTE_OUTER and fully dimmed.
                val r = sqrt((dx * dx * rScale) + (dy * dy))
                // Clear out to the inner radius, then ease to the rim's full dim.
                val t = ((r - VIGNETTE_INNER) / (VIGNETTE_OUTER - VIGNETTE_INNER)).coerceIn(0.0, 1.0)
                // Smoothstep easing; at t = 0.5 alpha is 0.5 * 0.62 * 255 ≈ 79.
                val eased = t * t * (3 - 2 * t)
                val a = (eased * VIGNETTE_DEPTH * 255).roundToInt()
                // Only the alpha byte is set; the result is never above 158, so the shift never
                // reaches the sign bit's overflow range beyond 0xFF.
                out[y * width + x] = a shl 24 // pure black at alpha a
            }
        }
        return out
    }

    // ===== icon builders (logical px) =====

    private fun mouse(g: Graphics2D, x: Double, y: Double) {
        val w = 30.0
        val h = 42.0
        val left = x + (ICON_BOX - w) / 2
        // Nudged 3 px down to leave room for the cord that rises above the body.
        val top = y + (ICON_BOX - h) / 2 + 3
        val body = RoundRectangle2D.Double(left, top, w, h, w, w * 0.9)
        g.paint = GradientPaint(0f, top.toFloat(), Color(58, 48, 36), 0f, (top + h).toFloat(), Color(26, 20, 14))
        g.fill(body)
        // Left-button split: a short vertical divider plus a top-left half wash.
        val midY = top + h * 0.42
        val leftHalf = Path2D.Double().apply {
            moveTo(left + w / 2, top)
            lineTo(left + w / 2, midY)
            lineTo(left, midY)
            lineTo(left, top + w * 0.45)
            quadTo(left, top, left + w / 2, top)
            closePath()
        }
        g.paint = GradientPaint(0f, top.toFloat(), Pal.GOLD_HI, 0f, midY.toFloat(), Pal.AMBER)
        g.fill(leftHalf)
        g.stroke = BasicStroke(2f)
        g.color = Pal.GOLD
        g.draw(body)
        g.stroke = BasicStroke(1.4f)
        g.color = Pal.a(Pal.GOLD, 0.85f)
        g.draw(Line2D.Double(left + w / 2, top + 1, left + w / 2, midY))
        g.draw(Line2D.Double(left + 1, midY, left + w - 1, midY))
        // Cord.
        g.stroke = BasicStroke(1.6f)
        g.draw(Path2D.Double().apply {
            moveTo(left + w / 2, top)
            curveTo(left + w / 2, top - 5, left + w / 2 + 7, top - 3, left + w / 2 + 6, top - 9)
        })
        g.color = Pal.a(Pal.GOLD_HI, 0.55f)
        g.fill(Ellipse2D.Double(left + w * 0.16, top + h * 0.12, w * 0.16, h * 0.12))
    }

    private fun wasd(g: Graphics2D, x: Double, y: Double) {
        // Grid step of 26 px; three steps across the bottom row give 3*22 + 2*4 = 74, which is
        // MOVE_ICON_WIDTH.
        val s = MOVE_KEY + MOVE_KEY_GAP
        keycap(g, x + s, y, MOVE_KEY.toDouble(), MOVE_KEY.toDouble(), "W", MOVE_KEY_FONT)
        keycap(g, x, y + s, MOVE_KEY.toDouble(), MOVE_KEY.toDouble(), "A", MOVE_KEY_FONT)
        keycap(g, x + s, y + s, MOVE_KEY.toDouble(), MOVE_KEY.toDouble(), "S", MOVE_KEY_FONT)
        keycap(g, x + s * 2, y + s, MOVE_KEY.toDouble(), MOVE_KEY.toDouble(), "D", MOVE_KEY_FONT)
    }

    /** A gilded keycap: beveled face, gold rim, dark letter. Rectangular when w != h (e.g. Space). */
    private fun keycap(g: Graphics2D, x: Double, y: Double, w: Double, h: Double, letter: String, fontSize: Float) {
        val arc = h * 0.24
        // Bevel shadow underneath (offset down) for a cast look.
        g.color = keyBevel
        g.fill(RoundRectangle2D.Double(x, y + h * 0.075, w, h - h * 0.075, arc, arc))
        // Key face.
        val face = RoundRectangle2D.Double(x, y, w, h - h * 0.075 * 1.3, arc, arc)
        g.paint = GradientPaint(0f, y.toFloat(), keyTop, 0f, (y + h).toFloat(), keyBottom)
        g.fill(face)
        // Keys under 30 px tall (the 22 px WASD keys) get the thinner rim.
        g.stroke = BasicStroke(if (h < 30) 1.4f else 2f)
        g.color = Pal.GOLD
        g.draw(RoundRectangle2D.Double(x, y, w, h, arc, arc))
        // Letter.
        g.font = NsFonts.display(fontSize, true)
        val fm = g.fontMetrics
        val tx = (x + (w - fm.stringWidth(letter)) / 2).toFloat()
        // Centres the letter on the shortened face, not the full key height.
        val ty = (y + (h - h * 0.075 * 1.3 + fm.ascent - fm.descent) / 2).toFloat()
        g.color = Color(255, 246, 220, 160)
        g.drawString(letter, tx + 1f, ty + 1f)
        g.color = Color(40, 28, 14)
        g.drawString(letter, tx, ty)
    }

    // ===== raster scaffolding =====

    private fun measure(block: (Graphics2D) -> Int): Int {
        val sc = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
        val g = sc.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            // Clamped to at least 1 so an empty label still gives the panel a positive text width.
            return maxOf(1, block(g))
        } finally { g.dispose() }
    }

    private fun canvas(width: Int, height: Int, paint: (Graphics2D) -> Unit): BufferedImage {
        // Allocated at SCALE times the logical size because OrbitHudArt.areaReduce2x halves it
        // afterwards; with SCALE at 2, a 300x84 plate is painted on a 600x168 image.
        val img = BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        try {
            g.composite = AlphaComposite.SrcOver
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            // The scale transform lets every painter work in logical pixels; it must be set before
            // paint runs, or shapes land at half size on the 2x surface.
            g.scale(SCALE.toDouble(), SCALE.toDouble())
            paint(g)
        } finally { g.dispose() }
        return img
    }
}
