package com.obnoria.pregame

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import javax.swing.JTextField
import javax.swing.border.EmptyBorder
import kotlin.math.roundToInt

/**
 * Paints a text field's chrome: a chamfered dark body in a gold rim, emerald/ruby validity
 * rims, an optional glyph plate with a drawn divider, and an italic placeholder.
 */
class FieldChrome(
    private val owner: JTextField,
    private val glyph: Glyph?,
    private val placeholder: String,
) {
    var uiScale = 1f
    /**
     * Called on every paint; the shown code sets it but never reads its result.
     */
    var reveal: () -> Float = { 1f }
    /** null = neutral, true = validated emerald, false = errored ruby. */
    var valid: Boolean? = null

    private val focus = Ease(9f)
    private val hover = Ease(10f)
    var hovering = false

    /** Left pad for the glyph plate (when there is one) plus a right-side gutter. */
    fun insets(s: Float, right: Float = 14f): EmptyBorder =
        EmptyBorder(0, ((if (glyph != null) 48f else 16f) * s).roundToInt(), 0, (right * s).roundToInt())

    fun paintBehind(g: Graphics2D) {
        Ornament.hints(g)
        val s = uiScale
        val w = owner.width.toFloat()
        val h = owner.height.toFloat()
        // Easing runs on every paint, so the focus and hover fades advance only while repaints
        // keep coming.
        val fo = focus.toward(if (owner.isFocusOwner) 1f else 0f)
        val ho = hover.toward(if (hovering) 1f else 0f)
        val inset = 1.5f * s
        val r = 7f * s
        val shell = Ornament.chamfered(inset, inset, w - inset * 2, h - inset * 2, r)

        // Focus bloom laps the rim before anything covers it.
        if (fo > 0.01f) for (i in 3 downTo 1) {
            g.color = Pal.a(Pal.GOLD, 0.16f * fo / i)
            g.stroke = BasicStroke(i * 3.2f * s)
            g.draw(shell)
        }
        g.paint = LinearGradientPaint(
            0f, 0f, 0f, h,
            floatArrayOf(0f, 0.35f, 1f),
            arrayOf(Color(2, 7, 11, 245), Color(6, 15, 22, 235), Color(10, 22, 31, 228)),
        )
        g.fill(shell)

        // Validity is a semantic colour, not decoration: emerald good, ruby wrong.
        val rim = when (valid) {
            true -> Pal.EMERALD
            false -> Pal.RUBY
            // A neutral rim blends low to mid gold by hover, then toward high gold by focus.
            null -> Pal.mix(Pal.mix(Pal.GOLD_LO, Pal.GOLD_MID, ho), Pal.GOLD_HI, fo)
        }
        // The rim is always at least 75% opaque, reaching full opacity at full focus.
        g.color = Pal.a(rim, 0.75f + 0.25f * fo)
        g.stroke = BasicStroke(1.1f * s)
        g.draw(shell)

        // Quiet inner rule under the top edge.
        g.color = Color(0, 0, 0, 90)
        g.stroke = BasicStroke(1f * s)
        g.draw(Line2D.Float(r + 2f * s, 3f * s, w - r - 2f * s, 3f * s))

        if (glyph != null) {
            // The glyph plate: one glyph plus a divider.
            val sz = 18f * s
            Icons.draw(
                g, glyph, 15f * s, (h - sz) / 2f, sz,
                Pal.mix(Pal.a(Pal.GOLD_MID, 0.9f), Pal.GOLD_HI, fo), 1.7f,
            )
            g.paint = LinearGradientPaint(
                0f, h * 0.2f, 0f, h * 0.8f, floatArrayOf(0f, .5f, 1f),
                arrayOf(Pal.a(Pal.GOLD, 0f), Pal.a(Pal.GOLD, 0.45f), Pal.a(Pal.GOLD, 0f)),
            )
            // The divider sits at 40 units, inside the 48-unit left pad that insets reserves for
            // the plate.
            g.fill(Rectangle2D.Float(40f * s, h * 0.2f, 1f * s, h * 0.6f))
        }
    }

    fun paintFront(g: Graphics2D, empty: Boolean) {
        // The placeholder is drawn only while the field is empty, so typed text never overlaps it.
        if (!empty) return
        Ornament.hints(g)
        val font = owner.font.deriveFont(Font.ITALIC)
        val fm = g.getFontMetrics(font)
        // Centres the glyph box vertically: ascent 14, descent 4 on a 40px field gives a baseline
        // of 25.
        val y = owner.height / 2f + (fm.ascent - fm.descent) / 2f
        val x = owner.insets.left.toFloat()
        Type.draw(g, placeholder, x, y, font, Pal.a(Pal.DIM, 0.9f))
    }
}
