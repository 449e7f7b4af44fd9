package com.allabex.game.runetek5.movement.motion

import kotlin.jvm.JvmField

/**
 * A jump, played once against time at [fps] rather than looped over a stride.
 */
class JumpClip(
    @JvmField val clip: MotionClip,
    @JvmField val fps: Double,
    @JvmField val liftoff: Double,
    @JvmField val landing: Double,
    @JvmField val settle: Double,
) {
    /** The time of the clip's last frame. */
    val seconds get() = (clip.frameCount - 1)/fps

    fun sample(seconds: Double, types: IntArray, pose: Pose) {
        // Not looped, so a time past the last frame is left to the clip's non-looping sampling.
        clip.sample(seconds*fps, false, types, pose)
    }
}
