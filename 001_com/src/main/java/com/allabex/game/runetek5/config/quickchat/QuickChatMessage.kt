package com.allabex.game.runetek5.config.quickchat

import kotlin.jvm.JvmField

/**
 * A quick chat phrase being put together by a script: the phrase id, its type and the values
 * chosen for its slots.
 */
class QuickChatMessage {
    @JvmField
    var id: Int = 0

    @JvmField
    var message: QuickchatMessageType? = null

    /**
     * Null until a script sets it.
     */
    @JvmField
    var dynamicValues: IntArray? = null
}
