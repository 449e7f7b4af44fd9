/*
 * Renders the arrival title card into one transparent ARGB image and supplies the time curves that
 * fade and drift it. In render, the canvas height sets a title size, and that size fixes the image
 * height and the offset of every row from the title baseline. Layers are drawn back to front:
 * glow, kicker, title, divider, arrival line. alpha and drift depend only on elapsed seconds and
 * share the smooth easing, so the image can be built once per canvas size while the curves are
 * evaluated each frame.
 */
package com.obnoria.onboarding.arrival

import com.obnoria.pregame.NsFonts
import com.obnoria.pregame.Pal
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.font.TextLayout
import java.awt.geom.Ellipse2D
import java.awt.geom.GeneralPath
import java.awt.geom.Line2D
import java.awt.image.BufferedImage
import kotlin.math.roundToInt

/**
 * The arrival title card: kicker, wordmark, divider and arrival line, rendered
 * as one transparent image, with its fade and drift timing.
 */
internal object ArrivalCard {
    /** The wordmark. */
    const val TITLE = "The Sanctum"

    const val KICKER = "YOU HAVE ARRIVED"

    const val LINE = "Home of New School 99"

    /**
     * Total card length in seconds; alpha is zero at and after this point.
     */
    const val DURATION = 2.6

    // Fade-in length, and the time at which the fade-out begins.
    private const val FADE_IN = 0.75
    private const val FADE_OUT_FROM = 1.95

    /**
     * Opacity at t seconds: eased rise to 1, hold, eased fall. For example, t = 0.375 gives
     * smooth(0.5) = 0.5, and t = 2.275 gives 1 - smooth(0.325 / 0.65) = 0.5.
     */
    fun alpha(t: Double): Double =
        when {
            // Zero outside (0, DURATION), so the card is invisible before it starts and once it
            // ends.
            t <= 0.0 || t >= DURATION -> {
                0.0
            }

            t < FADE_IN -> {
                smooth(t / FADE_IN)
            }

            t < FADE_OUT_FROM -> {
                1.0
            }

            else -> {
                1.0 - smooth((t - FADE_OUT_FROM) / (DURATION - FADE_OUT_FROM))
            }
        }

    /** Vertical offset that eases to zero during the fade-in, so the mark rises into place. */
    fun drift(
        t: Double,
        canvasHeight: Int,
    ): Double {
        // The offset starts at 1.2% of the canvas height and reaches zero by FADE_IN. For h = 1000
        // it is 12 px at t = 0. It is added to y, so the mark sits lower at first and rises.
        val travel = canvasHeight * 0.012
        return travel * (1.0 - smooth((t / FADE_IN).coerceIn(0.0, 1.0)))
    }

