/*
 * Keeps a queue of file requests for one remote Connection, sends each request as an opcode byte
 * and a 40-bit reference, and rebuilds the responses into per-request Packet buffers. init
 * installs a connection, sends the session and login frames and moves already-sent requests back
 * into the send queues. pulse must then be called repeatedly to flush the queues, move sent
 * requests into the waiting lists and read incoming bytes. Responses arrive in 512-byte blocks,
 * and lastRemoteRequest plus each request's blockBytesRead record where the reader stands. init,
 * disconnect, rejectPayload and pulse are synchronized.
 */
package com.allabex.game.runetek5.js5.request.remote

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.js5.request.Js5NetQueue
import com.allabex.game.runetek5.network.Connection
import com.allabex.game.runetek5.utils.Utils
import java.io.IOException
import kotlin.jvm.JvmField

public class RemoteFileRequester : Js5NetQueue() {
    /**
     * Empties both waiting lists by unlinking each request in both ways before fetching the next
     * one, then forgets the response being received; only disconnect calls it.
     */
    private fun dropWaitingRequests() {
        while (true) {
            val request: Js5NetQueueRequest = waitingPriorityRequests.getNext() as Js5NetQueueRequest? ?: break
            request.unlinkSub()
            request.unlink()
        }
        while (true) {
            val request: Js5NetQueueRequest = waitingRegularRequests.getNext() as Js5NetQueueRequest? ?: break
            request.unlinkSub()
            request.unlink()
        }
        lastRemoteRequest = null
    }

    /**
     * Replaces any current connection and ignores errors from closing the old one. The session and
     * login frames go out first, and the incoming buffer is cleared so no partial header from the
     * old link is parsed. A failed send leaves updateServerConnection null, and the later steps
     * check for that.
     */
    @Synchronized()
    public override fun init(connection: Connection, loggedIn: Boolean) {
        if (updateServerConnection != null) {
            try {
                updateServerConnection!!.close()
            } catch (e: Exception) {
            }
            updateServerConnection = null
        }
        updateServerConnection = connection
        initializeSession()
        sendLoginState(loggedIn)
        incoming.currentPosition = 0
        lastRemoteRequest = null
        // Requests that were already sent on the old connection are queued to be sent again
        while (true) {
            val request: Js5NetQueueRequest = waitingPriorityRequests.getFirst() as Js5NetQueueRequest? ?: break
            priorityRequests.insert(request)
        }
        while (true) {
            val request: Js5NetQueueRequest = waitingRegularRequests.getFirst() as Js5NetQueueRequest? ?: break
            regularRequests.insert(request)
        }
        // With a nonzero encryption value, opcode 4 is sent with the value and a zero int; pulse
        // then XORs every received byte with the same value.
        if (encryption.toInt() != 0 && updateServerConnection != null) {
            try {
                outgoing.currentPosition = 0
                outgoing.writeByte(4)
                outgoing.writeByte(encryption.toInt())
                outgoing.writeInt(0)
                updateServerConnection!!.write(outgoing.buffer, outgoing.buffer.size)
            } catch (ioexception: IOException) {
                try {
                    updateServerConnection!!.close()
                } catch (e: Exception) {
                }
                updateServerConnection = null
                failedRequests++
                connectionStatus = -2
            }
        }
        // Resetting cycleTime here keeps the first pulse from counting the time before this
        // connection as idle time.
        lastConnectionInteraction = 0
        cycleTime = Utils.time()
    }

    /**
     * Sends opcode 2 when logged in and 3 otherwise, followed by a zero 40-bit value. On
     * IOException the connection is closed and dropped, failedRequests grows by one and
     * connectionStatus becomes -2.
     */
    public override fun sendLoginState(loggedIn: Boolean) {
        if (updateServerConnection != null) {
            try {
                outgoing.currentPosition = 0
                outgoing.writeByte(if (loggedIn) 2 else 3)
                outgoing.write40BitLong(0L)
                updateServerConnection!!.write(outgoing.buffer, outgoing.buffer.size)
            } catch (ioexception: IOException) {
                try {
                    updateServerConnection!!.close()
                } catch (e: Exception) {
                }
                updateServerConnection = null
                failedRequests++
                connectionStatus = -2
            }
        }
    }

