package com.obnoria.launch

import com.allabex.game.runetek5.buffer.Packet

/**
 * Eight-byte trailer carrying the client build: a magic word followed by the build number.
 */
object ClientBuildTrailer {
    const val SIZE = 8
    const val MAGIC = 0x4E533939 // "NS99"

    @JvmStatic
    fun write(buffer: Packet, build: Int = ClientProfile.current.clientBuild) {
        // Magic first, then build, both as ints, so readers can check the magic before trusting
        // the build and the trailer totals SIZE bytes.
        buffer.writeInt(MAGIC)
        buffer.writeInt(build)
    }
}
