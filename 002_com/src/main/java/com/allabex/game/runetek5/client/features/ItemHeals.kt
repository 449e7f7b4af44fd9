package com.allabex.game.runetek5.client.features

/**
 * How much an item restores of one bar, worked out from its consumable effects in
 * [ItemStatTables]: restore type 0 is hitpoints (life points), 1 prayer, 2 run energy, 3 special
 * attack and 4 summoning.
 */
object ItemHeals {
    /** The stat each restore type reads its effects from, -1 where no effect row names it. */
    private val STATS = intArrayOf(3, 5, ItemStats.RUN_ENERGY, -1, 23)

    /** The amount [itemId] restores of restore [type] on a bar whose maximum is [max]; 0 when none. */
    @JvmStatic
    fun restore(itemId: Int, type: Int, max: Int): Int {
        // An unknown restore type reads -1 and restores nothing.
        val stat = STATS.getOrElse(type) { -1 }
        if (stat < 0) return 0
        val effects = ItemStatTables.consumable(itemId) ?: return 0
        var total = 0
        for (effect in effects) {
            if (effect[1] != stat) continue
            total += when (effect[0]) {
                ItemStats.KIND_HEAL, ItemStats.KIND_ENERGY -> effect[2]
                // effect[3] is a fraction of max in ten-thousandths. With 20 flat and 1000 on max
                // 990, the total is 20 + 99 = 119.
                ItemStats.KIND_RESTORE, ItemStats.KIND_BOOST -> effect[2] + max * effect[3] / 10000
                else -> 0
            }
        }
        // A negative total is reported as 0.
        return maxOf(0, total)
    }
}
