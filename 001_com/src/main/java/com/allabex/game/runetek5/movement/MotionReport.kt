/*
 * Packs a motion state from 0 to 6 and a detail value from 0 to 31 into one int, and maps states
 * to reported, moving and pace-rate answers.
 */
package com.allabex.game.runetek5.movement

object MotionReport {

    const val NONE = 0
    const val STANDING = 1
    const val WALKING = 2
    const val JOGGING = 3
    const val SPRINTING = 4
    const val BURSTING = 5
    const val STOPPING = 6

    const val MAX_DETAIL = 31

    private const val STATE_BITS = 3
    private const val STATE_MASK = (1 shl STATE_BITS) - 1

    private const val TILE_UNITS = 512.0
    private const val TICK_CYCLES = 30.0

    fun state(motion: Int): Int = motion and STATE_MASK

    /**
     * Example: encode(JOGGING, 4) gives 3 or 32 = 35, so state reads 3 and detail reads 4; a
     * detail above 31 is clamped first.
     */
    fun detail(motion: Int): Int = (motion ushr STATE_BITS) and MAX_DETAIL

    // State sits in the low bits, the clamped detail above it.
    fun encode(state: Int, detail: Int = 0): Int =
        state or (detail.coerceIn(0, MAX_DETAIL) shl STATE_BITS)

    fun reported(state: Int): Boolean = state in STANDING..STOPPING

    fun moving(state: Int): Boolean = state in WALKING..STOPPING

    fun paceRate(state: Int): Double = when (state) {
        // Walking covers 512 units per 30 cycles, about 17.07 per cycle; jogging doubles that and
        // the sprint states triple it.
        WALKING -> TILE_UNITS / TICK_CYCLES
        JOGGING -> 2 * TILE_UNITS / TICK_CYCLES
        SPRINTING, BURSTING, STOPPING -> 3 * TILE_UNITS / TICK_CYCLES
        else -> 0.0
    }
}
