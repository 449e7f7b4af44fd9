/*
 * Wraps another script comparator and falls back to case-insensitive name order when it reports a
 * tie.
 */
package com.obnoria.bot.ui

import com.obnoria.bot.scripts.ScriptMetadata

/** Breaks a tie by case-insensitive name. */
class ThenByNameComparator(private val previous: Comparator<ScriptMetadata>) : Comparator<ScriptMetadata> {
    override fun compare(a: ScriptMetadata, b: ScriptMetadata): Int {
        val byPrevious = previous.compare(a, b)
        if (byPrevious != 0) return byPrevious
        // Lowercasing makes "abc" and "ABC" compare equal.
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
