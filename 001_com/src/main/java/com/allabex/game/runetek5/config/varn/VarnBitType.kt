/*
 * Decodes one varnbit definition from an opcode stream that ends at opcode 0. Opcode 1 reads the
 * varn id as an unsigned short, then the start and end bits as unsigned bytes from 0 to 255.
 */
package com.allabex.game.runetek5.config.varn

import com.allabex.game.runetek5.buffer.Packet

import kotlin.jvm.JvmField

class VarnBitType {
    @JvmField
    var varnId = 0

    @JvmField
    var startBit = 0

    @JvmField
    var endBit = 0

    fun decode(buffer: Packet) {
        while (true) {
            val opcode = buffer.readUByte()
            if (opcode == 0) {
                break
            }
            decode(buffer, opcode)
        }
    }

    fun decode(buffer: Packet, opcode: Int) {
        if (opcode == 1) {
            varnId = buffer.readUShort()
            startBit = buffer.readUByte()
            endBit = buffer.readUByte()
        }
    }
}
