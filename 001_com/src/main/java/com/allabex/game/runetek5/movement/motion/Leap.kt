package com.allabex.game.runetek5.movement.motion

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

/**
 * The running jump, fit to where the run is: it leaves at the current phase of
 * a stride and lands on one of the stride's footfalls.
 */
class Leap private constructor(
    private val start: Double,
    private val travel: Double,
    /** The end tangents of the phase curve, relative to [travel]. */
    private val slope: Double,
    /** Whether the chosen footfall is the left foot's. */
    @JvmField val leftLeads: Boolean,
) {
    /** The phase the leap ends on. */
    val landingPhase get() = start + travel

    /** [seconds] in: the phase to read the source at, from [start] to
     * [landingPhase] along a cubic Hermite curve with [slope] as both end
     * tangents. */
    fun phase(seconds: Double): Double {
        val u = (seconds/AIRTIME).coerceIn(0.0, 1.0)
        val u2 = u*u
        val u3 = u2*u
        // The tangent terms carry equal weight at both ends; with slope 1 this reduces to a
        // straight line from start to landingPhase.
        return start + travel*((u3 - 2*u2 + u)*slope + (-2*u3 + 3*u2) + (u3 - u2)*slope)
    }

    /** Zero at take-off and landing, one at mid-air. */
    fun swell(seconds: Double) = bell(seconds)

    /** The vertical rise [seconds] in, peaking at [RISE_UNITS] mid-air. */
    fun rise(seconds: Double) = RISE_UNITS*bell(seconds)

    private fun bell(seconds: Double): Double {
        // sin² of π·u is 0 at u = 0 and u = 1 and 1 at u = 0.5, and is held at 0 outside the
        // airtime.
        val s = sin(PI*(seconds/AIRTIME).coerceIn(0.0, 1.0))
        return s*s
    }

    companion object {
        /** Seconds spent in the air. */
        const val AIRTIME = 0.55

        /** The peak rise of a leap. */
        const val RISE_UNITS = 187.5

        private const val MAX_SLOPE = 3.0
        private const val MIN_TRAVEL = 0.05
        /** Weight on travel outside the reachable window. */
        private const val OUT_OF_REACH = 4.0
        private const val HALF = 0.5
        private const val MIN_SPAN = 0.001

        /**
         * Plan a leap from [phase] of a stride that plants [footfalls] and
         * lasts [loopSeconds]: the footfall whose plant lies within the
         * airtime's share of the loop, and whose split falls nearest mid-leap.
         */
        @JvmStatic
        fun plan(phase: Double, footfalls: List<GaitClip.Footfall>, loopSeconds: Double): Leap {
            // The share of the loop the airtime covers.
            val natural = AIRTIME/max(loopSeconds, MIN_SPAN)
            // The shortest travel that a slope capped at MAX_SLOPE can still cover; travel below
            // it or above natural is penalised.
            val floor = natural/MAX_SLOPE
            var bestScore = Double.MAX_VALUE
            var bestTravel = natural
            var leftLeads = true
            for (footfall in footfalls) {
                val foot = footfall
                // Travel to the plant, wrapped into [0, 1) of a loop.
                var travel = fraction(foot.plant - phase)

                // A plant too close ahead is taken one loop later.
                if (travel < MIN_TRAVEL) travel++
                var cost = OUT_OF_REACH*(
                    max(0.0, floor - travel) + max(0.0, travel - natural))
                // Shifted by a half loop and wrapped, so offside is 0.5 when the split lands
                // exactly mid-leap; the cost grows with distance either way.
                val offside = fraction(phase + travel/2 - foot.split + HALF)
                cost += abs(offside - HALF)
                if (cost < bestScore) {
                    bestScore = cost
                    bestTravel = travel
                    leftLeads = foot.left
                }
            }
            // Ends the curve at the speed the run would have kept: with natural 0.5 and travel 0.4
            // the slope is 1.25, never above MAX_SLOPE.
            val slope = (natural/max(bestTravel, MIN_SPAN)).coerceIn(0.0, MAX_SLOPE)
            return Leap(phase, bestTravel, slope, leftLeads)
        }

        private fun fraction(phase: Double): Double {
            val x = phase
            // Wraps negatives too: −0.25 becomes 0.75, where % alone would give −0.25.
            return ((x%1.0) + 1.0)%1.0
        }
    }
}
