package com.allabex.game.runetek5.config.enumtype

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils

import java.io.Serializable

import kotlin.jvm.JvmField

/**
 * A map from int keys to int or string outputs, with a default output for keys it lacks.
 * [keyType] and [valueType] are the script type characters ('s' for strings).
 *
 * Opcodes: 1 key type and 2 value type (one cp1252 byte each), 3 the default string, 4 the
 * default int, 5 string outputs and 6 int outputs (unsigned short count, then int key and output
 * pairs).
 */
class EnumType {
    @JvmField
    var keyType: Char = 0.toChar()

    @JvmField
    var valueType: Char = 0.toChar()

    /**
     * The four-letter text "null" is the default, not a null reference.
     */
    @JvmField
    var defaultString: String = "null"

    @JvmField
    var defaultInt: Int = 0

    var outputs: HashMap<Int, Serializable>? = null
        private set

    private var reverse: HashMap<Serializable, IntArray>? = null

    /**
     * The number of keys with an output.
     */
    val size: Int
        get() = outputs?.size ?: 0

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
            1 -> keyType = Utils.cp1252ToChar(packet.readByte())
            2 -> valueType = Utils.cp1252ToChar(packet.readByte())
            3 -> defaultString = packet.readString()
            4 -> defaultInt = packet.readInt()
            5, 6 -> {
                val count = packet.readUShort()
                // Sized at twice the count so the map never rehashes while filled: 100 entries
                // give 201, rounded up to 256 buckets with room for 192.
                val map = HashMap<Int, Serializable>(count * 2 + 1)
                for (i in 0 until count) {
                    val key = packet.readInt()
                    // A duplicate key keeps its last output.
                    map[key] = if (opcode == 5) packet.readString() else packet.readInt()
                }
                // Opcodes 5 and 6 each replace the whole map, so the later one in the stream wins.
                outputs = map
                // Dropped so the next reverse lookup is rebuilt from the new outputs instead of
                // the old ones.
                reverse = null
            }
        }
    }

    /**
     * A key whose output is a string gives defaultInt here, not an exception.
     */
    fun getIntValue(key: Int): Int = outputs?.get(key) as? Int ?: defaultInt

    fun getStringValue(key: Int): String = outputs?.get(key) as? String ?: defaultString

    /**
     * The output for [key] as text, whatever the output type.
     */
    fun getString(key: Int): String {
        // For a missing key, valueType picks which default is shown: 's' gives defaultString,
        // anything else defaultInt as text.
        val output = outputs?.get(key) ?: return if (valueType == 's') defaultString else defaultInt.toString()
        return output.toString()
    }

    /**
     * Whether some key has [output] as its output.
     */
    fun containsKey(output: Serializable): Boolean = getValueReferences(output) != null

    /**
     * The keys whose output is [output], in ascending order, or null when there are none.
     */
    fun getValueReferences(output: Serializable): IntArray? {
        val map = outputs ?: return null
        // Built on first use and kept until new outputs are decoded.
        if (reverse == null) {
            val grouped = HashMap<Serializable, MutableList<Int>>()
            for ((key, value) in map) {
                // Outputs are matched by equals, so the int 5 and the string "5" are different
                // outputs.
                grouped.getOrPut(value) { ArrayList() }.add(key)
            }
            reverse = HashMap<Serializable, IntArray>().also { table ->
                for ((value, keys) in grouped) {
                    table[value] = keys.sorted().toIntArray()
                }
            }
        }
        return reverse!![output]
    }
}
