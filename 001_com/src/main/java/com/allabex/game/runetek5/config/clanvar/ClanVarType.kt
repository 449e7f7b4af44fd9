/*
 * Holds a clan variable definition decoded from an opcode stream. decodeType reads unsigned-byte
 * opcodes until a zero terminator and hands each one to decodeOpcode. Opcode 1 sets the type
 * character, and opcode 3 sets the base var and its start and end bits.
 */
package com.allabex.game.runetek5.config.clanvar

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils

class ClanVarType {
    @JvmField
    var typeChar = '\u0000'

    @JvmField
    var baseVar = 0

    @JvmField
    var startBit = 0

    @JvmField
    var endBit = 0
    fun decodeOpcode(buffer: Packet, opcode: Int) {
        // Unknown opcodes read no payload, so any bytes that follow them are read as the next
        // opcodes.
        when (opcode) {
            1 -> typeChar = Utils.cp1252ToChar(buffer.readByte())
            3 -> {
                baseVar = buffer.readUShort()
                startBit = buffer.readUByte()
                endBit = buffer.readUByte()
            }
            else -> { }
        }
    }

    /**
     * Decodes the Clan Var Type.
     *
     * @param buffer the source Packet
     */
    fun decodeType(buffer: Packet) {
        while (true) {
            val opcode: Int = buffer.readUByte()
            if (opcode == 0) {
                break
            }
            decodeOpcode(buffer, opcode)
        }
    }
}
