package com.allabex.game.runetek5.interaction.chat

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder

/**
 * The chat history (newest line at index 0) and the chat filter settings.
 */
object ChatBox {

    /** How many lines of history are kept. */
    const val HISTORY_SIZE = 100

    @JvmField
    val CHAT_LINES: Array<ChatLine?> = arrayOfNulls(HISTORY_SIZE)

    /** Lines written since login; not capped at [HISTORY_SIZE]. */
    @JvmField
    var NUM_CHAT_LINES = 0

    /**
     * Kept as the raw value the script passed, as is TRADE_FILTER.
     */
    @JvmField
    var PUBLIC_FILTER = 0

    @JvmField
    var PRIVATE_FILTER: ChatFilter? = null

    @JvmField
    var TRADE_FILTER = 0

    /** Cached chat icon sprites. */
    @JvmField
    val CHAT_ICONS = LRUCache(16)

    /** The chat icon drawn after a menu entry for each quest the item belongs to. */
    private const val QUEST_ICON = 0

    /**
     * Null for an index outside the history or for a slot not yet written.
     */
    @JvmStatic
    fun getLine(index: Int): ChatLine? =
        if (index < 0 || index >= HISTORY_SIZE) null else CHAT_LINES[index]

    /**
     * Can exceed HISTORY_SIZE; only the first HISTORY_SIZE indices can be read through getLine.
     */
    @JvmStatic
    fun getLineCount(): Int = NUM_CHAT_LINES

    @JvmStatic
    fun writeMessage(
        type: ChatMessageType,
        tab: Int,
        prefix: String?,
        senderModifiedName: String?,
        senderName: String?,
        message: String?,
        clan: String? = null,
        quickChatId: Int = -1,
    ) {
        // The writer takes its arguments in a different order from this function's; keep the two
        // in step.
        ChatLineWriter.writeMessage(senderModifiedName, message, quickChatId, prefix, clan, type.id, tab, senderName)
    }

    /** A game message: no sender, type 0. */
    @JvmStatic
    fun writeGameMessage(message: String) {
        ChatLineWriter.writeMessage("", 0, 0, message, "", "")
    }

    @JvmStatic
    fun writeUnfilterableMessage(message: String) {
        ChatLineWriter.writeUnfilterableMessage(message)
    }

    /** Appends a quest icon for the item's quests, or null when it belongs to none. */
    @JvmStatic
    fun addQuestChatIcons(quests: IntArray): String? {
        // One icon however many quests: [3, 7] gives the same text as [3].
        if (quests.isEmpty()) {
            return null
        }
        return " <img=$QUEST_ICON>"
    }

    /**
     * Client script CHAT_SETFILTER: pops the public, private and trade filters, keeps them and
     * tells the server.
     */
    @JvmStatic
    fun setFilter(executor: CS2Executor) {
        // The script pushed public, private and trade in that order, so after lowering the pointer
        // by 3 they lie at +0, +1 and +2.
        executor.intStackPtr -= 3
        PUBLIC_FILTER = executor.intStack[executor.intStackPtr]
        // An id other than 0, 1 or 2 gives null, which is then sent as 0.
        PRIVATE_FILTER = ChatFilter.forId(executor.intStack[executor.intStackPtr + 1])
        TRADE_FILTER = executor.intStack[executor.intStackPtr + 2]
        val packet = PacketEncoder.createPacket(ClientProt.CHAT_SETFILTER, Client.GAME_CONNECTION_CONTEXT.isaac)
        packet.buffer.writeByte(PUBLIC_FILTER)
        packet.buffer.writeByte(PRIVATE_FILTER?.id ?: 0)
        packet.buffer.writeByte(TRADE_FILTER)
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }
}
