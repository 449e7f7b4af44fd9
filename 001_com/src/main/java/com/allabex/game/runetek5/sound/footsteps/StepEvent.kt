package com.allabex.game.runetek5.sound.footsteps

import kotlin.jvm.JvmField

/**
 * One impact the tracker produced: which foot struck, and the values used to weight and play it.
 * Pooled and reused through [StepPool].
 */
class StepEvent {
    @JvmField var type: Int = GAIT
    @JvmField var left: Boolean = true
    @JvmField var runWeight: Double = 0.0
    @JvmField var fast: Double = 0.0
    @JvmField var gain: Double = 1.0

    @JvmField var ahead: Double = 0.0

    @JvmField var lateral: Double = 0.0

    @JvmField var cycle: Int = 0

    @JvmField var lead: Double = 0.0

    /** Stride phase the foot struck at; NaN when unknown. */
    @JvmField var phase: Double = Double.NaN

    /**
     * Copies every field, so a pooled event can be reused without keeping stale values.
     */
    fun copyFrom(other: StepEvent) {
        type = other.type; left = other.left; runWeight = other.runWeight; fast = other.fast
        gain = other.gain; ahead = other.ahead; lateral = other.lateral; cycle = other.cycle
        lead = other.lead; phase = other.phase
    }

    companion object {
        const val GAIT = 0
        const val STOP = 1
        const val LANDING = 2
        const val LANDING_TRAIL = 3
        const val DISTANCE = 4
        const val CLIP = 5

        fun typeName(type: Int): String = when (type) {
            GAIT -> "gait"; STOP -> "stop"; LANDING -> "land"
            // Any unknown type, not only DISTANCE, is named "dist".
            LANDING_TRAIL -> "land2"; CLIP -> "clip"; else -> "dist"
        }
    }
}