    /** The whole card as one transparent image. */
    fun render(
        canvasWidth: Int,
        canvasHeight: Int,
    ): BufferedImage {
        // Title size is 8.8% of canvas height, clamped to 34..120. For h = 720 it is 63.36, giving
        // an image 266 px tall; a 1280 px wide canvas gives a 1152 px wide image.
        val titleSize = (canvasHeight * 0.088f).coerceIn(34f, 120f)
        val width = (canvasWidth * 0.9).roundToInt().coerceIn(320, 1800)
        // The height follows the title size, not the canvas. This keeps the kicker (1.12 sizes
        // above the baseline) and the arrival line (0.98 below) inside the image, since the
        // baseline sits at 0.56 of the height.
        val height = (titleSize * 4.2f).roundToInt()
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // Later layers blend over the glow and shadows instead of replacing their pixels.
            g.composite = AlphaComposite.SrcOver

            val cx = width / 2f
            val titleBaseline = height * 0.56f

            // Soft glow behind the mark.
            glow(g, cx, height * 0.50f, width * 0.36f, height * 0.49f)

            centred(
                g,
                KICKER,
                cx,
                titleBaseline - titleSize * 1.12f,
                NsFonts.label(titleSize * 0.20f, true, 0.42f),
                Pal.a(Pal.PARCH, 0.86f),
            )

            title(g, cx, titleBaseline, NsFonts.display(titleSize, true, 0.04f))

            // Divider rule, then the arrival line in italics.
            rule(g, cx, titleBaseline + titleSize * 0.42f, titleSize * 3.1f, titleSize * 0.085f)
            val font = NsFonts.body(titleSize * 0.25f).deriveFont(Font.ITALIC)
            centred(g, LINE, cx, titleBaseline + titleSize * 0.98f, font, Pal.a(Pal.PARCH, 0.90f))
        } finally {
            g.dispose()
        }
        return image
    }

    /** An elliptical radial glow centred on (cx, cy). */
    private fun glow(
        g: Graphics2D,
        cx: Float,
        cy: Float,
        radiusX: Float,
        radiusY: Float,
    ) {
        // Drawing goes to a copy, so the translate and scale below do not leak into g.
        val copy = g.create() as Graphics2D
        try {
            copy.translate(cx.toDouble(), cy.toDouble())
            // Squashing y by radiusY/radiusX turns the circle of radius radiusX drawn below into
            // the requested ellipse.
            copy.scale(1.0, (radiusY / radiusX).toDouble())
            val fs = floatArrayOf(0f, 0.5f, 1f)
            val colors =
                arrayOf(
                    Color(236, 255, 200, 36),
                    Color(221, 183, 112, 14),
                    Color(221, 183, 112, 0),
                )
            copy.paint = RadialGradientPaint(0f, 0f, radiusX, fs, colors)
            copy.fill(Ellipse2D.Float(-radiusX, -radiusX, radiusX * 2, radiusX * 2))
        } finally {
            copy.dispose()
        }
    }

    private fun title(
        g: Graphics2D,
        cx: Float,
        baseline: Float,
        font: Font,
    ) {
        val layout = TextLayout(TITLE, font, g.fontRenderContext)
        val x = cx - layout.advance / 2f
        val outline = layout.getOutline(null)
        // Drop shadow offset in proportion to the font size, then a gold gradient fill and outline.
        g.translate(x.toDouble(), baseline.toDouble())
        try {
            g.translate(0.0, font.size2D * 0.035)
            g.color = Color(0, 4, 8, 210)
            g.fill(outline)
            g.translate(0.0, -font.size2D * 0.035)

            // The origin is at the baseline, so the gradient runs from the top of the ascent down
            // to 60% of the descent.
            g.paint =
                GradientPaint(
                    0f,
                    -layout.ascent,
                    Pal.GOLD_HI,
                    0f,
                    layout.descent * 0.6f,
                    Pal.GOLD_MID,
                )
            g.fill(outline)
            g.stroke = BasicStroke((font.size2D * 0.012f).coerceAtLeast(0.8f))
            g.color = Pal.a(Pal.GOLD_DEEP, 0.55f)
            g.draw(outline)
        } finally {
            // Undoing the translation in finally keeps the later rule and line positioned in image
            // coordinates, even if drawing throws.
            g.translate(-x.toDouble(), -baseline.toDouble())
        }
    }

    private fun rule(
        g: Graphics2D,
        cx: Float,
        y: Float,
        length: Float,
        lozenge: Float,
    ) {
        // The lines stop 2.6 half-diagonals from the centre, leaving space around the lozenge. For
        // a title size of 63.36, the half-diagonal is about 5.4 and the gap about 14.
        val gap = lozenge * 2.6f
        g.stroke = BasicStroke((lozenge * 0.22f).coerceAtLeast(1f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        // Each half fades from transparent at its outer end to full gold at the gap.
        g.paint = GradientPaint(cx - length / 2, y, Pal.a(Pal.GOLD, 0f), cx - gap, y, Pal.GOLD)
        g.draw(Line2D.Float(cx - length / 2, y, cx - gap, y))
        g.paint = GradientPaint(cx + gap, y, Pal.GOLD, cx + length / 2, y, Pal.a(Pal.GOLD, 0f))
        g.draw(Line2D.Float(cx + gap, y, cx + length / 2, y))
        val path =
            GeneralPath().apply {
                // A diamond whose half-diagonal is lozenge.
                moveTo(cx, y - lozenge)
                lineTo(cx + lozenge, y)
                lineTo(cx, y + lozenge)
                lineTo(cx - lozenge, y)
                closePath()
            }
        g.color = Pal.EMERALD
        g.fill(path)
        g.color = Pal.GOLD_HI
        g.draw(path)
    }

    private fun centred(
        g: Graphics2D,
        text: String,
        cx: Float,
        baseline: Float,
        font: Font,
        color: Color,
    ) {
        val layout = TextLayout(text, font, g.fontRenderContext)
        val x = cx - layout.advance / 2f
        g.color = Color(0, 4, 8, 200)
        // The dark copy is offset 1.2 px down and right and drawn first, so it reads as a shadow.
        layout.draw(g, x + 1.2f, baseline + 1.2f)
        g.color = color
        layout.draw(g, x, baseline)
    }

    /**
     * Smoothstep 3u² − 2u³ on u clamped to [0, 1]: u = 0.25 gives 0.15625 and u = 0.5 gives 0.5.
     */
    private fun smooth(u: Double): Double {
        val c = u.coerceIn(0.0, 1.0)
        return c * c * (3 - 2 * c)
    }
}
