/*
 * Gives each of the three window modes an integer id from 1 to 3, and fromId turns an id back into
 * its mode.
 */
package com.allabex.game.runetek5.client.window

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class WindowModeType(@JvmField public val id: Int) {
    FIXED(1),
    RESIZABLE(2),
    FULLSCREEN(3),
    ;

    public companion object {
        @JvmStatic
        public fun fromId(id: Int): WindowModeType {
            // Any id outside 1 to 3, such as 0, throws IllegalArgumentException with the id in its
            // message instead of returning a default mode.
            when (id) {
                1 -> return FIXED
                2 -> return RESIZABLE
                3 -> return FULLSCREEN
                else -> throw IllegalArgumentException("window mode $id")
            }
        }
    }
}
