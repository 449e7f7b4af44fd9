/*
 * Orders File objects by their file name alone, ignoring the parent path.
 */
package com.allabex.game.runetek5.config.material

import java.io.File
import kotlin.comparisons.compareValues

private class PackFingerprintComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((a as File).name, (b as File).name)
    }
}
