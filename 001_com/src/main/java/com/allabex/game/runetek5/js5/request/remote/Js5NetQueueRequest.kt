/*
 * Tracks a remote js5 download filling a Packet, counting only buffer length minus padding bytes
 * toward completion.
 */
package com.allabex.game.runetek5.js5.request.remote

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.js5.request.Js5WorkerRequestMessage
import kotlin.jvm.JvmField

/**
 * A [Js5NetQueueRequest] is a remote request to the js5 connection.
 */
class Js5NetQueueRequest : Js5WorkerRequestMessage() {

    @JvmField
    var padding: Byte = 0

    @JvmField
    var blockBytesRead: Int = 0

    @JvmField
    var stream: Packet? = null

    override fun getPayload(): ByteArray {
        if (waiting || stream!!.currentPosition < (stream!!.buffer.size - padding)) {
            throw RuntimeException()
        }
        return stream!!.buffer
    }

    /**
     * For a 1000-byte buffer with padding 10 at position 495: 495*100/990 = 50.
     */
    override val completion: Int
        get() = if (stream == null) 0 else stream!!.currentPosition * 100 / (stream!!.buffer.size - padding)


}
