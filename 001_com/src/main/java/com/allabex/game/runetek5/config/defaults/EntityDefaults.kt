package com.allabex.game.runetek5.config.defaults

import com.allabex.game.runetek5.buffer.Packet

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The entity defaults file, and the login and lobby interfaces the loader looks up by name.
 *
 * Opcode 1 reads the mesh used to profile the toolkit (big smart).
 */
object EntityDefaults {
    @JvmField
    var profilingMesh: Int = -1

    @JvmField
    var loginInterfaceId: Int = -1

    @JvmField
    var lobbyWindow: Int = -1

    @JvmStatic
    fun decode(data: ByteArray?) {
        if (data == null) {
            return
        }
        val packet = Packet(data)
        while (true) {
            val opcode = packet.readUByte()
            if (opcode == 0) {
                return
            }
            if (opcode == 1) {
                profilingMesh = packet.readBigSmart()
            }
        }
    }
}
