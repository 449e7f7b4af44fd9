/*
 * Orders Pair values by their first element, read as a String, in natural string order.
 */
package com.allabex.game.runetek5.config.material

import kotlin.comparisons.compareValues

private class ClassFingerprintComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((a as Pair<*, *>).first as String, (b as Pair<*, *>).first as String)
    }
}
