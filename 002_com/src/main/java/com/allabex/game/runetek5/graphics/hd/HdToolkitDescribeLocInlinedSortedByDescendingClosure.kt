/*
 * Sorts map entries by Int value in descending order; comparing a null entry throws through the !!
 * operator.
 */
package com.allabex.game.runetek5.graphics.hd

import kotlin.comparisons.compareValues

public class HdToolkitDescribeLocInlinedSortedByDescendingClosure<T : Comparable<T>?> : Comparator<Map.Entry<T?, Int>?> {
    override fun compare(
        first: Map.Entry<T?, Int>?,
        second: Map.Entry<T?, Int>?
    ): Int {
        // descending order of the entry values
        return compareValues(second!!.value, first!!.value)
    }
}
