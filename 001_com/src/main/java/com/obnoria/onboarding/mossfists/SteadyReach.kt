package com.obnoria.onboarding.mossfists

import kotlin.math.exp

/**
 * Smooths the camera reach [FightFraming] computes: a wall coming closer pulls the lens in at
 * once, so it never sits inside the wall, while a wall falling away lets it ease back out.
 */
class SteadyReach {
    /**
     * NaN means nothing smoothed yet.
     */
    private var current = Double.NaN
    private var lastMs = 0L

    /** Forgets the smoothed value, so the next reach is taken as is. */
    fun reset() {
        current = Double.NaN
        lastMs = 0L
    }

    /** The smoothed reach for wall limit [target] at time [nowMs], within 0 and [reach]. */
    fun next(target: Double, reach: Double, nowMs: Long): Double {
        // The first reach, and any reach closer than the current one, is taken at once.
        if (current.isNaN() || target <= current) {
            current = target
        } else {
            // Frame gaps are capped at 100 ms so a stall does not jump the lens.
            val dt = (nowMs - lastMs).coerceIn(0L, 100L) / 1000.0
            // With a 100 ms gap, 1 - e^-0.4 ≈ 0.33 of the remaining distance is closed.
            current += (target - current) * (1.0 - exp(-dt * EASE_OUT_PER_SECOND))
        }
        lastMs = nowMs
        // Clamped after smoothing, so a wall limit beyond reach holds the lens at reach.
        current = current.coerceIn(0.0, reach)
        return current
    }

    private companion object {
        const val EASE_OUT_PER_SECOND = 4.0
    }
}
