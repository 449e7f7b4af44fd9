/*
 * Paints the bitmaps for an on-screen hint card that teaches the cursor-toggle key. These are the
 * panel with its text, a keycap drawn up or pressed, an amber glow behind the panel and one frame
 * of an expanding ring. Every image is painted by canvas at SCALE times size in logical
 * coordinates, then averaged back to 1x by OrbitHudArt.areaReduce2x. Widths come from measure on a
 * throwaway probe, so the fonts and spacing in keyWidth and panelWidth must match the ones key,
 * titleLine and niceLine draw with, or text will overrun the panel.
 */
package com.obnoria.onboarding.hints

import com.obnoria.hud.OrbitHudArt
import com.obnoria.pregame.NsFonts
import com.obnoria.pregame.Pal
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import kotlin.math.roundToInt

internal object CursorHintCard {
    const val KICKER = "CAMERA & CURSOR"
    const val SUB_TEXT = "Cursor hidden: the mouse turns the camera"
    const val NICE_TEXT = "Nice!"
    const val NICE_SUB = "Press it any time to switch back."

    /**
     * Logical 1x sizes. glow adds GLOW_PAD on every side of a PANEL_HEIGHT-tall panel, and ring
     * grows by up to RING_GROW on each side of a KEY_HEIGHT key.
     */
    const val PANEL_HEIGHT = 84
    const val GLOW_PAD = 16
    const val KEY_HEIGHT = 46
    const val KEY_TRAVEL = 3
    /**
     * ring maps frame 0 to RING_FRAMES - 1 onto progress 0 to 1, so frame 0 is the smallest ring
     * and frame 7 the widest.
     */
    const val RING_FRAMES = 8
    const val RING_GROW = 26

    // Art is painted at twice its size and area-reduced back to 1x.
    private const val SCALE = 2

    private const val SIDE_PAD = 18
    private const val KEY_MIN_WIDTH = 46
    private const val KEY_LABEL_PAD = 22
    private const val WELL_PAD = 5
    private const val ICON_GAP = 18
    private const val TEXT_PAD = 26
    private const val CORNER = 16.0
    private const val KICKER_BASELINE = 22f
    private const val TITLE_BASELINE = 47f
    private const val SUB_BASELINE = 68f

    private const val KICKER_SIZE = 10f
    private const val TITLE_SIZE = 21f
    private const val SUB_SIZE = 14.5f
    private const val KEY_FONT = 21f

    fun title(key: String) = "Press $key to show or hide your cursor"

    /**
     * The label width plus KEY_LABEL_PAD, never below KEY_MIN_WIDTH. A 14 px label gives 36, which
     * is raised to 46. A 40 px label gives 62.
     */
    fun keyWidth(key: String): Int =
        maxOf(KEY_MIN_WIDTH, measure { g ->
            g.font = NsFonts.display(KEY_FONT, true)
            g.fontMetrics.stringWidth(key)
        } + KEY_LABEL_PAD)

    fun wellWidth(key: String): Int = keyWidth(key) + 2 * WELL_PAD

    /**
     * The text column is as wide as the widest of the title line, the subtitle and the "Nice!"
     * line, so swapping the subtitle for the nice line never changes the panel width.
     */
    fun panelWidth(key: String): Int {
        val title = measure { g ->
            g.font = NsFonts.display(KEY_FONT, true)
            g.fontMetrics.stringWidth(title(key))
        }
        val sub = measure { g ->
            g.font = NsFonts.body(14.5f)
            g.fontMetrics.stringWidth(SUB_TEXT)
        }
        val nice = measure { g ->
            g.font = NsFonts.display(18.9f, true)
            val head = g.fontMetrics.stringWidth(NICE_TEXT)
            g.font = NsFonts.body(14.5f)
            // The 30 matches niceLine, where the heading starts 24 px right of the tick and the
            // subline starts 6 px after the heading.
            head + 30 + g.fontMetrics.stringWidth(NICE_SUB)
        }
        val text = maxOf(title, sub, nice)
        // Left to right: side pad, key well, gap, text column, trailing pad. panel computes textX
        // with the same order.
        return SIDE_PAD + wellWidth(key) + ICON_GAP + text + TEXT_PAD
    }

    /**
     * The key sits WELL_PAD inside the well that panel draws at SIDE_PAD. With y 18 and height 46,
     * it falls within the well's span from 14 to 70.
     */
    fun keyX(): Int = SIDE_PAD + WELL_PAD

    fun keyY(): Int = 18

