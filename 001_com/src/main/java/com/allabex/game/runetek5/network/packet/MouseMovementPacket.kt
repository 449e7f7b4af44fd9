/*
 * Sends the first entry of the client's mouse-movement queue to the server as one packet, made of
 * an int holding the clamped position and a short holding a time delta with a click bit. canSubmit
 * allows sending when a record is queued or when lastUpdate is more than 2000 ms old. queuePacket
 * returns without sending when no record is available.
 */
package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.utils.Utils

class MouseMovementPacket : AbstractMousePacket() {
    val record: MouseRecord?
        get() = Client.MOUSE_MOVEMENTS.first as? MouseRecord

    override fun canSubmit(): Boolean {
        return record != null || lastUpdate < Utils.time() - 2000L
    }

    override fun createPacketBase(): TcpPacket = PacketEncoder.createPacket(
        ClientProt.MOVE_MOUSE_2,
        Client.GAME_CONNECTION_CONTEXT.isaac
    )

    override fun writeConstantValue(packet: Packet, record: MouseRecord) { }

    override fun additionalPayloadLength(): Int = 0

    override fun queuePacket() {
        val movement = record ?: return
        // 32767 is the largest 15-bit value, which is the room left below the click flag at bit
        // 15.
        val time = getServerSubmissionDelta(movement, 32767)
        var y = movement.getY()
        // Each coordinate is clamped into 0..65535 so it fits its 16-bit half, e.g. -5 becomes 0
        // and 70000 becomes 65535.
        if (y < 0) y = 0 else if (y > 0xffff) y = 0xffff
        var x = movement.getX()
        if (x < 0) x = 0 else if (x > 0xffff) x = 0xffff
        // Only click type 2 sets the flag; every other type sends 0.
        val clickFlag: Byte = if (movement.getClickType() == 2) 1 else 0
        val packet = PacketEncoder.createPacket(ClientProt.MOUSE_CLICK, Client.GAME_CONNECTION_CONTEXT.isaac)
        // Position packed as x in the low 16 bits, y in the high 16 bits
        packet.buffer.writeIntLittle((y shl 16) or x)
        // Time delta in the low 15 bits, click flag in the top bit
        packet.buffer.writeShort(time or (clickFlag.toInt() shl 15))
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
    }
}
