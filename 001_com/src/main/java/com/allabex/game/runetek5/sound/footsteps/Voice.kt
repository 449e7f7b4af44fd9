package com.allabex.game.runetek5.sound.footsteps

/**
 * One footstep in flight.
 */
interface Voice {
    /** True while the sample is still playing. */
    fun playing(): Boolean
    /**
     * Asks the voice to end; [playing] may stay true until the fade finishes.
     */
    fun fadeOut()
}
