package com.allabex.game.runetek5.movement.motion

import kotlin.math.hypot

/**
 * Measures one avatar's own movement between two samples.
 */
class StepMeter(

    /**
     * Whether this meter carries map-SWAP continuity (see [SwapContinuity]).
     */
    private val rebase: Boolean = SwapContinuity.ON,
) {

    /** Whether a position has been taken yet. */
    var hasPosition = false
        /**
         * Only step() sets this, and only clear() resets it.
         */
        private set

    /** Last sample's position, already rebased onto the most recent swap. */
    private var lastX = 0f
    private var lastZ = 0f

    /** Last seen map base, so positions can be rebased onto it. */
    private var lastBaseX = 0
    private var lastBaseY = 0

    /** Signed scene-axis displacement since the previous [step]. */
    var moveX = 0.0
        private set

    var moveZ = 0.0
        private set

    /**
     * Folds a sample in and returns its displacement distance, or [Double.NaN]
     * when there was nothing valid to measure yet - the first sample, which has
     * no predecessor to difference against.
     */
    fun step(x: Float, z: Float, baseX: Int, baseY: Int): Double {
        if (!hasPosition) {
            lastX = x
            lastZ = z
            lastBaseX = baseX
            lastBaseY = baseY
            hasPosition = true
            // Leaves moveX and moveZ at their previous values.
            return Double.NaN
        }
        // Shift the last position onto the new map base so a base change isn't measured as movement.
        if (rebase && (baseX != lastBaseX || baseY != lastBaseY)) {
            // One base unit is 512 scene units; a base step of +1 in x shifts the old position by
            // -512, so standing still across a swap measures zero.
            lastX -= ((baseX - lastBaseX) * 512).toFloat()
            lastZ -= ((baseY - lastBaseY) * 512).toFloat()
        }
        // The base is recorded even when rebasing is off, so turning it on mid-stream never
        // replays an old change.
        lastBaseX = baseX
        lastBaseY = baseY
        moveX = (x - lastX).toDouble()
        moveZ = (z - lastZ).toDouble()
        lastX = x
        lastZ = z
        return hypot(moveX, moveZ)
    }

    /** Forget the last position; the next [step] returns NaN. */
    fun clear() {
        // Keeps moveX and moveZ and the last base; only the next sample's predecessor is dropped.
        hasPosition = false
    }
}
