package com.allabex.game.runetek5.movement.combat

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * A time warp over a windup clip, mapping the real clock `u` to clip time:
 *
 *  - `u < releaseClock` - linear from `skip` at rate `speed`, reaching `mark` at `releaseClock`.
 *  - `releaseClock <= u < rejoin` - a blended curve whose slope falls from `speed` to 1, arriving
 *    at `rejoin` exactly.
 *
 * and from `rejoin` on the clip plays at rate 1, clip time equal to `u`.
 */
class WindupWarp private constructor(
    /** Clip time shown at clock 0. */
    @JvmField val skip: Double,
    /** Clip time reached at [releaseClock]. */
    @JvmField val mark: Double,
    /** Clock at which the linear segment ends. */
    @JvmField val releaseClock: Double,
    /** Clock (and clip time) from which playback runs at rate 1. */
    @JvmField val rejoin: Double,
    /** Clip rate before [releaseClock]. */
    @JvmField val speed: Double,
    private val p: Double,
    private val q: Double,
) {
    /**
     * How the blend splits the recovery span. [SETTLE] uses `speed / (speed + 1)`; [CARRY] raises
     * that share to at least [CARRY_SHARE], capped at `speed / (2 * span)`.
     */
    enum class Recovery { SETTLE, CARRY }


    /** Clip time at clock [u]. */
    fun at(u: Double): Double =
        if (u < releaseClock) {
            skip + speed * u
        } else if (u < rejoin) {
            val span = rejoin - releaseClock
            val t = (u - releaseClock) / span
            // This is the integral of slope from releaseClock to u, so the curve is continuous
            // with the linear segment at mark.
            mark + span * (speed * (1 - (1 - t).pow(p + 1)) / (p + 1) + t.pow(q + 1) / (q + 1))
        } else {
            u
        }

    /** The rate of [at] at clock [u]. */
    fun slope(u: Double): Double =
        if (u < releaseClock) {
            speed
        } else if (u < rejoin) {
            val t = (u - releaseClock) / (rejoin - releaseClock)
            // At t = 0 this equals speed and at t = 1 it equals 1, matching the rates of the
            // neighbouring segments.
            speed * (1 - t).pow(p) + t.pow(q)
        } else {
            1.0
        }

    /**
     * The [at] INVERSE: the clock whose clip time is [clipTime]. Closed form before [mark],
     * bisection over the blended segment, identity from [rejoin] on.
     */
    fun clockAt(clipTime: Double): Double =
        if (clipTime < mark) {
            (clipTime - skip) / speed
        } else if (clipTime < rejoin) {
            var u0w = releaseClock
            var u1w = rejoin
            // 48 halvings shrink the bracket by about 2^-48 of the span, close to double
            // precision, and this relies on at() rising over the segment.
            repeat(INVERSE_STEPS) {
                val m = (u0w + u1w) / 2
                if (at(m) < clipTime) u0w = m else u1w = m
            }
            (u0w + u1w) / 2
        } else {
            clipTime
        }

    companion object {
        /** Highest linear-segment rate; [skip] is clamped so that `speed` never exceeds it. */
        const val MAX_SPEEDUP = 2.2
        private const val CARRY_SHARE = 0.85
        private const val INVERSE_STEPS = 48
        private const val EPSILON = 1e-6

        /**
         * A warp for [windup] at [rate], or null when the rate is not positive or the release,
         * mark and rejoin leave no room for the warp.
         */
        @JvmStatic
        fun of(
            windup: CombatTable.Windup,
            rate: Double,
            recovery: Recovery = Recovery.SETTLE,
        ): WindupWarp? {
            val mark = windup.mark
            val rejoin = windup.rejoin
            val releaseClock = windup.release * rate
            // The checks need 0 < releaseClock < mark < rejoin with EPSILON margins; otherwise the
            // span or the speed below would be zero or negative.
            if (rate <= 0.0 || releaseClock <= EPSILON || releaseClock >= mark - EPSILON || rejoin <= mark + EPSILON) return null
            // The lower bound keeps speed at or below MAX_SPEEDUP; the upper bound keeps speed at
            // or above 1. For example mark 1.0 and releaseClock 0.25 clamp skip to the range 0.45
            // to 0.75.
            val skip = windup.skip.coerceIn(max(0.0, mark - MAX_SPEEDUP * releaseClock), mark - releaseClock)
            val speed = (mark - skip) / releaseClock
            // This is the average slope the blended segment needs to cover rejoin - mark within
            // rejoin - releaseClock.
            val speedSlope = (rejoin - mark) / (rejoin - releaseClock)
            val settleShare = speed / (speed + 1)
            val share =
                if (recovery == Recovery.CARRY) {
                    // The speed / (2 * speedSlope) cap keeps p at or above 1.
                    min(max(CARRY_SHARE, settleShare), speed / (2 * speedSlope))
                } else {
                    settleShare
                }
            // With these exponents the blended segment's integral equals rejoin - mark, so
            // at(rejoin) lands exactly on rejoin.
            val p = speed / (share * speedSlope) - 1
            val q = 1 / ((1 - share) * speedSlope) - 1
            return WindupWarp(skip, mark, releaseClock, rejoin, speed, p, q)
        }
    }
}
