package com.allabex.game.runetek5.movement.motion

import kotlin.jvm.JvmField

/**
 * A locomotion clip and where its feet are down over one loop.
 */
class GaitClip(
    @JvmField val clip: MotionClip,
    /** Length of one loop, in seconds. */
    @JvmField val seconds: Double,
    /** Distance covered over one loop. */
    @JvmField val stride: Double,
    @JvmField val footfalls: List<Footfall>,
) {
    /**
     * Counts left-foot footfalls, floored at one so a clip with none still counts as a single
     * stride.
     */
    val strides = footfalls.count { it.left }.coerceAtLeast(1)

    /** The distance this cycle covers per second, at the clip's own pace. */
    val speed get() = stride / seconds

    /** The clip sampled at [phase] of one loop, looping. */
    fun sample(phase: Double, types: IntArray, pose: Pose) {
        // Phase is a fraction of the loop, so it is scaled to frames; 0.5 of a 30-frame clip
        // samples frame 15.
        clip.sample(phase*clip.frameCount, true, types, pose)
    }

    /** One footfall of the loop: its [plant] and [split] phases, and whether it is the [left] foot. */
    class Footfall(@JvmField val plant: Double, @JvmField val split: Double, @JvmField val left: Boolean)
}