    /**
     * With nice set, the subtitle is replaced by the green tick and confirmation line. Everything
     * else stays the same.
     */
    fun panel(key: String, nice: Boolean): BufferedImage {
        val w = panelWidth(key)
        val h = PANEL_HEIGHT
        return OrbitHudArt.areaReduce2x(canvas(w, h) { g ->
            val panel = RoundRectangle2D.Double(1.5, 1.5, w - 3.0, h - 3.0, CORNER, CORNER)
            g.paint = GradientPaint(0f, 0f, stoneTop, 0f, h.toFloat(), stoneBottom)
            g.fill(panel)

            g.stroke = BasicStroke(2.4f)
            g.paint = GradientPaint(0f, 0f, Pal.GOLD_HI, 0f, h.toFloat(), Pal.GOLD_LO)
            g.draw(panel)
            g.stroke = BasicStroke(1f)
            g.color = Pal.a(Pal.GOLD_DEEP, 0.9f)
            g.draw(RoundRectangle2D.Double(5.5, 5.5, w - 11.0, h - 11.0, 10.0, 10.0))
            g.color = Pal.a(Pal.GOLD_HI, 0.35f)
            g.draw(Line2D.Double(16.0, 7.0, w - 16.0, 7.0))

            well(g, key)

            val textX = (SIDE_PAD + wellWidth(key) + ICON_GAP).toFloat()
            text(g, KICKER, textX, KICKER_BASELINE,
                NsFonts.label(KICKER_SIZE, true, 0.32f),
                Pal.a(Pal.GOLD_MID, 0.95f))

            titleLine(g, key, textX)

            if (nice) {
                niceLine(g, textX)
            } else {
                text(g, SUB_TEXT, textX, SUB_BASELINE,
                    NsFonts.body(SUB_SIZE), Pal.a(Pal.PARCH, 0.92f))
            }
        })
    }

    /** The raised keycap with its key letter, up or pushed down. */
    fun key(key: String, pressed: Boolean): BufferedImage {
        val w = keyWidth(key)
        val h = KEY_HEIGHT
        return OrbitHudArt.areaReduce2x(canvas(w, h) { g ->
            val corner = h * 0.24
            val depth = h * 0.09
            val travel = if (pressed) h * 0.03 else depth

            g.color = keyBevel
            // The bevel is filled first, starting depth lower, so it shows as a darker lip under
            // the face.
            g.fill(RoundRectangle2D.Double(0.5, depth + 0.5, w - 1.0, h - depth - 1.0, corner, corner))

            val topY = (depth - travel) + 0.5
            val topH = h - depth * 1.3
            val face = RoundRectangle2D.Double(0.5, topY, w - 1.0, topH, corner, corner)
            g.paint = GradientPaint(0f, topY.toFloat(), if (pressed) keyDownTop else keyTop,
                0f, (topY + topH).toFloat(), if (pressed) keyDownBottom else keyBottom)
            g.fill(face)

            g.stroke = BasicStroke(if (pressed) 2.2f else 1.8f)
            g.color = if (pressed) Pal.GOLD_HI else Pal.GOLD
            g.draw(face)

            if (!pressed) {
                g.color = Color(255, 250, 232, 120)
                g.stroke = BasicStroke(1.2f)
                g.draw(Line2D.Double(corner * 0.7, topY + 2.2, w - corner * 0.7, topY + 2.2))
            }

            g.font = NsFonts.display(KEY_FONT, true)
            val fm = g.fontMetrics
            val lx = ((w - fm.stringWidth(key)) / 2.0).toFloat()
            // The baseline is set so that the span from ascent to descent is centered inside the
            // face height. It follows the face when pressed.
            val ly = (topY + (topH + fm.ascent - fm.descent) / 2).toFloat()
            g.color = Color(255, 246, 220, 150)
            // A pale copy offset by one pixel is drawn first, so it reads as an embossed highlight
            // behind the dark letter.
            g.drawString(key, lx + 1f, ly + 1f)
            g.color = Color(40, 28, 14)
            g.drawString(key, lx, ly)
        })
    }

    fun glow(panelWidth: Int): BufferedImage {
        val pad = GLOW_PAD
        val w = panelWidth + 2 * pad
        val h = PANEL_HEIGHT + 2 * pad
        return OrbitHudArt.areaReduce2x(canvas(w, h) { g ->
            for (i in pad downTo 1) {
                val a = 0.12f * (1f - (i.toFloat() / (pad + 1)))
                g.color = Pal.a(Pal.AMBER, a.coerceIn(0f, 1f))
                val off = (pad - i).toDouble()
                g.fill(RoundRectangle2D.Double(off, off, w - off * 2, h - off * 2,
                    CORNER + i * 2, CORNER + i * 2))
            }
        })
    }

    fun ring(keyWidth: Int, frame: Int): BufferedImage {
        // Frame 7 gives u 1 and spread 26. For a 46 px key, the width is 46 + 52 + 6 = 104.
        val u = frame / (RING_FRAMES - 1.0)
        val spread = RING_GROW * u
        val w = (keyWidth + spread * 2).roundToInt() + 6
        val h = (KEY_HEIGHT + spread * 2).roundToInt() + 6
        return OrbitHudArt.areaReduce2x(canvas(w, h) { g ->
            val rr = RoundRectangle2D.Double(3.0, 3.0, w - 6.0, h - 6.0,
                KEY_HEIGHT * 0.3 + spread, KEY_HEIGHT * 0.3 + spread)
            // Both strokes thin as the ring grows: the bright one goes from 3.2 to 1.2, and the
            // faint amber halo goes from 6.5 to 3.5.
            g.stroke = BasicStroke((3.2 - 2.0 * u).toFloat())
            g.color = Pal.a(Pal.GOLD_HI, 0.9f)
            g.draw(rr)
            g.stroke = BasicStroke((6.5 - 3.0 * u).toFloat())
            g.color = Pal.a(Pal.AMBER, 0.25f)
            g.draw(rr)
        })
    }

