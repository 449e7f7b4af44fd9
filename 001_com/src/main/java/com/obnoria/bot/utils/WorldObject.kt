/*
 * Extends Tile with an object's id, rotation, type and optional action labels, and always puts the
 * object on plane 0. Its definition is looked up through TypeLists.LOC.
 */
package com.obnoria.bot.utils

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.`object`.ObjectType

open class WorldObject : Tile {

    var id: Int = 0
    var rotation: Int = 0
    var type: Int = 0
        /**
         * Only the full constructor sets type; the shorter constructors leave type at 0 and
         * actions null.
         */
        private set
    private var actions: Array<String?>? = null

    constructor(id: Int, rotation: Int, type: Int, x: Int, y: Int, actions: Array<String?>?) : super(x, y, 0) {
        this.id = id
        this.rotation = rotation
        this.actions = actions
        this.type = type
    }

    constructor(id: Int, rotation: Int, x: Int, y: Int) : super(x, y, 0) {
        this.id = id
        this.rotation = rotation
    }

    constructor(id: Int, x: Int, y: Int) : super(x, y, 0) {
        this.id = id
    }

    override fun toString(): String {
        return "[$id@($x, $y,$z)]"
    }

    /**
     * Returns the 1-based position of the first case-insensitive action match, so a match on the
     * first action gives 1. It returns -1 if actions were never supplied or nothing matches.
     */
    fun containsOption(option: String): Int {
        val options = actions ?: return -1
        for (i in options.indices) {
            val s = options[i]
            if (s != null && s.equals(option, ignoreCase = true)) {
                return i + 1
            }
        }
        return -1
    }

    fun getDefinitions(): ObjectType {
        return TypeLists.LOC!!.list(id)
    }

}
