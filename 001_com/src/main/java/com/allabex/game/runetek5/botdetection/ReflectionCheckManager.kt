package com.allabex.game.runetek5.botdetection

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.network.BufferedConnectionContext

/**
 * The server's reflection checks (bot detection). Each request is kept, as the bytes the server
 * sent, until the game state is reset. No client packet in the protocol answers one, so none is
 * answered.
 */
object ReflectionCheckManager {
    @JvmField
    val pendingChecks: ArrayDeque<ByteArray> = ArrayDeque()

    /** Keeps the request in [buffer] (the current packet's payload) and reads past it. */
    @JvmStatic
    fun requestReflectionCheck(buffer: Packet) {
        val start = buffer.currentPosition
        // The request runs to the end of the current packet, so all of what is left is kept.
        val end = start + BufferedConnectionContext.currentPacketSize
        pendingChecks.addLast(buffer.buffer.copyOfRange(start, end))
        // Moved to the packet's end, so the packet reads as fully consumed.
        buffer.currentPosition = end
    }

    /** Drops the requests kept so far (a game state reset). */
    @JvmStatic
    fun setupPendingChecks() {
        // The list grows with every request until this is called.
        pendingChecks.clear()
    }
}
