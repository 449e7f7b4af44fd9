/*
 * Swing slider look that paints a rounded dark trough, a gold gradient fill ending at the thumb
 * centre, and a gem thumb. Every size comes from the scale function, which is read again on each
 * paint and thumb-size query. BasicSliderUI uses getThumbSize to lay out thumbRect, and paintTrack
 * then reads thumbRect to place the fill.
 */
package com.obnoria.pregame

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.geom.RoundRectangle2D

import javax.swing.JSlider
import javax.swing.plaf.basic.BasicSliderUI

import kotlin.math.roundToInt

/** Slider styled as an enchanted gauge: a dark track, gold gradient fill, and an emerald gem thumb. */
class NsSliderUI(slider: JSlider, private val scale: () -> Float) : BasicSliderUI(slider) {

    /**
     * At scale 1 the thumb is 18 by 22; the floors keep it grabbable, so scale 0.5 gives 9 and 11,
     * raised to 10 and 12.
     */
    override fun getThumbSize(): Dimension =
        Dimension((18 * scale()).roundToInt().coerceAtLeast(10), (22 * scale()).roundToInt().coerceAtLeast(12))

    override fun paintFocus(g: Graphics) {
        // No focus rectangle.
    }

    override fun paintTrack(graphics: Graphics) {
        val g = graphics as Graphics2D
        Ornament.hints(g)
        val s = scale()
        val cy = trackRect.y + trackRect.height / 2f
        val x0 = trackRect.x.toFloat()
        val x1 = (trackRect.x + trackRect.width).toFloat()
        // The thumb centre x marks where the gold fill stops.
        val tx = (thumbRect.x + thumbRect.width / 2f)

        // Track trough.
        g.color = Color(2, 7, 11, 230)
        g.fill(RoundRectangle2D.Float(x0, cy - 3f * s, x1 - x0, 6f * s, 6f * s, 6f * s))

        // Filled portion up to the thumb.
        val fillEnd = tx.coerceAtLeast(x0 + 1f)
        // fillEnd is kept at least one pixel past x0 because LinearGradientPaint rejects equal
        // start and end points, which would happen with the thumb at the far left.
        g.paint = java.awt.LinearGradientPaint(x0, 0f, fillEnd, 0f, floatArrayOf(0f, 1f), arrayOf(Pal.GOLD_LO, Pal.GOLD_HI))
        // The width clamps to zero when the thumb centre sits left of the track start.
        g.fill(RoundRectangle2D.Float(x0, cy - 2f * s, (tx - x0).coerceAtLeast(0f), 4f * s, 4f * s, 4f * s))

        // Etched border.
        g.color = Pal.a(Pal.GOLD, 0.35f)
        g.stroke = BasicStroke(0.8f * s)
        g.draw(RoundRectangle2D.Float(x0, cy - 3f * s, x1 - x0, 6f * s, 6f * s, 6f * s))
    }

    override fun paintThumb(graphics: Graphics) {
        val g = graphics as Graphics2D
        Ornament.hints(g)
        val s = scale()
        val cx = thumbRect.x + thumbRect.width / 2f
        val cy = thumbRect.y + thumbRect.height / 2f
        // The last argument is 1 while the thumb is being dragged and 0.45 otherwise.
        Ornament.gem(g, cx, cy, 6f * s, 8.5f * s, GemKind.EMERALD, if (isDragging) 1f else 0.45f)
    }
}
