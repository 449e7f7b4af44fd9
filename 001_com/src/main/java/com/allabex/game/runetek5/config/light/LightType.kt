package com.allabex.game.runetek5.config.light

import com.allabex.game.runetek5.buffer.Packet

import kotlin.jvm.JvmField

/**
 * How a flickering light varies: its effect, the length of one cycle, the phase ticker and how
 * much it spreads.
 *
 * Opcodes: 1 effect (unsigned byte), 2 duration and 3 ticker (unsigned shorts), 4 surrounding
 * (unsigned byte).
 */
class LightType {
    @JvmField
    var effect: Int = 0

    @JvmField
    var duration: Int = 2048

    @JvmField
    var ticker: Int = 0

    @JvmField
    var surrounding: Int = 0

    /**
     * Reads opcode and value pairs until opcode 0. Fields the data leaves out keep their defaults,
     * so a light with no opcodes has a duration of 2048.
     */
    fun decode(packet: Packet) {
        while (true) {
            val opcode = packet.readUByte()
            if (opcode == 0) {
                return
            }
            when (opcode) {
                1 -> effect = packet.readUByte()
                2 -> duration = packet.readUShort()
                3 -> ticker = packet.readUShort()
                4 -> surrounding = packet.readUByte()
            }
        }
    }
}
