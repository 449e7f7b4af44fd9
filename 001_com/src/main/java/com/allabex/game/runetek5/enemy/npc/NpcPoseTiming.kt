package com.allabex.game.runetek5.enemy.npc

import kotlin.math.min
import kotlin.math.pow

/**
 * Pure timing helpers for NPC attack poses, all in client cycles: windup easing, hit-stop lag and the hit
 * flinch's blend weight.
 */
object NpcPoseTiming {
    /**
     * For this many cycles after the hit, the hit-stop lag equals the time since the hit.
     */
    const val HOLD_CYCLES = 4

    const val RECOVER_CYCLES = 8

    /** Upper bound on a flinch's length in cycles. */
    const val FLINCH_MAX_CYCLES = 40

    /**
     * Cycles over which an overrun swing hands the pose fully to the flinch.
     */
    const val FLINCH_TAKEOVER = 4

    const val FLINCH_FADE_IN = 3

    const val FLINCH_FADE_OUT = 6

    /** Peak blend weight of the hit flinch. */
    const val FLINCH_WEIGHT = 0.45f

    /** Cap on the windup ease exponent. */
    const val MAX_EASE = 2.0

    /** True when the attack has both a delay and an impact span to animate between. */
    fun stretches(
        delay: Int,
        impact: Int,
    ): Boolean = delay > 0 && impact > 0

    /**
     * Ease exponent for the windup: progress = (elapsed / interval)^exp, so longer delays ease harder
     * ([MAX_EASE] caps the deepest) and no delay stays linear, reaching the impact exactly at the interval's end.
     */
    fun ease(
        delay: Int,
        impact: Int,
    ): Double = ((delay + impact).toDouble() / kotlin.math.max(1, impact)).coerceIn(1.0, MAX_EASE)

    /**
     * Windup clock: for a stretching attack it eases from 0 to [impact] over delay + impact cycles and then runs
     * on as elapsed - delay; an attack that does not stretch always runs as elapsed - delay.
     */
    fun windupTime(
        elapsed: Double,
        delay: Int,
        impact: Int,
    ): Double {
        if (!stretches(delay, impact)) return elapsed - delay
        val span = (delay + impact).toDouble()
        return when {
            // At elapsed == span, the eased branch gives impact and this branch gives span - delay
            // = impact, so the clock stays continuous.
            elapsed >= span -> elapsed - delay
            // A negative elapsed stays pinned at the windup start.
            elapsed <= 0.0 -> 0.0
            else -> impact * (elapsed / span).pow(ease(delay, impact))
        }
    }

    /** True while a stretching attack has not yet reached its impact. */
    fun windingUp(
        elapsed: Double,
        delay: Int,
        impact: Int,
    ): Boolean = stretches(delay, impact) && elapsed < delay + impact

    /**
     * Hit-stop lag in cycles: follows [since] 1:1 for [HOLD_CYCLES], then drains linearly to zero over
     * [RECOVER_CYCLES].
     */
    fun hitStopLag(since: Double): Double =
        when {
            since < 0.0 -> 0.0
            since <= HOLD_CYCLES -> since
            // Linear drain from HOLD_CYCLES. For example, since = 8 gives 4 * (1 - 4 / 8) = 2, and
            // since = 12 gives 0.
            since < HOLD_CYCLES + RECOVER_CYCLES -> HOLD_CYCLES * (1.0 - (since - HOLD_CYCLES) / RECOVER_CYCLES)
            else -> 0.0
        }

    /** True from the hit until the hit-stop lag has fully drained. */
    fun hitStopping(since: Double): Boolean = since >= 0.0 && since < HOLD_CYCLES + RECOVER_CYCLES

    /**
     * The hit flinch's blend weight: fades in over [FLINCH_FADE_IN] cycles and out over the last [FLINCH_FADE_OUT]
     * cycles of [length], peaking at [FLINCH_WEIGHT]. Once the swing has run over ([swingLeft] < 0) the weight
     * grows linearly towards 1 over [FLINCH_TAKEOVER] cycles.
     */
    fun flinchWeight(
        since: Double,
        length: Int,
        swingLeft: Double,
    ): Float {
        if (since < 0.0) return 0f
        if (swingLeft < 0.0) {
            // Starts from the peak weight. For example, swingLeft = -2 gives 0.45 + 0.55 * 0.5 =
            // 0.725, and from -4 on the weight is 1.
            return min(1.0, FLINCH_WEIGHT + (1.0 - FLINCH_WEIGHT) * (-swingLeft / FLINCH_TAKEOVER)).toFloat()
        }
        val fadeIn = min(1.0, since / FLINCH_FADE_IN)
        // Once since reaches length the fade-out is 0, so an expired flinch weighs nothing. A
        // length of 0 gives no flinch at all.
        val fadeOut = ((length - since) / FLINCH_FADE_OUT).coerceIn(0.0, 1.0)
        return (FLINCH_WEIGHT * min(fadeIn, fadeOut)).toFloat()
    }

    /**
     * Cycles played before [frame] (each frame counting at least one cycle) plus [frameCycles] already played
     * inside it.
     */
    fun sequenceTime(
        durations: IntArray,
        frame: Int,
        frameCycles: Int,
    ): Double {
        var time = 0
        // Frames past the end of durations add nothing. For example, durations [0, 3, 2] at frame
        // 2 gives 1 + 3 = 4, plus frameCycles.
        for (i in 0 until min(frame, durations.size)) time += kotlin.math.max(1, durations[i])
        return (time + frameCycles).toDouble()
    }

    /** Total length in cycles, each frame counting at least one cycle. */
    fun length(durations: IntArray): Int {
        var total = 0
        for (d in durations) {
            total += kotlin.math.max(1, d)
        }
        return total
    }
}
