/*
 * Casts both arguments to GaitClip.Footfall and orders them by ascending plant through
 * compareValues, so non-footfall elements fail the cast.
 */
package com.allabex.game.runetek5.movement.motion

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders footfalls by their plant position.
 */
public class PlayerMotionFootfallsInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((a as GaitClip.Footfall).plant, (b as GaitClip.Footfall).plant)
}
