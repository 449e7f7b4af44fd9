package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Graphics
import java.lang.Math.rint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * The progress pie shared by timer plugins: a filled sector starting at twelve
 * o'clock inside a circular border. The vertex buffers are reused between draws.
 */
internal object ProgressPie {
    const val DIAMETER = 25

    private const val STEPS = 48
    /**
     * Two more than STEPS: the centre, plus steps + 1 arc points when progress is full.
     */
    private val xs = IntArray(STEPS + 2)
    private val ys = IntArray(STEPS + 2)

    @JvmStatic
    fun draw(
        g: Graphics,
        x: Int,
        y: Int,
        progress: Float,
        fill: Int,
        border: Int,
    ) {
        val radius = DIAMETER / 2.0
        val p = progress.coerceIn(0f, 1f)
        // A trace of progress must still show a sliver of progress.
        val steps = max(1, (STEPS * p).toInt())
        if (p > 0f) {
            xs[0] = x
            ys[0] = y
            for (i in 0..steps) {
                // Starts at twelve o'clock; y is flipped below, so rising angles sweep
                // counter-clockwise on screen.
                val angle = PI / 2 + 2.0 * PI * p * i / steps
                xs[i + 1] = x + rint(cos(angle) * radius).toInt()
                ys[i + 1] = y - rint(sin(angle) * radius).toInt()
            }
            g.fillPolygon(xs, ys, steps + 2, fill)
        }
        // The border is always the full circle, drawn even at zero progress.
        for (i in 0 until STEPS) {
            val a = 2.0 * PI * i / STEPS
            val b = 2.0 * PI * (i + 1) / STEPS
            g.line(
                x + rint(cos(a) * radius).toInt(),
                y - rint(sin(a) * radius).toInt(),
                x + rint(cos(b) * radius).toInt(),
                y - rint(sin(b) * radius).toInt(),
                border,
            )
        }
    }
}
