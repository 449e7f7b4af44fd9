package com.allabex.game.runetek5.movement.motion

import com.allabex.game.runetek5.movement.combat.CombatClip
import kotlin.jvm.JvmField
import kotlin.math.max

/**
 * A clip played as a transition. With a null [sampler] the [clip] is sampled directly; with a
 * [sampler] that sampler is used instead, at `frame / fps`. [entryFrom] / [entryTo], [exit] and
 * [settle] are frame markers of the clip; [phases], [distance] and [fast] are per-frame samples
 * that are read by linear interpolation.
 */
class TransitionClip(
    @JvmField val clip: MotionClip,
    @JvmField val fps: Double,
    private val phases: DoubleArray,
    private val distance: DoubleArray,
    /** Per-frame samples read by [fastAt]; when empty, [fastAt] is 1 everywhere. */
    private val fast: DoubleArray,
    @JvmField val entryFrom: Int,
    @JvmField val entryTo: Int,
    @JvmField val exit: Int,
    @JvmField val settle: Int,
    @JvmField val sampler: CombatClip? = null,
) {
    /**
     * The highest frame index of the clip; speedAt clamps its window to 0..lastFrame.
     */
    val lastFrame: Int get() = clip.frameCount - 1

    /**
     * The phase at a (fractional) playback frame, interpolated over the samples rather than
     * snapped to one. Frames beyond the last sample hold it.
     */
    fun phaseAt(frame: Double): Double = interpolate(phases, frame)

    /** The [fast] value at a playback frame, or 1 when there are no samples. */
    fun fastAt(frame: Double): Double = if (fast.isEmpty()) 1.0 else interpolate(fast, frame)

    /** The travelled distance at a playback frame. */
    fun distanceAt(frame: Double): Double = interpolate(distance, frame)

    /**
     * The speed at a playback frame: the change in distance across [SPEED_WINDOW] frames each
     * side (clamped to the clip), per frame, scaled by [fps]. 0 when the window is empty.
     */
    fun speedAt(frame: Double): Double {
        // Window start, clamped so a frame near 0 still measures forward only; e.g. frame 1 gives
        // a = 0, b = 4.
        val a = (frame - SPEED_WINDOW).coerceIn(0.0, lastFrame.toDouble())
        val b = (frame + SPEED_WINDOW).coerceIn(0.0, lastFrame.toDouble())
        // With a one-frame clip both ends clamp to 0, so the window is empty.
        if (b <= a) return 0.0
        return (distanceAt(b) - distanceAt(a)) / (b - a) * fps
    }

    /** The distance the clip still travels from [frame] up to [settle], never below 0. */
    fun brakingDistance(frame: Double): Double = max(distanceAt(settle.toDouble()) - distanceAt(frame), 0.0)

    /**
     * The ratio of the speed at the frame reached after travelling [covered] further than
     * [frame], to the speed at [frame]. MIN_SPEED floors the divisor.
     */
    fun paceFrom(frame: Double, covered: Double): Double {
        val from = speedAt(frame)
        // Moves along the clip by distance, not by frames, then reads the speed there.
        val to = speedAt(frameAt(distanceAt(frame) + covered))
        return to / max(from, MIN_SPEED)
    }

    /**
     * The (fractional) frame at which the clip has travelled [travelled] - the inverse of
     * [distanceAt], found by binary search over the samples and clamped to the clip's frames.
     */
    fun frameAt(travelled: Double): Double {
        // Assumes distance has at least one sample and rises with frame; travelled before the
        // first sample maps to frame 0.
        if (travelled <= distance[0]) return 0.0
        if (travelled >= distance[distance.size - 1]) return lastFrame.toDouble()
        var lo = 0
        var hi = distance.size - 1
        while (hi - lo > 1) {
            val m = (lo + hi) ushr 1
            // Keeps distance[lo] <= travelled < distance[hi], so the result lies between lo and
            // hi.
            if (distance[m] <= travelled) lo = m else hi = m
        }
        val span = distance[hi] - distance[lo]
        // A flat span (two equal samples) gives its first frame rather than dividing by zero.
        val frac = if (span > 0) (travelled - distance[lo]) / span else 0.0
        // E.g. samples 2.0 at lo = 4 and 6.0 at hi = 5 with travelled 3.0 give 4.25.
        return lo + frac
    }

    /**
     * Samples the transition into [pose]: through [sampler] at `frame / fps` when there is one,
     * otherwise from [clip] at [frame].
     */
    fun sample(frame: Double, types: IntArray, pose: Pose) {
        val s = sampler
        // The sampler is given seconds; the clip is given frames.
        if (s != null) s.sample(frame / fps, types, pose) else clip.sample(frame, false, types, pose)
    }

    private fun interpolate(values: DoubleArray, frame: Double): Double {
        // The frame is clamped to the sample range, so frames beyond the last sample hold its
        // value.
        val f = frame.coerceIn(0.0, (values.size - 1).toDouble())
        // lo stops one short of the end so lo + 1 is in range; frame 2.5 over four samples gives 2
        // and 2.5 over three gives 1 with f = 2.0.
        val lo = minOf(f.toInt(), values.size - 2).coerceAtLeast(0)
        // A single sample is returned as is; an empty array throws here.
        return if (values.size < 2) values[0] else values[lo] + (values[lo + 1] - values[lo]) * (f - lo)
    }

    private companion object {
        /** The frames each side of a frame over which [speedAt] measures. */
        const val SPEED_WINDOW = 3.0

        /** The divisor floor in [paceFrom] that keeps a standing clip from a divide by zero. */
        const val MIN_SPEED = 1.0
    }
}
