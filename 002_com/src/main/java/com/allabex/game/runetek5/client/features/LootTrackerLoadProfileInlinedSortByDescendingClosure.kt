/*
 * Sorts ConfigLoot entries by lastSeconds, largest first.
 */
package com.allabex.game.runetek5.client.features

class LootTrackerLoadProfileInlinedSortByDescendingClosure : Comparator<LootTrackerData.ConfigLoot> {
    override fun compare(a: LootTrackerData.ConfigLoot, b: LootTrackerData.ConfigLoot): Int =
        compareValues(b.lastSeconds, a.lastSeconds)
}
