package com.allabex.game.runetek5.network

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.network.packet.ServerProt
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.tools.Isaac
import java.io.IOException

/**
 * One server connection with its outgoing packet queue, its receive buffer, the ISAAC ciphers and
 * the state of the frame being read. The companion acts on the client's current context
 * ([Client.connectionContext]).
 */
class BufferedConnectionContext {

    @JvmField
    var connection: Connection? = null

    @JvmField
    var host: String? = null

    @JvmField
    val receivedBuffer: Packet.Bit = Packet.Bit(RECEIVE_BUFFER_SIZE)

    /** Outgoing cipher. */
    @JvmField
    var isaac: Isaac? = null

    /** Incoming cipher. */
    @JvmField
    var instreamEncryption: Isaac? = null

    @JvmField
    var currentPacket: ServerProt? = null

    @JvmField
    var lastPacket: ServerProt? = null

    @JvmField
    var secondLastPacket: ServerProt? = null

    @JvmField
    var thirdLastPacket: ServerProt? = null

    @JvmField
    var currentPacketSize: Int = 0

    /** True while the first opcode byte of the next frame is still to be read. */
    @JvmField
    var readPadding: Boolean = true

    /** Bytes read from the connection. */
    @JvmField
    var read: Int = 0

    @JvmField
    var idleReadPulses: Int = 0

    @JvmField
    var lastFlush: Int = 0

    @JvmField
    var dropped: Boolean = false

    private val queue: ArrayDeque<TcpPacket> = ArrayDeque()

    private val writeBuffer: Packet = Packet(WRITE_BUFFER_SIZE)

    fun getConnection(): Connection? = connection

    /** Takes a new connection to [host], dropping any packets or frame state of the old one. */
    fun init(connection: Connection?, host: String?) {
        // The old socket is closed before the new one is stored, so replacing a connection never
        // leaves the previous one open.
        closeConnection()
        this.connection = connection
        this.host = host
        // Packets queued for the old connection are handed back here instead of going out on the
        // new one.
        clearAllQueuedPackets()
        resetFrame()
        dropped = false
    }

    fun queuePacket(packet: TcpPacket) {
        queue.addLast(packet)
    }

    fun clearAllQueuedPackets() {
        while (queue.isNotEmpty()) {
            // Each dropped packet is pushed, just as flush pushes one it has sent.
            queue.removeFirst().push()
        }
    }

    /**
     * Writes every queued packet to the connection, in queue order (the order their opcodes went
     * through the cipher); the senders have already filled in the lengths of variable-size
     * packets. Without a connection the queue is kept. Only a flush that sends something restarts
     * [lastFlush], which [sendKeepAlive] counts up.
     */
    @Throws(IOException::class)
    fun flush() {
        // With no connection this returns before touching the queue or lastFlush.
        val connection = this.connection ?: return
        if (queue.isNotEmpty()) lastFlush = 0
        writeBuffer.currentPosition = 0
        while (queue.isNotEmpty()) {
            val packet = queue.first()
            val length = packet.buffer.currentPosition
            // A packet that does not fit behind what is already gathered waits for an empty buffer
            // and is then tried again.
            if (writeBuffer.currentPosition + length > writeBuffer.buffer.size) {
                // A packet longer than the whole write buffer (5000 bytes) never fits, so the loop
                // stops and leaves it and every packet behind it queued.
                if (writeBuffer.currentPosition == 0) {
                    break
                }
                connection.write(writeBuffer.currentPosition, writeBuffer.buffer)
                writeBuffer.currentPosition = 0
                continue
            }
            // A packet leaves the queue only once it is copied; if a write throws, the packets not
            // yet copied stay queued.
            queue.removeFirst()
            System.arraycopy(packet.buffer.buffer, 0, writeBuffer.buffer, writeBuffer.currentPosition, length)
            writeBuffer.currentPosition += length
            packet.push()
        }
        if (writeBuffer.currentPosition > 0) {
            connection.write(writeBuffer.currentPosition, writeBuffer.buffer)
            writeBuffer.currentPosition = 0
        }
    }

    fun closeConnection() {
        connection?.close()
        connection = null
    }

    /** Drops the connection and every bit of frame and queue state. */
    fun reset() {
        closeConnection()
        clearAllQueuedPackets()
        resetFrame()
        isaac = null
        instreamEncryption = null
        // The receive buffer holds its own reference to the incoming cipher, so clearing the field
        // alone would leave it decrypting with the old one.
        receivedBuffer.setIsaacCipher(null)
        dropped = false
    }

    private fun resetFrame() {
        receivedBuffer.currentPosition = 0
        currentPacket = null
        lastPacket = null
        secondLastPacket = null
        thirdLastPacket = null
        currentPacketSize = 0
        readPadding = true
        read = 0
        idleReadPulses = 0
        lastFlush = 0
    }

    companion object {
        const val RECEIVE_BUFFER_SIZE: Int = 65536

        private const val WRITE_BUFFER_SIZE: Int = 5000

        @JvmField
        var NEXT_PING_UPDATE_TO_SERVER: Long = 0L

        /**
         * Throws when the client has no current context; every companion member goes through this.
         */
        private val current: BufferedConnectionContext
            get() = Client.connectionContext!!

        @JvmStatic
        val receivedBuffer: Packet.Bit
            get() = current.receivedBuffer

        @JvmStatic
        var currentPacket: ServerProt?
            get() = current.currentPacket
            set(value) {
                current.currentPacket = value
            }

        @JvmStatic
        var lastPacket: ServerProt?
            get() = current.lastPacket
            set(value) {
                current.lastPacket = value
            }

        @JvmStatic
        var secondLastPacket: ServerProt?
            get() = current.secondLastPacket
            set(value) {
                current.secondLastPacket = value
            }

        @JvmStatic
        var currentPacketSize: Int
            get() = current.currentPacketSize
            set(value) {
                current.currentPacketSize = value
            }

        @JvmStatic
        var idleReadPulses: Int
            get() = current.idleReadPulses
            set(value) {
                current.idleReadPulses = value
            }

        fun queuePacket(packet: TcpPacket) {
            current.queuePacket(packet)
        }

        @Throws(IOException::class)
        fun flush() {
            current.flush()
        }

        @JvmStatic
        fun resetQueue() {
            current.clearAllQueuedPackets()
        }

        /**
         * Sends a PING on the current connection and flushes it, so a long blocking step does not
         * let the server time the client out. [force] sends even when a flush went out recently.
         */
        @JvmStatic
        fun sendKeepAlive(force: Boolean) {
            val context = current
            if (context.connection == null || context.dropped) {
                return
            }
            // Calls that are not forced only count up. lastFlush goes from 0 to 50 over 50 calls,
            // so the 51st call after a sending flush sends the PING.
            if (!force && context.lastFlush < 50) {
                context.lastFlush++
                return
            }
            // The opcode goes through the outgoing cipher here, so this packet has to be sent in
            // queue order behind anything already queued.
            val packet = com.allabex.game.runetek5.network.packet.PacketEncoder.createPacket(
                com.allabex.game.runetek5.network.packet.ClientProt.PING, context.isaac
            )
            context.queuePacket(packet)
            try {
                context.flush()
            } catch (e: IOException) {
                // A failed write marks the context dropped, and later keep-alives do nothing until
                // init or reset clears the flag.
                context.dropped = true
            }
        }
    }
}