    /**
     * Sends opcode 7 with a zero 40-bit value and handles failure the same way as sendLoginState.
     */
    public override fun requestTermination() {
        if (updateServerConnection != null) {
            try {
                outgoing.currentPosition = 0
                outgoing.writeByte(7)
                outgoing.write40BitLong(0L)
                updateServerConnection!!.write(outgoing.buffer, outgoing.buffer.size)
            } catch (ioexception: IOException) {
                try {
                    updateServerConnection!!.close()
                } catch (e: Exception) {
                }
                updateServerConnection = null
                failedRequests++
                connectionStatus = -2
            }
        }
    }

    /**
     * Closes the connection but does not clear the field or touch the queues; unlike disconnect,
     * an exception from close reaches the caller.
     */
    public override fun closeStream() {
        if (updateServerConnection != null) {
            updateServerConnection!!.close()
        }
    }

    /**
     * Calls drop on the connection if there is one and leaves the field and the queues unchanged.
     */
    public override fun dropConnection() {
        if (updateServerConnection != null) {
            updateServerConnection!!.drop()
        }
    }

    /**
     * Full reset: closes the connection and ignores errors, discards both waiting lists, resets
     * both send queues, and sets failedRequests and connectionStatus back to 0.
     */
    @Synchronized()
    public override fun disconnect() {
        try {
            if (updateServerConnection != null) {
                updateServerConnection!!.close()
            }
        } catch (e: Exception) {
        }
        updateServerConnection = null
        dropWaitingRequests()
        priorityRequests.reset()
        regularRequests.reset()
        failedRequests = 0
        connectionStatus = 0
        incoming.currentPosition = 0
    }

    /**
     * Closes and drops the connection but keeps the queued and waiting requests, so a later init
     * can move them back. failedRequests grows and connectionStatus becomes -1, which differs from
     * the -2 set after I/O errors.
     */
    @Synchronized()
    public override fun rejectPayload() {
        try {
            if (updateServerConnection != null) {
                updateServerConnection!!.close()
            }
        } catch (e: Exception) {
        }
        updateServerConnection = null
        failedRequests++
        connectionStatus = -1
    }

    /**
     * Writes opcode 6, a 3-byte value of 3 and a zero short; init calls it before sendLoginState,
     * and failures are handled as in sendLoginState.
     */
    public fun initializeSession() {
        if (updateServerConnection != null) {
            try {
                outgoing.currentPosition = 0
                outgoing.writeByte(6)
                outgoing.writeMedium(3)
                outgoing.writeShort(0)
                updateServerConnection!!.write(outgoing.buffer, outgoing.buffer.size)
            } catch (ioexception: IOException) {
                try {
                    updateServerConnection!!.close()
                } catch (e: Exception) {
                }
                updateServerConnection = null
                failedRequests++
                connectionStatus = -2
            }
        }
    }

