/*
 * Takes a snapshot of the local player: read copies skill levels, item counts, worn items and the
 * open spellbook out of ClientApi. vars keeps hold of the client and queries a varbit or varp each
 * time it is called, so its values are live rather than copied.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.ItemContainer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class ShortestPathPlayer(
    @JvmField val levels: IntArray,
    @JvmField val items: Map<Int, Int>,
    @JvmField val worn: Set<Int>,
    @JvmField val spellbook: String?,
    @JvmField val vars: (varbit: Boolean, id: Int) -> Int,
) {
    companion object {
        const val INVENTORY = 93
        const val EQUIPMENT = 94

        private const val MODERN = 192
        private const val ANCIENT = 193
        private const val LUNAR = 430

        @JvmStatic
        fun read(client: ClientApi): ShortestPathPlayer {
            val levels = IntArray(25) { client.skillLevel(it) }

            val items = HashMap<Int, Int>()
            val worn = HashSet<Int>()

            // Amounts of the same id add up across slots and across both containers. Negative ids
            // mark empty slots and are skipped, and only the equipment pass fills worn.
            fun add(container: ItemContainer, collectWorn: Boolean) {
                for (slot in 0 until container.size()) {
                    val id = container.itemId(slot)
                    if (id < 0) continue
                    items[id] = (items[id] ?: 0) + container.amount(slot)
                    if (collectWorn) worn.add(id)
                }
            }
            // A container the client returns as null adds nothing.
            client.itemContainer(INVENTORY)?.let { add(it, false) }
            client.itemContainer(EQUIPMENT)?.let { add(it, true) }

            var book: String? = null
            // Each open interface with a matching id overwrites book, so if several are open the
            // last one visited wins; book stays null if none match.
            client.openInterfaces { id, _, _ ->
                when (id) {
                    MODERN -> book = "modern"
                    ANCIENT -> book = "ancient"
                    LUNAR -> book = "lunar"
                }
            }

            return ShortestPathPlayer(levels, items, worn, book) { varbit, varId ->
                if (varbit) client.varbit(varId) else client.varp(varId)
            }
        }
    }
}
