package com.allabex.game.runetek5.config.quickchat

import com.allabex.game.runetek5.QuickChatValueType

/**
 * Turns the value filled into a quick chat phrase slot into the text shown for it.
 */
interface QuickchatFillerList {
    /**
     * The text for [value] in a slot of type [command] configured with [vars], or null when this
     * filler does not handle the type.
     */
    fun decode(value: Long, command: QuickChatValueType?, vars: IntArray?): String?

    fun getValueDisplay(type: QuickChatValueType, configs: IntArray, data: Long): String? = decode(data, type, configs)
}
