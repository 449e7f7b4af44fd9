package com.allabex.game.runetek5.toolkit

// Orders entries by the first element of their value, largest first.
class ModernGLToolkitRenderInlinedSortedByDescendingClosure<T> : Comparator<Map.Entry<T, IntArray>> {
    /**
     * Swapping b and a gives descending order; equal first elements compare as 0.
     */
    override fun compare(a: Map.Entry<T, IntArray>, b: Map.Entry<T, IntArray>): Int {
        // Throws ArrayIndexOutOfBoundsException when either value is an empty array.
        return compareValues(b.value[0], a.value[0])
    }
}
