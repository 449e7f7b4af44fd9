package com.allabex.game.runetek5.cinematic.look

/*
    Orders double arrays by their first element.
*/
class CinematicLookLoadLambdaInlinedSortedByClosure5x1() : Comparator<DoubleArray> {
    /**
     * Ascending by element 0; each array must hold at least one element.
     */
    override fun compare(a: DoubleArray, b: DoubleArray): Int {
        return compareValues(a[0], b[0])
    }
}
