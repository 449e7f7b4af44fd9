/*
 * Holds one sun definition and fills it from an opcode stream. decode(buffer) reads an unsigned
 * byte opcode, stops at 0, and hands every other opcode to decode(stream, opcode), which reads
 * that opcode's operands into fields. Opcodes outside 1 to 7 read nothing, and fields not named by
 * any opcode keep their initial values.
 */
package com.allabex.game.runetek5.config.sun

import com.allabex.game.runetek5.buffer.Packet

import kotlin.jvm.JvmField

class SunType {
    @JvmField
    var positionOffsetStep = 8

    @JvmField
    var invertPosition = false

    @JvmField
    var positionX = 0

    @JvmField
    var positionY = 0

    @JvmField
    var positionZ = 0

    @JvmField
    var actionType = 0

    @JvmField
    var materialId = 0

    @JvmField
    var displayColor = 0x00FFFFFF

    @JvmField
    var rotationX = 0

    @JvmField
    var rotationY = 0

    @JvmField
    var rotationZ = 0

    fun decode(stream: Packet, opcode: Int) {
        when (opcode) {
            1 -> positionOffsetStep = stream.readUShort()
            // Opcode 2 carries no operand; its presence alone sets the flag.
            2 -> invertPosition = true
            3 -> {
                // These are signed shorts, so each coordinate spans -32768 to 32767.
                positionX = stream.readShort()
                positionY = stream.readShort()
                positionZ = stream.readShort()
            }
            4 -> actionType = stream.readUByte()
            5 -> materialId = stream.readBigSmart()
            6 -> displayColor = stream.readUMedium()
            7 -> {
                rotationX = stream.readShort()
                rotationY = stream.readShort()
                rotationZ = stream.readShort()
            }
        }
    }

    fun decode(buffer: Packet) {
        while (true) {
            val opcode = buffer.readUByte()
            if (opcode == 0) {
                break
            }
            decode(buffer, opcode)
        }
    }
}
