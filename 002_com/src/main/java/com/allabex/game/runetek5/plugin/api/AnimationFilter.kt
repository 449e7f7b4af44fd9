package com.allabex.game.runetek5.plugin.api

/** Return false from shouldSmooth to disable animation smoothing. */
fun interface AnimationFilter {
    /**
     * Returning true keeps smoothing on for that sequence.
     */
    fun shouldSmooth(sequenceId: Int): Boolean
}
