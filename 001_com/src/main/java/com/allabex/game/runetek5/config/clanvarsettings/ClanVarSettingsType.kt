/*
 * Holds a clan settings variable definition, decoded from a zero-terminated stream of
 * unsigned-byte opcodes. It is built like ClanVarType, but here the base var and bit range come
 * from opcode 2 rather than 3.
 */
package com.allabex.game.runetek5.config.clanvarsettings

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils

class ClanVarSettingsType {
    @JvmField
    var typeChar: Char = '\u0000'

    @JvmField
    var baseVar: Int = 0

    @JvmField
    var startBit: Int = 0

    @JvmField
    var endBit: Int = 0

    fun decode(buffer: Packet) {
        while (true) {
            val opcode: Int = buffer.readUByte()
            if (opcode == 0) {
                break
            }
            decode(buffer,opcode)
        }
    }

    fun decode(buffer: Packet, opcode: Int) {
        when (opcode) {
            1 -> typeChar = Utils.cp1252ToChar(buffer.readByte())
            // The payload is one unsigned short followed by two unsigned bytes.
            2 -> {
                baseVar = buffer.readUShort()
                startBit = buffer.readUByte()
                endBit = buffer.readUByte()
            }
            else -> {}
        }
    }
}
