package com.allabex.game.runetek5.config.quickchat

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField

/**
 * A quick chat menu: its name, the sub menus and phrases it offers and the key that picks each.
 *
 * Opcodes: 1 the name; 2 the sub menus and 3 the phrases (unsigned byte count, then per entry an
 * unsigned short id and a cp1252 hotkey byte).
 */
class QuickchatCategoryType {
    @JvmField
    var name: String? = null

    @JvmField
    var subCategories: IntArray? = null

    @JvmField
    var subCategoryHotkeys: CharArray? = null

    @JvmField
    var messages: IntArray? = null

    @JvmField
    var messageHotkeys: CharArray? = null

    fun decode(packet: Packet) {
        while (true) {
            val opcode = packet.readUByte()
            if (opcode == 0) {
                return
            }
            decode(packet, opcode)
        }
    }

    fun decode(packet: Packet, opcode: Int) {
        when (opcode) {
            1 -> name = packet.readString()
            2, 3 -> {
                val count = packet.readUByte()
                val ids = IntArray(count)
                // keys[i] is the hotkey for ids[i]; both arrays always have the same length.
                val keys = CharArray(count)
                for (i in 0 until count) {
                    ids[i] = packet.readUShort()
                    // The byte is read as cp1252, so values above 127 map to the cp1252 character
                    // rather than the raw code.
                    keys[i] = Utils.cp1252ToChar(packet.readByte())
                }
                if (opcode == 2) {
                    subCategories = ids
                    subCategoryHotkeys = keys
                } else {
                    messages = ids
                    messageHotkeys = keys
                }
            }
        }
    }

    /**
     * Menus ids from 32768 are the menu archive's; their phrases are menu phrases too.
     */
    fun postDecode() {
        // Setting bit 15 maps an unsigned short id into 32768 to 65535: id 5 becomes 32773.
        // Running this again changes nothing.
        messages?.let { ids ->
            for (i in ids.indices) {
                ids[i] = ids[i] or 32768
            }
        }
        subCategories?.let { ids ->
            for (i in ids.indices) {
                ids[i] = ids[i] or 32768
            }
        }
    }

    /**
     * The sub menu picked by [hotkey] (ignoring case), or -1.
     */
    fun subCategoryForHotkey(hotkey: Char): Int = find(subCategories, subCategoryHotkeys, hotkey)

    /**
     * The phrase picked by [hotkey] (ignoring case), or -1.
     */
    fun messageForHotkey(hotkey: Char): Int = find(messages, messageHotkeys, hotkey)

    private fun find(ids: IntArray?, keys: CharArray?, hotkey: Char): Int {
        // Returns -1 when that list was never decoded.
        if (ids == null || keys == null) {
            return -1
        }
        // When a key appears twice, the first entry wins.
        for (i in keys.indices) {
            if (keys[i].equals(hotkey, ignoreCase = true)) {
                return ids[i]
            }
        }
        return -1
    }
}
