package com.allabex.game.runetek5.tools

/** A clock read around a timed stretch of work (the scene's culling benchmark). */
class NanoTimer {
    /** The current time in nanoseconds. */
    val time: Long
        get() = System.nanoTime()
}
