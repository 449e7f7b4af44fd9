package com.allabex.game.runetek5.sound.footsteps

import com.allabex.game.runetek5.movement.motion.Legs

import kotlin.jvm.JvmField

/**
 * One frame's snapshot of the moving actor, gathered once so the tracker reads from stable values.
 */
class StepInput {
    @JvmField var cycle: Int = 0

    @JvmField var nanos: Long = 0L

    @JvmField var x: Double = 0.0
    @JvmField var z: Double = 0.0
    @JvmField var plane: Int = 0
    /**
     * Kept untyped; only its identity is carried with the snapshot.
     */
    @JvmField var scene: Any? = null

    @JvmField var originX: Double = 0.0

    @JvmField var originZ: Double = 0.0

    /**
     * Starts stationary, so a fresh snapshot describes an actor at rest until filled in.
     */
    @JvmField var stationary: Boolean = true
    @JvmField var forced: Boolean = false
    @JvmField var yaw: Int = 0
    @JvmField var distanceOnly: Boolean = false
    @JvmField var legs: Legs = Legs()
}
