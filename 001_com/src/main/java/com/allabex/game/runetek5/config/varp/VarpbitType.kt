/*
 * Decodes a bit-range config record from opcodes ending at 0; opcode 1 reads an unsigned-short
 * configIndex, then unsigned-byte startBit and endBit.
 */
package com.allabex.game.runetek5.config.varp

import com.allabex.game.runetek5.buffer.Packet

class VarpbitType {

    @JvmField
    var configIndex: Int = 0
    @JvmField
    var startBit: Int = 0
    @JvmField
    var endBit: Int = 0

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
     * Other opcodes read nothing and are ignored.
     */
    fun decode(buffer: Packet, opcode: Int) {
        if (opcode == 1) {
            this.configIndex = buffer.readUShort()
            this.startBit = buffer.readUByte()
            this.endBit = buffer.readUByte()
        }
    }


}
