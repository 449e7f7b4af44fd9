package com.allabex.game.runetek5.config.quickchat

import com.allabex.game.runetek5.QuickChatValueType
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2QueryResults

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A quick chat phrase: its text around the slots players fill in, the type and settings of each
 * slot, and the phrases offered as answers.
 *
 * Opcodes: 1 the text, its pieces separated by '<'; 2 the responses (unsigned byte count, then
 * unsigned shorts); 3 the slots (unsigned byte count, then per slot an unsigned short type id and
 * one int per parameter of that type); 4 not searchable.
 */
class QuickchatMessageType {
    @JvmField
    var quickchatMessageTypelist: QuickchatMessageTypeList? = null

    @JvmField
    var textPieces: Array<String>? = null

    @JvmField
    var responses: IntArray? = null

    @JvmField
    var valueTypes: Array<QuickChatValueType?>? = null

    @JvmField
    var valueConfigs: Array<IntArray?>? = null

    @JvmField
    var searchable: Boolean = true

    val valueTypeCount: Int
        get() = valueTypes?.size ?: 0

    /**
     * The text with a "*" where each slot goes.
     */
    val placeholderText: String
        get() {
            // A phrase with no text decoded gives an empty string, not null.
            val pieces = textPieces ?: return ""
            val text = StringBuilder(80)
            for (i in pieces.indices) {
                if (i > 0) {
                    text.append("*")
                }
                text.append(pieces[i])
            }
            return text.toString()
        }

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
            1 -> textPieces = packet.readString().split('<').toTypedArray()
            2 -> {
                val count = packet.readUByte()
                // The count is an unsigned byte, so at most 255 responses.
                responses = IntArray(count) { packet.readUShort() }
            }
            3 -> {
                val count = packet.readUByte()
                val types = arrayOfNulls<QuickChatValueType>(count)
                val configs = arrayOfNulls<IntArray>(count)
                for (i in 0 until count) {
                    val type = QuickChatValueType.forId(packet.readUShort())
                    types[i] = type
                    // An unknown type id is kept as a null slot with an empty parameter array,
                    // reading no parameters.
                    configs[i] = IntArray(type?.parameterCount ?: 0) { packet.readInt() }
                }
                // Both arrays are assigned only after every slot is read, and always with the same
                // length.
                valueTypes = types
                valueConfigs = configs
            }
            // Any other opcode reads no bytes and changes nothing.
            4 -> searchable = false
        }
    }

    /**
     * Menu phrases (ids from 32768) answer with menu phrases: their response ids get the same
     * high bit.
     */
    fun postDecode() {
        responses?.let { ids ->
            for (i in ids.indices) {
                // Sets bit 15, e.g. response 5 becomes 32773.
                ids[i] = ids[i] or 32768
            }
        }
    }

    fun getValueType(index: Int): QuickChatValueType? = valueTypes?.getOrNull(index)

    /**
     * Requires that opcode 3 was decoded and that both indices are in range; otherwise this
     * throws.
     */
    fun getValueConfig(index: Int, configIndex: Int): Int = valueConfigs!![index]!![configIndex]

    /**
     * Writes the chosen slot [values], each in the size its type sends from the client.
     */
    fun encodeValues(packet: Packet, values: IntArray) {
        val types = valueTypes ?: return
        for (i in types.indices) {
            // A null type or a size of 0 writes nothing for that slot. [values] is still indexed
            // by slot, so it needs an entry for every slot.
            val size = types[i]?.clientTransmitSize ?: 0
            if (size > 0) {
                writeValue(packet, values[i].toLong(), size)
            }
        }
    }

    /**
     * Reads the slot values the server sent for this phrase and returns the phrase text with them
     * filled in.
     */
    fun fillDynamicValues(packet: Packet): String {
        val pieces = textPieces ?: return ""
        val text = StringBuilder(80)
        val types = valueTypes
        for (i in pieces.indices) {
            text.append(pieces[i])
            // Slot i follows piece i, and the last piece has no slot. Values are read from the
            // packet in slot order.
            if (types != null && i < types.size) {
                // A null slot type reads no bytes and adds nothing to the text.
                val type = types[i] ?: continue
                val value = readValue(packet, type.serverTransmitSize)
                val display = quickchatMessageTypelist?.getValueDisplay(type, valueConfigs!![i]!!, value)
                // Without a filler, or when the filler returns null, the raw number is shown.
                text.append(display ?: value.toString())
            }
        }
        return text.toString()
    }

    private fun writeValue(packet: Packet, value: Long, size: Int) {
        // Big-endian: size 3 with 0x123456 writes 0x12, 0x34, 0x56. Bytes above [size] are
        // dropped.
        for (shift in size - 1 downTo 0) {
            packet.writeByte((value shr shift * 8).toInt())
        }
    }

    private fun readValue(packet: Packet, size: Int): Long {
        var value = 0L
        for (i in 0 until size) {
            // Big-endian and unsigned: bytes 0x01, 0x02 give 258. Sizes above 8 shift the first
            // bytes out of the Long.
            value = value shl 8 or packet.readUByte().toLong()
        }
        return value
    }

    companion object {
        /**
         * Finds the searchable phrases whose text contains [query] (ignoring case), among the menu
         * phrases when [showMenu] is set and the plain phrases otherwise, and publishes their ids in
         * [CS2QueryResults].
         */
        @JvmStatic
        fun searchQuickchatMessages(query: String, showMenu: Boolean) {
            // With no list loaded, the results are cleared instead of published.
            val list = TypeLists.QUICK_CHAT_MESSAGE ?: return CS2QueryResults.clear()
            val needle = query.lowercase()
            val count = if (showMenu) list.menuCount else list.messageCount
            val matches = ArrayList<Int>()
            for (i in 0 until count) {
                // Menu ids carry the high bit that listMessage uses to pick the menu archive.
                val id = if (showMenu) i or 32768 else i
                val type = list.listMessage(id)
                if (type.searchable && type.placeholderText.lowercase().contains(needle)) {
                    matches.add(id)
                }
            }
            // Menu ids above 32767 become negative shorts with the same bits: 32773 is stored as
            // -32763.
            val ids = ShortArray(matches.size) { matches[it].toShort() }
            CS2QueryResults.publish(ids, ids.size)
        }
    }
}
