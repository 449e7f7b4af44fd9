package com.allabex.game.runetek5.entity.pathingentity.player

/**
 * Tells whether a body at a position should arrive urgently.
 */
fun interface UrgencyProbe {
    /**
     * Called at the start of each FineStepMover cycle with the body's start position.
     */
    fun urgentAt(x: Double, z: Double): Boolean
}
