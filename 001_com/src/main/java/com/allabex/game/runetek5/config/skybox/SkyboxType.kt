/*
 * Holds one skybox definition and fills it from an opcode stream: decode(Packet) reads an unsigned
 * byte opcode, stops at 0, and passes every other opcode to decode(Packet, Int), which reads that
 * opcode's payload into one field. The init block sets defaults of -1 and SINGLE_COLOR, so an
 * opcode that never appears leaves its field at the default.
 */
package com.allabex.game.runetek5.config.skybox

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.Identifiable

import kotlin.jvm.JvmField

class SkyboxType {
    @JvmField
    var materialId: Int
    @JvmField
    var sunDefinitionIds: IntArray? = null
    @JvmField
    var defaultSunIndex: Int
    @JvmField
    var backgroundMode: BackgroundMode
    @JvmField
    var archiveId: Int

    init {
        materialId = -1
        defaultSunIndex = -1
        backgroundMode = BackgroundMode.SINGLE_COLOR
        archiveId = -1
    }

    fun decode(buffer: Packet) {
        while (true) {
            val opcode: Int = buffer.readUByte()
            if (opcode == 0) break
            this.decode(buffer, opcode)
        }
    }

    /**
     * Opcodes outside 1 to 5 match no branch and read nothing from the buffer.
     */
    fun decode(buffer: Packet, opcode: Int) {
        when (opcode) {
            1 -> {
                materialId = buffer.readUShort()
            }
            2 -> {
                // Opcode 2 reads a byte count and then that many unsigned shorts, so a count of 0
                // gives an empty array rather than null.
                sunDefinitionIds = IntArray(buffer.readUByte())
                for (index in sunDefinitionIds!!.indices) {
                    sunDefinitionIds!![index] = buffer.readUShort()
                }
            }
            3 -> {
                defaultSunIndex = buffer.readUByte()
            }
            4 -> {
                backgroundMode = Identifiable.identify(BackgroundMode.values(), buffer.readUByte()) as BackgroundMode
            }
            5 -> {
                archiveId = buffer.readBigSmart()
            }
        }
    }
}
