package com.allabex.game.runetek5.plugin.api

/**
 * vanilla chat-message type ids as the client stores them in a chat line's type field; use with
 * ClientApi.addChatLine and ChatLineView.type instead of bare numbers.
 */
object ChatType {
    /**
     * These ids are not contiguous: 8, 10 to 16 and 21 to 23 are unused here, so do not iterate
     * over the range.
     */
    const val GAME = 0
    const val PUBLIC_MOD = 1
    const val PUBLIC = 2
    const val PRIVATE_FROM = 3
    const val GAME_FILTERED = 4
    const val FRIEND_STATUS = 5
    const val PRIVATE_TO = 6
    const val PRIVATE_FROM_MOD = 7
    const val FRIENDS_CHAT = 9
    const val QUICK_PUBLIC = 17
    const val QUICK_PRIVATE_FROM = 18
    const val QUICK_PRIVATE_TO = 19
    const val QUICK_FRIENDS_CHAT = 20
    const val GROUP = 24
    const val QUICK_GROUP = 25
}
