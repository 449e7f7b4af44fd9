package com.obnoria.bot.ui

import com.obnoria.bot.scripts.ScriptMetadata

/** Breaks a tie by running state, currently-running scripts first. */
class ThenByRunningDescendingComparator(private val previous: Comparator<ScriptMetadata>) : Comparator<ScriptMetadata> {
    override fun compare(a: ScriptMetadata, b: ScriptMetadata): Int {
        val byPrevious = previous.compare(a, b)
        if (byPrevious != 0) return byPrevious
        // b before a reverses Boolean order, so true (running) sorts first.
        return compareValues(b.running, a.running)
    }
}
