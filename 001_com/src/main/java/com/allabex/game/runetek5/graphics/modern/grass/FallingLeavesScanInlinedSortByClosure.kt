package com.allabex.game.runetek5.graphics.modern.grass

import java.util.Comparator

/**
 * Orders leaf records by the value at index 7.
 */
class FallingLeavesScanInlinedSortByClosure<T> : Comparator<T> {
    /**
     * Both values must be FloatArray with at least 8 entries, otherwise the cast or index throws.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as FloatArray)[7], (b as FloatArray)[7])
}
