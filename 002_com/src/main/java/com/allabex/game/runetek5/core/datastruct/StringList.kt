package com.allabex.game.runetek5.core.datastruct

import kotlin.jvm.JvmField

/**
 * A list of strings, made by [com.allabex.game.runetek5.StringListFactory] with room for [capacity]
 * strings. Nothing in the tree reads it yet, so the meaning of [flag] is not known.
 */
class StringList(capacity: Int, @JvmField val flag: Boolean) {
    @JvmField
    val strings: ArrayList<String> = ArrayList(capacity)

    /**
     * This is the requested capacity as given. ArrayList capacity only presizes, so strings can
     * grow past it.
     */
    @JvmField
    val capacity: Int = capacity
}
