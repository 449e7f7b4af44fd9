package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.network.ConnectionInfo
import com.allabex.game.runetek5.tools.Isaac

class TcpPacket() : Node<TcpPacket>() {
    @JvmField
    var capacity: Int = 0
    @JvmField
    var buffer: Packet.Bit = Packet.Bit(0)
    @JvmField
    var position: Int = 0
    @JvmField
    var packet: ClientProt? = null

    // Returns this packet to the pool if there is room
    fun push() {
        // The pool holds at most 300 packets, and any packet pushed beyond that is dropped.
        if (OUTGOING_PACKETS.size <= index) {
            return
        }
        OUTGOING_PACKETS[index++] = this
    }

    companion object {
        @JvmField
        val OUTGOING_PACKETS: Array<TcpPacket?> = arrayOfNulls(300)
        @JvmField
        var index = 0

        @JvmStatic
        fun createLoginPacket(): TcpPacket {
            val tcpPacket = createPacket()
            tcpPacket.packet = null
            tcpPacket.position = 0
            // Login packets always get a fresh 5000-byte buffer instead of a pooled one.
            tcpPacket.buffer = Packet.Bit(5000)
            return tcpPacket
        }

        /** The world a signed client was asked to switch to, or null. */
        @JvmField
        var CURRENT_REQUEST: ConnectionInfo? = null

        /** [PacketEncoder.writeInterfaceComponentData] under the name some callers use. */
        @JvmStatic
        fun writeInterfaceOptionPayload(dialogHashId: Int, slotParam: Int, objectId: Int, packet: TcpPacket?) {
            PacketEncoder.writeInterfaceComponentData(packet, dialogHashId, slotParam, objectId)
        }

        /** The outgoing cipher of the current connection. */
        @JvmStatic
        val isaac: Isaac?
            get() = Client.connectionContext!!.isaac

        /** A packet of [clientProt] for the connection whose cipher is [isaac]. */
        @JvmStatic
        fun createPacket(clientProt: ClientProt?, isaac: Isaac?): TcpPacket {
            return PacketEncoder.createPacket(clientProt, isaac)
        }

        @JvmStatic
        fun createPacket(): TcpPacket {
            val tcpPacket: TcpPacket
            // When the pool is empty, a new packet is built with a zero-size buffer that the
            // caller must replace.
            if (index == 0) {
                tcpPacket = TcpPacket()
            } else {
                // This pops the most recently pushed packet, and its fields are not reset here, so
                // callers must overwrite them.
                tcpPacket = OUTGOING_PACKETS[--index]!!
            }

            return tcpPacket
        }
    }
}
