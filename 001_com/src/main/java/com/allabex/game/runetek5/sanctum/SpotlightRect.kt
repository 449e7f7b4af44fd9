package com.allabex.game.runetek5.sanctum

/** A screen rectangle of the sanctum tour's spotlight, in canvas pixels. */
data class SpotlightRect(@JvmField val x: Int, @JvmField val y: Int, @JvmField val w: Int, @JvmField val h: Int) {

    /**
     * Exclusive edges: a rectangle at x 5 that is 10 wide has right 15.
     */
    val right: Int
        get() = x + w

    val bottom: Int
        get() = y + h

    /** A rectangle with no area. */
    val isEmpty: Boolean
        get() = w <= 0 || h <= 0
}
