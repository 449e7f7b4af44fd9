/*
 * Decodes one varn definition from an opcode stream that ends at opcode 0. Only opcode 1 has an
 * effect: it reads one byte into typeChar through a cp1252 conversion.
 */
package com.allabex.game.runetek5.config.varn

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField

class VarnType {
    @JvmField
    var typeChar = 0.toChar()

    fun decode(buffer: Packet, opcode: Int) {
        if (opcode == 1) {
            typeChar = Utils.cp1252ToChar(buffer.readByte())
        }
    }

    fun decode(buffer: Packet) {
        while (true) {
            val opcde = buffer.readUByte()
            if (opcde == 0) {
                break
            }
            decode(buffer, opcde)
        }
    }
}
