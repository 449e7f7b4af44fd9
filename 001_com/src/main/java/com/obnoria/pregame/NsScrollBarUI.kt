/*
 * Replaces the scroll bar's arrow buttons with invisible zero-size buttons, then paints a 2-pixel
 * rounded track line and a rounded gold thumb. The thumb's width comes from the scale callback on
 * every paint. It is brighter while BasicScrollBarUI reports a thumb rollover.
 */
package com.obnoria.pregame

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.RoundRectangle2D
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicScrollBarUI

/**
 * A thin, brand-colored scrollbar: a faint vertical track and a pale-gold rounded thumb, with no
 * arrow buttons.
 */
class NsScrollBarUI(private val scale: () -> Float) : BasicScrollBarUI() {
    override fun createDecreaseButton(orientation: Int): JButton = zero()
    override fun createIncreaseButton(orientation: Int): JButton = zero()
    /**
     * Zero sizes leave the buttons no room in the layout, so the track and thumb take the whole
     * bar.
     */
    private fun zero() = JButton().apply { preferredSize = Dimension(0, 0); minimumSize = Dimension(0, 0); maximumSize = Dimension(0, 0); isVisible = false }

    override fun paintTrack(g: Graphics, c: JComponent, r: Rectangle) {
        g.color = Color(255, 255, 255, 14)
        (g as Graphics2D).fill(RoundRectangle2D.Float(r.x + r.width / 2f - 1f, r.y + 4f, 2f, r.height - 8f, 2f, 2f))
    }

    override fun paintThumb(g: Graphics, c: JComponent, r: Rectangle) {
        if (r.isEmpty) return
        val g2 = g as Graphics2D
        Ornament.hints(g2)
        val w = 6f * scale()
        g2.color = Pal.a(Pal.GOLD, if (isThumbRollover) 0.75f else 0.45f)
        // Centers the thumb across the bar. At scale 1.5 it is 9 wide, so in a 13-wide rect it
        // starts at r.x + 2. The arc equals the width, which fully rounds both ends.
        g2.fill(RoundRectangle2D.Float(r.x + (r.width - w) / 2f, r.y + 2f, w, r.height - 4f, w, w))
    }
}
