/*
 * Sends mouse clicks, and mouse moves through the inherited batching, as MOVE_MOUSE packets.
 * Clicks wait in a bounded queue; each submitAll flushes movement first and then sends at most one
 * click.
 */
package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.mouse.MouseActionServer
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.utils.Utils
import java.util.LinkedList
import java.util.Queue

class MouseClickPacket : AbstractMousePacket() {
    @JvmField
    val records: Queue<MouseActionServer> = LinkedList()

    /**
     * Keeps at most ten clicks: adding an eleventh drops the oldest.
     */
    fun addToQueue(record: MouseActionServer) {
        records.add(record)
        if (records.size > 10) {
            records.poll()
        }
    }

    override fun queuePacket() {
        val record = records.poll()
        if (record != null) {
            val packet = PacketEncoder.createPacket(
                ClientProt.MOUSE_BUTTON_CLICK,
                Client.GAME_CONNECTION_CONTEXT.isaac
            )

            // x fills the low 16 bits and y the high 16 bits.
            packet.buffer.writeIntLittle(record.x or (record.y shl 16))
            // clickMeta is shifted up one bit, and bit 0 holds the low bit of constant.
            packet.buffer.writeByteAdd((record.clickMeta shl 1) or (record.constant and 0x1))
            // Milliseconds since the previous click, capped at 65535.
            packet.buffer.writeShortLittle(getServerSubmissionDelta(record as MouseRecord, 65535))
            Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
            record.pushToTop()
        }
    }

    fun writeConstant(packet: Packet, record: MouseActionServer) {
        packet.writeByte(record.constant)
    }

    override fun canSubmit(): Boolean {
        // Submits when clicks are waiting or no movement has been written for over 2000 ms; a
        // lastUpdate of -1 always passes.
        return records.isNotEmpty() || this.lastUpdate < Utils.time() - 2000
    }

    /**
     * Matches the one byte that writeConstant adds per record.
     */
    override fun additionalPayloadLength() = 1

    override fun createPacketBase(): TcpPacket {
        return PacketEncoder.createPacket(ClientProt.MOVE_MOUSE, Client.GAME_CONNECTION_CONTEXT.isaac)
    }

    override fun writeConstantValue(packet: Packet, record: MouseRecord) {
        this.writeConstant(packet, record as MouseActionServer)
    }
}
