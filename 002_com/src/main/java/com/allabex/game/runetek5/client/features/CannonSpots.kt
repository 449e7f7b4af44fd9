/*
 * Holds a fixed table of world tiles that Cannon.drawSpots outlines while the backpack carries all
 * four parts and no cannon is placed; every listed level is 0.
 */
package com.allabex.game.runetek5.client.features

/**
 * Common dwarf multicannon setup spots as world x, y and level.
 */
object CannonSpots {

    /**
     * Entries are read by index 0, 1 and 2 as x, y and level, so each row must keep that order.
     */
    @JvmField
    val POINTS: Array<IntArray> = arrayOf(
        intArrayOf(3037, 3700, 0),
        intArrayOf(2859, 9778, 0),
        intArrayOf(3089, 9960, 0),
        intArrayOf(2906, 9685, 0),
        intArrayOf(3053, 3852, 0),
        intArrayOf(3596, 9743, 0),
        intArrayOf(2707, 10132, 0),
        intArrayOf(2524, 10020, 0),
        intArrayOf(1992, 4655, 0),
        intArrayOf(3030, 3632, 0),
        intArrayOf(3218, 9366, 0),
        intArrayOf(3120, 9987, 0),
        intArrayOf(3047, 10340, 0),
        intArrayOf(3044, 10318, 0),
        intArrayOf(2955, 3876, 0),
        intArrayOf(2838, 9559, 0),
        intArrayOf(3190, 3960, 0),
        intArrayOf(3297, 9252, 0),
        intArrayOf(3159, 9903, 0),
        intArrayOf(3285, 3930, 0),
        intArrayOf(3017, 3589, 0),
        intArrayOf(3169, 3886, 0),
        intArrayOf(2114, 3943, 0),
        intArrayOf(2401, 3856, 0)
    )
}
