package com.obnoria.onboarding.hints

import kotlin.math.floor
import kotlin.math.min

internal object CursorHintTimeline {
    const val ENTER = 0.45
    const val EXIT = 0.5
    const val LIFE = 8.0
    const val NICE_HOLD = 1.1
    const val NICE_FADE = 0.18
    const val TAP_PERIOD = 1.6
    const val TAP_FIRST = 0.7
    const val TAP_LENGTH = 0.24
    const val RIPPLE_LENGTH = 0.6
    const val SLIDE_PX = 22.0

    private fun smooth(u: Double): Double {
        val c = u.coerceIn(0.0, 1.0)
        return c * c * (3.0 - 2.0 * c)
    }

    /**
     * Standard back-out ease with the usual 1.70158 overshoot: it passes 1 before settling, so the
     * card rises slightly too far and drops back.
     */
    private fun backOut(u: Double): Double {
        val s = 1.70158
        val v = u - 1.0
        return 1.0 + v * v * ((s + 1.0) * v + s)
    }

    /**
     * Without a press the card leaves at 7.5s; a press brings the exit forward to NICE_HOLD after
     * it, but never before the entrance ends.
     */
    fun exitStart(pressedAt: Double?): Double =
        if (pressedAt == null) LIFE - 0.5 else min(LIFE - 0.5, pressedAt + NICE_HOLD).coerceAtLeast(ENTER)

    fun done(t: Double, pressedAt: Double?): Boolean = t >= exitStart(pressedAt) + EXIT

    /** Overall card alpha: pop-in fade, hold, then fade-out. */
    fun alpha(t: Double, pressedAt: Double?): Double {
        if (t <= 0.0 || done(t, pressedAt)) return 0.0
        val e = exitStart(pressedAt)
        return when {
            t < ENTER -> smooth(t / ENTER)
            t < e -> 1.0
            else -> 1.0 - smooth((t - e) / EXIT)
        }
    }

    /** Vertical lift in pixels: settle up on entrance, rise on exit. */
    fun lift(t: Double, pressedAt: Double?): Double {
        val e = exitStart(pressedAt)
        return when {
            t < ENTER -> SLIDE_PX * (1.0 - backOut((t / ENTER).coerceIn(0.0, 1.0)))
            t < e -> 0.0
            else -> (SLIDE_PX / 2) * smooth(((t - e) / EXIT).coerceIn(0.0, 1.0))
        }
    }

    /**
     * Start of the tap showing at [t]: the real press once known, otherwise
     * a demo tap repeating every TAP_PERIOD; null outside a ripple.
     */
    fun tapStart(t: Double, pressedAt: Double?): Double? {
        if (pressedAt != null) return if (t >= pressedAt && t < pressedAt + RIPPLE_LENGTH) pressedAt else null
        if (t < TAP_FIRST) return null
        // Demo taps start at 0.7, 2.3, 3.9 and so on; at t=2.5 the start is 2.3, still within the
        // 0.6s ripple.
        val start = TAP_FIRST + floor((t - TAP_FIRST) / TAP_PERIOD) * TAP_PERIOD
        return if (t - start < RIPPLE_LENGTH) start else null
    }

    /** The key's press depth, 0 (rest) to 1 (fully down). */
    fun press(t: Double, pressedAt: Double?): Double {
        val start = tapStart(t, pressedAt) ?: return 0.0
        val u = (t - start) / TAP_LENGTH
        return when {
            // The key press lasts TAP_LENGTH (0.24s) within the 0.6s ripple, so the key is back up
            // while the ring still grows.
            u >= 1.0 -> 0.0
            // Goes down over the first 35%, holds until 55%, then comes back up over the remaining
            // 45%.
            u < 0.35 -> smooth(u / 0.35)
            u < 0.55 -> 1.0
            else -> 1.0 - smooth((u - 0.55) / 0.45)
        }
    }

    /** 0..1 progress of the current tap ripple, or null when none is showing. */
    fun ripple(t: Double, pressedAt: Double?): Double? {
        val start = tapStart(t, pressedAt) ?: return null
        return ((t - start) / RIPPLE_LENGTH).coerceIn(0.0, 1.0)
    }

    /** 0..1 cross-fade of the confirmed state; linked to the real press. */
    fun nice(t: Double, pressedAt: Double?): Double {
        if (pressedAt == null || t < pressedAt) return 0.0
        return smooth((t - pressedAt) / NICE_FADE)
    }
}
