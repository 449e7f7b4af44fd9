/*
 * Decodes one varc definition from an opcode stream that ends at opcode 0. Opcode 1 reads one byte
 * and maps it through a cp1252 conversion into typeChar, and opcode 2 sets persistenceType to 0.
 */
package com.allabex.game.runetek5.config.varc

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField

class VarcType {
    @JvmField
    var persistenceType = 1

    @JvmField
    var typeChar = Char(0)

    fun decode(buffer: Packet) {
        while (true) {
            val opcode = buffer.readUByte()
            if (opcode == 0) {
                break
            }
            decode(buffer, opcode)
        }
    }

    fun decode(stream: Packet, opcode: Int) {
        when (opcode) {
            1 -> {
                val char = stream.readByte()
                typeChar = Utils.cp1252ToChar(char)
            }
            // No operand follows opcode 2.
            2 -> persistenceType = 0
        }
    }
}
