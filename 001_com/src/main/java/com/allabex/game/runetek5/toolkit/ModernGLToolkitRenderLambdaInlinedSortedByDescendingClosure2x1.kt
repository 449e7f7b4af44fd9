package com.allabex.game.runetek5.toolkit

// Orders entries by their value, largest first.
class ModernGLToolkitRenderLambdaInlinedSortedByDescendingClosure2x1<T> : Comparator<Map.Entry<T, Int>> {
    /**
     * Arguments are swapped for descending order, so 5 sorts before 3.
     */
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>): Int = compareValues(b.value, a.value)
}
