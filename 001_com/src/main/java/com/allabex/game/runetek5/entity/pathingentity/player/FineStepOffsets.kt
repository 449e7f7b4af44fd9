/*
 * Parallel per-step arrays of offsets, motion and marks; push shifts entries up one index and
 * writes index 0, set zeroes every value of a non-fine entry, and fineRun counts fine entries from
 * index stepsLeft - 1 downward.
 */
package com.allabex.game.runetek5.entity.pathingentity.player

/**
 * Per-step offsets, shifted back by each [push]; entries that are not [fine] hold zeros.
 */
class FineStepOffsets(capacity: Int) {
    val x = IntArray(capacity)
    val y = IntArray(capacity)
    val fine = BooleanArray(capacity)
    val motion = IntArray(capacity)
    val markX = IntArray(capacity)
    val markY = IntArray(capacity)

    fun push(stepsLeft: Int, fine: Boolean, offsetX: Int, offsetY: Int, motion: Int = 0, markX: Int = 0, markY: Int = 0) {
        // Copies top down so each entry moves before it is overwritten; stepsLeft must be below
        // capacity, and the previous entry at stepsLeft is lost.
        for (i in stepsLeft downTo 1) {
            x[i] = x[i - 1]
            y[i] = y[i - 1]
            this.fine[i] = this.fine[i - 1]
            this.motion[i] = this.motion[i - 1]
            this.markX[i] = this.markX[i - 1]
            this.markY[i] = this.markY[i - 1]
        }
        set(0, fine, offsetX, offsetY, motion, markX, markY)
    }

    fun set(index: Int, fine: Boolean, offsetX: Int, offsetY: Int, motion: Int = 0, markX: Int = 0, markY: Int = 0) {
        this.fine[index] = fine
        x[index] = if (fine) offsetX else 0
        y[index] = if (fine) offsetY else 0
        this.motion[index] = if (fine) motion else 0
        this.markX[index] = if (fine) markX else 0
        this.markY[index] = if (fine) markY else 0
    }

    fun clear() {
        x.fill(0)
        y.fill(0)
        fine.fill(false)
        motion.fill(0)
        markX.fill(0)
        markY.fill(0)
    }

    /** How many consecutive fine entries run from index [stepsLeft] - 1 back toward index 0. */
    fun fineRun(stepsLeft: Int): Int {
        var run = 0
        // Example: stepsLeft 3 with fine = [true, false, true] gives 1, stopping at index 1.
        while (run < stepsLeft && fine[stepsLeft - 1 - run]) run += 1
        return run
    }
}
