/*
 * Orders map entries by their Int value, largest first, so a sorted entry list starts with the
 * biggest value; null entries throw.
 */
package com.allabex.game.runetek5.graphics.hd

import kotlin.comparisons.compareValues

public class HdToolkitCompanionPrintDebugMaterialsInlinedSortedByDescendingClosure<T : Comparable<T>?> : Comparator<Map.Entry<T?, Int>?> {
    override fun compare(
        typeEntry: Map.Entry<T?, Int>?,
        typeEntry2: Map.Entry<T?, Int>?
    ): Int {
        // descending order of the entry values
        return compareValues(typeEntry2!!.value, typeEntry!!.value)
    }
}
