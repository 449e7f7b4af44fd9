package com.allabex.game.runetek5.config.quickchat

import com.allabex.game.runetek5.QuickChatValueType
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.js5.Js5ResourceProvider

/**
 * Messages and menus share one id space; counts, cache and decoding are keyed by that combined id.
 */
class QuickchatMessageTypeList(
    @JvmField val messageResource: Js5ResourceProvider?,
    @JvmField val menuResource: Js5ResourceProvider?,
    @JvmField val quickchatFillerlist: QuickchatFillerList?
) {
    @JvmField
    var messageCount = 0
    @JvmField
    var menuCount = 0
    @JvmField
    val messageTypeCache: LRUCache = LRUCache(64)

    init {
        messageResource?.let {
            messageCount = it.getArchiveFileCount(1)
        }
        menuResource?.let {
            menuCount = it.getArchiveFileCount(1)
        }
    }

    fun getValueDisplay(value: QuickChatValueType, configs: IntArray, data: Long): String {
        // Without a filler list the raw value is shown as its decimal number.
        return quickchatFillerlist?.getValueDisplay(value, configs, data) ?: data.toString()
    }

    fun listMessage(id: Int): QuickchatMessageType {
        var messageType = messageTypeCache[id] as QuickchatMessageType?
        if (messageType == null) {
            // Ids from 32768 upwards are menus, stored in the menu resource
            val data = if (id >= 32768) {
                // Ids from 32768 upwards only resolve when menuResource is present; the low 15
                // bits pick the menu file, e.g. 32770 reads file 2.
                menuResource!!.getFile(1, id and 32767)
            } else {
                messageResource!!.getFile(1, id)
            }
            // A missing file still yields an empty type, so the id is cached rather than looked up
            // again.
            messageType = QuickchatMessageType().also {
                it.quickchatMessageTypelist = this
                data?.let { data ->
                    it.decode(Packet(data))
                }
                // Only menu types get postDecode; plain messages are returned as decoded.
                if (id >= 32768) {
                    it.postDecode()
                }
            }
            messageTypeCache.put(messageType, id)
        }
        return messageType!!
    }

    companion object {
        @JvmStatic
        fun decodeQuickchatMessage(buffer: Packet): QuickChatMessage {
            val quickchatMessage = QuickChatMessage()
            quickchatMessage.id = buffer.readUShort()
            // Requires the shared quickchat list to be set before any message is read.
            quickchatMessage.message = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(quickchatMessage.id)
            return quickchatMessage
        }
    }
}
