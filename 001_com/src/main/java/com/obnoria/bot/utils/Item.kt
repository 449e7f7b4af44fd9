/*
 * Holds an item id, stack amount and tile position, and looks up its definition and name through
 * TypeLists.OBJ. The secondary constructor sets the amount to 1.
 */
package com.obnoria.bot.utils

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.item.ItemType

class Item(val id: Int, val amount: Int, val position: Tile) {

    constructor(id: Int, position: Tile) : this(id, 1, position)

    fun getDefinitions(): ItemType {
        return TypeLists.OBJ!!.list(id)
    }

    fun getName(): String {
        return TypeLists.OBJ!!.list(id).name.orEmpty()
    }

    override fun toString(): String {
        return "[$id@(${position.x}, ${position.y})"
    }
}