    private fun well(g: Graphics2D, key: String) {
        val x = SIDE_PAD.toDouble()
        val y = 14.0
        val w = wellWidth(key).toDouble()
        val h = 56.0
        val wr = RoundRectangle2D.Double(x, y, w, h, 14.0, 14.0)
        g.color = wellFill
        g.fill(wr)
        // A black-to-clear gradient over the top 8 px, laid over the dark fill, makes the well
        // look recessed.
        g.paint = GradientPaint(0f, y.toFloat(), Color(0, 0, 0, 160), 0f, (y + 8).toFloat(), Color(0, 0, 0, 0))
        g.fill(wr)
        g.stroke = BasicStroke(1.2f)
        g.color = Pal.a(Pal.GOLD_LO, 0.9f)
        g.draw(wr)
    }

    /**
     * The three runs spell the same string as title(key), which is what panelWidth measures. Each
     * run is drawn with a 1.5 px shadow, and the cursor then advances by its width so the key name
     * can be amber.
     */
    private fun titleLine(g: Graphics2D, key: String, x: Float) {
        g.font = NsFonts.display(TITLE_SIZE, true)
        val fm = g.fontMetrics
        val pre = "Press "
        val post = " to show or hide your cursor"
        var cursor = x
        listOf(pre to Pal.GOLD_HI, key to Pal.AMBER, post to Pal.GOLD_HI)
            .forEach { (part, color) ->
                g.color = Color(0, 0, 0, 220)
                g.drawString(part, cursor + 1.5f, TITLE_BASELINE + 1.5f)
                g.color = color
                g.drawString(part, cursor, TITLE_BASELINE)
                cursor += fm.stringWidth(part)
            }
    }

    private fun niceLine(g: Graphics2D, x: Float) {
        // The tick is stroked twice, first a wide dark shadow and then a green line. A translucent
        // green disc from x - 3 to x + 21 is then laid over it.
        val tick = Path2D.Double().apply {
            moveTo(x + 1.0, 62.0)
            lineTo(x + 6.5, 67.5)
            lineTo(x + 17.0, 55.0)
        }
        g.stroke = BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(0, 0, 0, 170)
        g.draw(tick)
        g.stroke = BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Pal.EMERALD_HI
        g.draw(tick)
        g.color = Pal.a(Pal.EMERALD_HI, 0.25f)
        g.fill(Ellipse2D.Double(x - 3.0, 49.0, 24.0, 24.0))

        val head = NsFonts.display(18.9f, true)
        val headX = x + 24f
        text(g, NICE_TEXT, headX, SUB_BASELINE, head, Pal.EMERALD_HI)
        g.font = head
        val tail = headX + g.fontMetrics.stringWidth(NICE_TEXT) + 6f
        text(g, NICE_SUB, tail, SUB_BASELINE,
            NsFonts.body(SUB_SIZE), Pal.a(Pal.PARCH, 0.92f))
    }

    /**
     * Every text line gets a black copy 1.2 px down and right before the coloured pass.
     */
    private fun text(g: Graphics2D, value: String, x: Float, y: Float, font: Font, color: Color) {
        g.font = font
        g.color = Color(0, 0, 0, 210)
        g.drawString(value, x + 1.2f, y + 1.2f)
        g.color = color
        g.drawString(value, x, y)
    }

    /**
     * A 1x1 image supplies only a Graphics2D for font metrics. The result is floored at 1, and the
     * context is disposed even if block throws.
     */
    private fun measure(block: (Graphics2D) -> Int): Int {
        val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
        val g = probe.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            return maxOf(1, block(g))
        } finally {
            g.dispose()
        }
    }

    // Draws into a SCALE-times canvas at logical-pixel coordinates; callers
    // hand the result to OrbitHudArt to average it back down.
    private fun canvas(width: Int, height: Int, paint: (Graphics2D) -> Unit): BufferedImage {
        val image = BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            g.composite = AlphaComposite.SrcOver
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // Pure stroke control keeps half-pixel coordinates such as 1.5 and 5.5 exactly where
            // they are given, so outlines land on the intended rows after downscaling.
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g.scale(SCALE.toDouble(), SCALE.toDouble())
            paint(g)
        } finally {
            g.dispose()
        }
        return image
    }

    /**
     * Panel stone gradient, well fill, keycap face at rest and pressed, and the bevel under the
     * keycap.
     */
    private val stoneTop = Color(46, 36, 25, 244)
    private val stoneBottom = Color(20, 15, 10, 248)
    private val wellFill = Color(12, 9, 6, 230)
    private val keyTop = Color(222, 208, 176)
    private val keyBottom = Color(152, 132, 100)
    private val keyDownTop = Color(196, 178, 140)
    private val keyDownBottom = Color(136, 114, 80)
    private val keyBevel = Color(84, 66, 42)
}
