package com.allabex.game.runetek5.movement.combat

/** The relay's default clock: the wall clock in milliseconds. */
internal object FreeCombatNetClockMsClosure : () -> Long {
    /**
     * This is the wall clock, so it jumps when the system time is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
