/*
 * Sorts an int key array ascending in place and repeats every swap on a parallel object array, so
 * each object stays beside its key. sort covers the whole array. quicksort works on an inclusive
 * index range: it uses the middle element as pivot, partitions the range, then recurses on both
 * sides.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object IntKeyedQuicksort {
    @JvmStatic
    @OriginalMember(owner = "client!cba", name = "a", descriptor = "(II[II[Ljava/lang/Object;)V")
    public fun quicksort(
        @OriginalArg(0) endIndex: Int,
        @OriginalArg(1) startIndex: Int,
        @OriginalArg(2) keys: IntArray?,
        @OriginalArg(4) objects: Array<Any?>?
    ) {
        // Empty and one-element ranges end the recursion; sort on an empty array passes endIndex
        // -1 with startIndex 0 and returns here.
        if (endIndex <= startIndex) {
            return
        }

        val midIndex = (endIndex + startIndex) / 2
        var partitionIndex = startIndex
        val pivotKey = keys!![midIndex]

        keys[midIndex] = keys[endIndex]
        keys[endIndex] = pivotKey

        // objects must have at least as many slots as keys, since the same indices are used in
        // both arrays.
        val pivotObject = objects!![midIndex]
        objects[midIndex] = objects[endIndex]
        objects[endIndex] = pivotObject

        // Keys equal to the pivot go left only at odd indices; skipped when pivot + 1 would overflow
        val tieBreakMask = if (pivotKey == Int.MAX_VALUE) 0 else 1

        for (i in startIndex until endIndex) {
            // With the mask at 1, a key equal to the pivot moves left only when i is odd: for
            // pivot 5 at i=3 the test is key < 6.
            if (keys[i] < (tieBreakMask and i) + pivotKey) {
                val tempKey = keys[i]
                keys[i] = keys[partitionIndex]
                keys[partitionIndex] = tempKey

                val tempObject = objects[i]
                objects[i] = objects[partitionIndex]
                objects[partitionIndex++] = tempObject
            }
        }

        // This moves the pivot from endIndex into its final slot; every key left of partitionIndex
        // is at most the pivot.
        keys[endIndex] = keys[partitionIndex]
        keys[partitionIndex] = pivotKey

        objects[endIndex] = objects[partitionIndex]
        objects[partitionIndex] = pivotObject

        quicksort(partitionIndex - 1, startIndex, keys, objects)
        quicksort(endIndex, partitionIndex + 1, keys, objects)
    }

    @JvmStatic
    @OriginalMember(owner = "client!ifa", name = "a", descriptor = "([Ljava/lang/Object;B[I)V")
    public fun sort(
        @OriginalArg(0) objects: Array<Any?>?,
        @OriginalArg(2) keys: IntArray?
    ) {
        quicksort(keys!!.size - 1, 0, keys, objects)
    }
}
