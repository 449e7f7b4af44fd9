package com.allabex.game.runetek5.interaction.chat

import com.allabex.game.runetek5.client.Client

/**
 * One line of chat history. [identifier] is unique per line written and [time] the client cycle
 * it was written at.
 */
class ChatLine(
    type: Int,
    effectFlags: Int,
    crownedName: String?,
    name: String?,
    simpleName: String?,
    clan: String?,
    quickchatMessageId: Int,
    message: String?,
) {
    @JvmField var type = 0
    @JvmField var effectFlags = 0
    @JvmField var crownedName: String? = null
    @JvmField var name: String? = null
    @JvmField var simpleName: String? = null
    @JvmField var clan: String? = null
    @JvmField var quickchatMessageId = -1
    @JvmField var message: String? = null
    @JvmField var identifier = 0
    @JvmField var time = 0

    /**
     * set takes simpleName and crownedName in different places from the constructor; each is
     * passed to its namesake.
     */
    init {
        set(type, effectFlags, simpleName, name, clan, quickchatMessageId, crownedName, message)
    }

    /** Reuses this line for a new message, giving it a new identifier and time. */
    fun set(
        type: Int,
        effectFlags: Int,
        simpleName: String?,
        name: String?,
        clan: String?,
        quickchatMessageId: Int,
        crownedName: String?,
        message: String?,
    ) {
        this.type = type
        this.effectFlags = effectFlags
        this.simpleName = simpleName
        this.name = name
        this.clan = clan
        this.quickchatMessageId = quickchatMessageId
        this.crownedName = crownedName
        this.message = message
        // Identifiers start at 1 and are shared by all lines, reused lines included.
        this.identifier = ++nextIdentifier
        this.time = Client.cycles
    }

    companion object {
        /**
         * Shared by every ChatLine; wraps to negative after Int.MAX_VALUE lines.
         */
        private var nextIdentifier = 0
    }
}
