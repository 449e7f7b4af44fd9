package com.allabex.game.runetek5.client

import kotlin.jvm.JvmStatic

/**
 * The kinds of chat line, by the id the server and the scripts give them.
 */
enum class ChatMessageType(@JvmField val id: Int) {
    /**
     * The ids have gaps (8, 10 to 16 and others are unused), so a type must be found by its id,
     * never by its ordinal.
     */
    GAME_MESSAGE(0),
    STAFF_CHAT(1),
    PUBLIC_CHAT(2),
    PRIVATE_MESSAGE(3),
    GAME_FILTERED(4),
    FRIEND_STATUS(5),
    PRIVATE_MESSAGE_ECHO(6),
    PRIVATE_STAFF(7),
    FC_CHAT(9),
    PUBLIC_QUICKCHAT(17),
    PRIVATE_QUICKCHAT(18),
    PRIVATE_QUICKCHAT_ECHO(19),
    FC_QUICKCHAT(20),
    GROUP_CHAT(24),
    GROUP_QUICKCHAT(25),
    CLAN_CHAT(41),
    CLAN_QUICKCHAT(42),
    GUEST_CLAN_CHAT(44),
    GUEST_CLAN_QUICKCHAT(45),
    DEV_CONSOLE_CLEAR(98),
    DEV_CONSOLE(99);

    /**
     * forId scans every entry on each call. An id that no entry has gives null.
     */
    companion object {
        /** The type with [id], or null. */
        @JvmStatic
        fun forId(id: Int): ChatMessageType? = entries.firstOrNull { it.id == id }
    }
}
