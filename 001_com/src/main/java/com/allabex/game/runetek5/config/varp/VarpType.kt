/*
 * Decodes one config record from a Packet as unsigned-byte opcodes, each followed by its data,
 * until opcode 0; opcode 1 sets typeChar and opcode 5 sets clientCode.
 */
package com.allabex.game.runetek5.config.varp

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils

class VarpType {

    @JvmField
    var typeChar: Char = '\u0000'
    @JvmField
    var clientCode: Int = 0

    fun decode(buffer: Packet) {
        while (true) {
            val opcode = buffer.readUByte()
            if (opcode == 0) {
                break
            } else {
                this.decode(buffer, opcode)
            }
        }
    }

    /**
     * Any other opcode reads nothing, so its data bytes would be read as the next opcodes.
     */
    fun decode(buffer: Packet, opcode: Int) {
        when (opcode) {
            1 -> this.typeChar = Utils.cp1252ToChar(buffer.readByte())

            5 -> this.clientCode = buffer.readUShort()
        }
    }
}
