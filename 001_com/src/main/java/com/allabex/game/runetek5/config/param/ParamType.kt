/*
 * Holds one param definition: decode(Packet) reads unsigned-byte opcodes until a 0 terminator and
 * hands each to decode(buffer, opcode), which sets the type character, default int or default
 * string, or clears autoDisable.
 */
package com.allabex.game.runetek5.config.param

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils
import kotlin.jvm.JvmField

class ParamType {

    @JvmField
    var defaultInt: Int = 0
    @JvmField
    var autoDisable: Boolean = true
    @JvmField
    var defaultString: String? = null
    @JvmField
    var typeChar: Char = 0.toChar()

    fun decode(buffer: Packet) {

        while (true) {
            val opcode = buffer.readUByte()
            if (opcode == 0) return
            decode(buffer, opcode)
        }
    }

    fun decode(buffer: Packet, opcode: Int) {
        when(opcode) {
            1 -> typeChar = Utils.cp1252ToChar(buffer.readByte())
            2 -> defaultInt = buffer.readInt()
            4 -> autoDisable = false
            5 -> defaultString = buffer.readString()
        }



    }

    /**
     * True only when opcode 1 set the type character to 's'; without opcode 1 it stays character 0
     * and this is false.
     */
    val isString: Boolean
        get() = typeChar == 's'

}
