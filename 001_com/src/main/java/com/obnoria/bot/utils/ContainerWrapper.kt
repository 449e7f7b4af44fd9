/*
 * Queries an item container by slot, using its parallel itemIds and amounts arrays, where -1 marks
 * an empty slot. Item names come from the definitions in TypeLists.OBJ. Most name lookups match a
 * case-insensitive substring, but getItemId needs the whole name to match, ignoring case. Each
 * slot search returns the first matching slot or -1.
 */
package com.obnoria.bot.utils

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer

class ContainerWrapper(var container: ItemContainer) {

    fun getSlotByItem(name: String): Int {
        for (i in 0 until container.itemIds.size) {
            if (container.itemIds[i] != -1) {
                // This is a substring match, so searching "rune" matches any item whose name
                // contains it, and the lowest such slot wins.
                if (TypeLists.OBJ!!.list(getItem(i)).name.orEmpty().lowercase().contains(name.lowercase())) {
                    return i
                }
            }
        }
        return -1
    }

    fun getSlotByItemOfGreaterAmount(name: String, minAmount: Int): Int {
        for (i in 0 until container.itemIds.size) {
            if (container.itemIds[i] != -1) {
                if (TypeLists.OBJ!!.list(getItem(i)).name.orEmpty().lowercase().contains(name.lowercase())) {
                    // The test is strictly greater: with minAmount 5, a stack of exactly 5 is
                    // skipped.
                    if (container.amounts[i] > minAmount) {
                        return i
                    }
                }
            }
        }
        return -1
    }

    fun getItem(slot: Int): Int {
        // A negative slot gives -1 instead of indexing the array; slots past the end are not
        // checked.
        if (slot < 0)
            return -1
        return container.itemIds[slot]
    }

    fun getAmount(slot: Int): Int {
        return container.amounts[slot]
    }

    /**
     * Amounts are summed across every slot whose name contains the text, so two stacks of 3
     * satisfy an amount of 5.
     */
    fun contains(name: String, amount: Int): Boolean {
        var amtOf = 0
        for (i in 0 until container.itemIds.size) {
            if (container.itemIds[i] != -1) {
                val s = TypeLists.OBJ!!.list(getItem(i)).name.orEmpty().lowercase()
                if (s.contains(name.lowercase())) {
                    amtOf += container.amounts[i]
                }
            }
        }
        return amtOf >= amount
    }

    fun contains(itemId: Int, amount: Int): Boolean {
        var amtOf = 0
        for (i in 0 until container.itemIds.size) {
            if (container.itemIds[i] != -1)
                if (getItem(i) == itemId)
                    amtOf += container.amounts[i]
        }

        return amtOf >= amount
    }

    fun getItemId(name: String): Int {
        for (i in 0 until container.itemIds.size) {
            if (container.itemIds[i] != -1) {
                val defs = TypeLists.OBJ!!.list(getItem(i))
                if (defs.name.equals(name, ignoreCase = true)) {
                    return container.itemIds[i]
                }
            }
        }
        return -1
    }

    /**
     * Empty slots are not skipped, so an itemId of -1 returns the first empty slot.
     */
    fun getSlotByItem(itemId: Int): Int {
        for (i in 0 until container.itemIds.size) {
            if (getItem(i) == itemId) {
                return i
            }
        }
        return -1
    }

    fun numberOf(itemId: Int): Int {
        var amount = 0
        for (i in 0 until container.itemIds.size) {
            if (getItem(i) == itemId)
                amount += getAmount(i)
        }
        return amount
    }

    fun freeSlots(): Int {
        var free = 0
        for (i in 0 until container.itemIds.size) {
            if (getItem(i) == -1)
                free++
        }
        return free
    }

    fun numberOf(string: String): Int {
        var amount = 0
        for (i in 0 until container.itemIds.size) {
            if (container.itemIds[i] != -1 && TypeLists.OBJ!!.list(getItem(i)).name.orEmpty().lowercase().contains(string.lowercase())) {
                amount += getAmount(i)
            }
        }
        return amount
    }
}
