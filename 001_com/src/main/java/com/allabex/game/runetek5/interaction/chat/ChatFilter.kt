package com.allabex.game.runetek5.interaction.chat

/** The private chat filter setting the server sends and client scripts read. */
enum class ChatFilter(@JvmField val id: Int) {
    ON(0),
    FRIENDS(1),
    OFF(2);

    companion object {
        /**
         * Null for any id but 0, 1 and 2.
         */
        @JvmStatic
        fun forId(id: Int): ChatFilter? = values().firstOrNull { it.id == id }
    }
}
