/*
 * Paints the check box itself instead of through the look and feel: a dark chamfered square,
 * filled with a metal gradient and a check glyph when selected, then a gold outline and shadowed
 * label text to its right. The hover value eases toward 1 while the mouse rolls over the box or it
 * has focus, and toward 0 otherwise, and it blends the outline and text colors. reveal and uiScale
 * are read on every paint, so callers set them and repaint.
 */
package com.obnoria.pregame

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JCheckBox
import javax.swing.border.EmptyBorder

/**
 * A custom check box: a chamfered box in the ornament style, metal-filled with a check mark
 * when selected.
 */
class NsCheckBox(label: String) : JCheckBox(label) {
    var uiScale: Float = 1f
    /** Reveal alpha applied to the whole painting. */
    var reveal: () -> Float = { 1f }
    private val hover = Ease(10f)

    init {
        isOpaque = false
        isFocusPainted = false
        isRolloverEnabled = true
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        name = label
        // With a zero border, the only offsets come from the painted geometry: the box starts 1 *
        // uiScale from the left edge.
        setBorder(EmptyBorder(0, 0, 0, 0))
    }

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        Ornament.hints(g)
        val rev = reveal().coerceIn(0f, 1f)
        if (rev < 1f) {
            g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, rev)
        }
        val s = uiScale
        val h = hover.toward(if (model.isRollover || isFocusOwner) 1f else 0f)
        val box = 17f * s
        val x = 1f * s
        // Centers the box vertically; at uiScale 1 and a height of 25, box is 17 and y is 4.
        val y = (height - box) / 2f
        val shape = Ornament.chamfered(x, y, box, box, 3.5f * s)
        g.color = Color(3, 9, 14, 235)
        g.fill(shape)
        if (isSelected) {
            g.paint = Ornament.metal(y, y + box, h * 0.4f)
            g.fill(shape)
            Icons.draw(
                g, Glyph.CHECK, x + 1.5f * s, y + 1.5f * s, box - 3f * s,
                Color(40, 24, 6), 2.6f,
            )
        }
        g.color = Pal.mix(Pal.GOLD_MID, Pal.GOLD_HI, h)
        g.stroke = BasicStroke(1.1f * s)
        g.draw(shape)

        // The body face is derived again at the component's current font size, so changing the
        // font size changes the painted label.
        val font = NsFonts.body(font.size2D)
        val fm = g.getFontMetrics(font)
        val text = text
        // The text sits 10 * uiScale past the box, with its baseline placed so the glyphs center
        // on the component's height.
        Type.shadowed(
            g, text, x + box + 10f * s,
            height / 2f + (fm.ascent - fm.descent) / 2f, font,
            Pal.mix(Pal.PARCH, Pal.IVORY, h), strength = 0.6f,
        )
        g.dispose()
    }
}
