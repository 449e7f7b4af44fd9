package com.obnoria.security

import kotlin.comparisons.compareValues

/** Orders cache entries by the `Long` held as the pair's second value. */
class ProtectedContentSessionDiskCacheLambdaInlinedSortedByClosure0x1<T> : Comparator<T> {
    /**
     * Cast is unchecked; elements that are not a Pair with a Long second value fail with
     * ClassCastException at comparison time.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(
        a: T,
        b: T,
    ) = compareValues((a as Pair<*, Long>).second, (b as Pair<*, Long>).second)
}