    /**
     * Returns true while the connection is up; without one, it returns true only when both request
     * counts are zero. Each gap between pulses counts as at most 200 ms toward idle time, and only
     * incoming data resets it. So the connection closes only after more than 150 pulses with no
     * data, however long the pauses are.
     */
    @Synchronized()
    public override fun pulse(): Boolean {
        if (updateServerConnection != null) {
            val currentTime: Long = Utils.time()
            var timeDelta: Int = (currentTime - cycleTime).toInt()
            cycleTime = currentTime
            if (timeDelta > 200) {
                timeDelta = 200
            }
            lastConnectionInteraction += timeDelta
            if (lastConnectionInteraction > 30000) {
                try {
                    updateServerConnection!!.close()
                } catch (e: Exception) {
                }
                updateServerConnection = null
            }
        }
        if (updateServerConnection == null) {
            return priorityRequestCount() == 0 && regularRequestCount() == 0
        }
        try {
            // Each queued priority request is sent with opcode 1 and its reference, then inserted
            // into the waiting list so its response can be matched later.
            var priorityRequest: Js5NetQueueRequest? = priorityRequests.getNext() as Js5NetQueueRequest?
            while (priorityRequest != null) {
                outgoing.currentPosition = 0
                outgoing.writeByte(1)
                outgoing.write40BitLong(priorityRequest.indexReference)
                updateServerConnection!!.write(outgoing.buffer, outgoing.buffer.size)
                waitingPriorityRequests.insert(priorityRequest)
                priorityRequest = priorityRequests.getDirectNext() as Js5NetQueueRequest?
            }
            // Regular requests take the same path with opcode 0 and are always sent after the
            // priority ones.
            var regularRequest: Js5NetQueueRequest? = regularRequests.getNext() as Js5NetQueueRequest?
            while (regularRequest != null) {
                outgoing.currentPosition = 0
                outgoing.writeByte(0)
                outgoing.write40BitLong(regularRequest.indexReference)
                updateServerConnection!!.write(outgoing.buffer, outgoing.buffer.size)
                waitingRegularRequests.insert(regularRequest)
                regularRequest = regularRequests.getDirectNext() as Js5NetQueueRequest?
            }
            // At most 100 read steps run per pulse. A negative available count is treated as a
            // broken stream, and zero ends the loop early.
            for (loop in 0 until 100) {
                val capacity: Int = updateServerConnection!!.getInstreamCapacityLeft()
                if (capacity < 0) {
                    throw IOException()
                }
                if (capacity == 0) {
                    break
                }
                lastConnectionInteraction = 0
                // A new response starts with a 10 byte header, every further 512 byte block with a 1 byte marker
                var expectedHeaderSize = 0
                // With no response in progress, a 10-byte header is expected; with one in progress
                // and blockBytesRead at 0, a 1-byte block marker is expected; otherwise body bytes
                // follow.
                if (lastRemoteRequest == null) {
                    expectedHeaderSize = 10
                } else if (lastRemoteRequest!!.blockBytesRead == 0) {
                    expectedHeaderSize = 1
                }
                if (expectedHeaderSize > 0) {
                    // Headers may span several pulses: if 4 of 10 header bytes arrived earlier, at
                    // most 6 more are read now, or fewer if capacity is smaller.
                    var readByteCount: Int = expectedHeaderSize - incoming.currentPosition
                    if (readByteCount > capacity) {
                        readByteCount = capacity
                    }
                    updateServerConnection!!.read(incoming.buffer, incoming.currentPosition, readByteCount)
                    // Only the bytes just read are XORed in place, so bytes decoded on an earlier
                    // step are not decoded twice.
                    if (encryption.toInt() != 0) {
                        for (dataIndex in 0 until readByteCount) {
                            incoming.buffer[dataIndex + incoming.currentPosition] =
                                (incoming.buffer[dataIndex + incoming.currentPosition].toInt() xor encryption.toInt()).toByte()
                        }
                    }
                    incoming.currentPosition = incoming.currentPosition + readByteCount
                    if (incoming.currentPosition >= expectedHeaderSize) {
                        val current: Js5NetQueueRequest? = lastRemoteRequest
                        if (current == null) {
                            incoming.currentPosition = 0
                            // The 10 header bytes are read as an unsigned index byte, an int
                            // archive id, an unsigned settings byte and an int payload size.
                            val cacheIndex: Int = incoming.readUByte()
                            val archiveId: Int = incoming.readInt()
                            val bitpacketSettings: Int = incoming.readUByte()
                            val payloadSize: Int = incoming.readInt()
                            // The low 7 bits hold the compression value; the top bit selects the
                            // waiting regular list, otherwise the priority list is searched.
                            val compressed: Int = bitpacketSettings and 0x7f
                            val isRegularRequest: Boolean = (bitpacketSettings and 0x80) != 0
                            // Index 2 with archive 5 gives (2 shl 32) + 5 = 8589934597, which is
                            // compared with each waiting request's indexReference.
                            val reference: Long = archiveId.toLong() + (cacheIndex.toLong() shl 32)
                            var request: Js5NetQueueRequest?
                            if (isRegularRequest) {
                                request = waitingRegularRequests.getNext() as Js5NetQueueRequest?
                                while (request != null && request.indexReference != reference) {
                                    request = waitingRegularRequests.getDirectNext() as Js5NetQueueRequest?
                                }
                            } else {
                                request = waitingPriorityRequests.getNext() as Js5NetQueueRequest?
                                while (request != null && request.indexReference != reference) {
                                    request = waitingPriorityRequests.getDirectNext() as Js5NetQueueRequest?
                                }
                            }
                            // A response that matches no waiting request is treated as a broken
                            // stream.
                            if (request == null) {
                                throw IOException()
                            }
                            // The stream starts with the compression byte and the payload size (5
                            // bytes), and 4 more bytes are reserved when compressed. For payload
                            // 1000 with compression 1, requestSize is 1009, and 1004 of those
                            // bytes come from body reads.
                            val headerSize: Int = if (compressed == 0) 5 else 9
                            // Rejects negative sizes and any total that would overflow Int once
                            // the padding and header are added.
                            if (payloadSize < 0 || request.padding < 0 ||
                                payloadSize > Int.MAX_VALUE - headerSize - request.padding
                            ) {
                                throw IOException()
                            }
                            lastRemoteRequest = request
                            request.stream = Packet(request.padding + headerSize + payloadSize)
                            request.stream!!.writeByte(compressed)
                            request.stream!!.writeInt(payloadSize)
                            // The 10 header bytes count toward the first 512-byte block, so that
                            // block carries 502 body bytes.
                            request.blockBytesRead = 10
                            incoming.currentPosition = 0
                        } else {
                            // A marker is valid only at a block boundary, where blockBytesRead was
                            // set to 0.
                            if (current.blockBytesRead != 0) {
                                throw IOException()
                            }
                            // A marker byte of -1 starts the next block and counts as 1 byte,
                            // which leaves 511 bytes for data.
                            if (incoming.buffer[0].toInt() == -1) {
                                current.blockBytesRead = 1
                                incoming.currentPosition = 0
                            } else {
                                lastRemoteRequest = null
                            }
                        }
                    }
                } else {
                    val request: Js5NetQueueRequest = lastRemoteRequest!!
                    val stream: Packet = request.stream!!
                    // The padding after requestSize is never filled from the stream.
                    val requestSize: Int = stream.buffer.size - request.padding
                    // A read stops at the block end, the response end or the available bytes,
                    // whichever comes first; with blockBytesRead 10 and 1004 bytes left, at most
                    // 502 are read.
                    var readByteCount: Int = 512 - request.blockBytesRead
                    if (readByteCount > requestSize - stream.currentPosition) {
                        readByteCount = requestSize - stream.currentPosition
                    }
                    if (readByteCount > capacity) {
                        readByteCount = capacity
                    }
                    updateServerConnection!!.read(stream.buffer, stream.currentPosition, readByteCount)
                    if (encryption.toInt() != 0) {
                        for (dataIndex in 0 until readByteCount) {
                            stream.buffer[dataIndex + stream.currentPosition] =
                                (stream.buffer[dataIndex + stream.currentPosition].toInt() xor encryption.toInt()).toByte()
                        }
                    }
                    stream.currentPosition = stream.currentPosition + readByteCount
                    request.blockBytesRead += readByteCount
                    // When the whole response is in, the request is unlinked with unlinkSub,
                    // marked as not waiting, and the reader goes back to expecting a header. If
                    // only the block is full, resetting blockBytesRead to 0 makes the next step
                    // expect a marker.
                    if (stream.currentPosition == requestSize) {
                        request.unlinkSub()
                        request.waiting = false
                        lastRemoteRequest = null
                    } else if (request.blockBytesRead == 512) {
                        request.blockBytesRead = 0
                    }
                }
            }
            return true
        } catch (ioexception: IOException) {
            try {
                updateServerConnection!!.close()
            } catch (e: Exception) {
            }
            updateServerConnection = null
            failedRequests++
            connectionStatus = -2
            return priorityRequestCount() == 0 && regularRequestCount() == 0
        }
    }

    /**
     * Null whenever no connection is open; pulse and every sender check it first, and each failure
     * path sets it back to null.
     */
    @JvmField
    public var updateServerConnection: Connection? = null
}
