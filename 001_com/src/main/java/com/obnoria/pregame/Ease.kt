/*
 * Smooths value toward a target on each call, stepping by elapsed seconds times speed.
 */
package com.obnoria.pregame

import kotlin.math.abs
import kotlin.math.min

/** Time-based easing toward a target; snaps to it once within 0.002. */
class Ease(private val speed: Float = 10f) {
    var value = 0f
        private set
    private var last = System.nanoTime()

    fun toward(target: Float): Float {
        val now = System.nanoTime()
        val dt = ((now - last) / 1_000_000_000f).coerceIn(0f, 0.1f)
        last = now
        // E.g. speed 10, dt 0.05s: half the gap closes; min stops overshoot.
        value += (target - value) * min(1f, dt * speed)
        if (abs(target - value) < 0.002f) value = target
        return value
    }
}
