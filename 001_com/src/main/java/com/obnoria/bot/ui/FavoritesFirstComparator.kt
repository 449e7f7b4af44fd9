/*
 * Puts scripts whose class name is a favorite first.
 */
package com.obnoria.bot.ui

import com.obnoria.bot.scripts.ScriptMetadata

/** Orders favorite scripts before the rest. */
class FavoritesFirstComparator : Comparator<ScriptMetadata> {
    /**
     * Swapped arguments make true sort before false.
     */
    override fun compare(a: ScriptMetadata, b: ScriptMetadata): Int =
        compareValues(ScriptFavorites.contains(b.className), ScriptFavorites.contains(a.className))
}
