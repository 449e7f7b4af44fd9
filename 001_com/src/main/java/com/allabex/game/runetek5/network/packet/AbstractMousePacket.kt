/*
 * Batches recorded mouse positions into movement packets, encoding each position as a delta from
 * the last one sent. Subclasses supply the packet, the submit check and one extra value written
 * per record. submitAll drains nodeCollection into one packet, skips positions that did not
 * change, and always calls queuePacket at the end. The last* fields keep their values between
 * calls, so deltas carry on across packets until reset() clears them.
 */
package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.mouse.MouseRecord

abstract class AbstractMousePacket {
    /**
     * A value of -1 in these four fields means nothing has been recorded or sent since
     * construction or reset().
     */
    var lastServerSubmission: Long = -1
    var lastUpdate: Long = -1
    var lastMouseX: Int = -1
    var lastMouseY: Int = -1
    val nodeCollection: NodeCollection = NodeCollection()

    abstract fun additionalPayloadLength(): Int

    abstract fun canSubmit(): Boolean

    abstract fun createPacketBase(): TcpPacket

    /**
     * Returns the milliseconds since the previous submission, capped at delta. The first call
     * returns delta itself. For example, last 1000, record time 1300 and delta 65535 give 300. The
     * record's time is stored for the next call.
     */
    fun getServerSubmissionDelta(record: MouseRecord, delta: Int): Int {
        val timeDelta = if (lastServerSubmission == -1L) {
            delta.toLong()
        } else {
            val calculatedDelta = record.getTime() - lastServerSubmission
            if (calculatedDelta > delta) delta.toLong() else calculatedDelta
        }
        lastServerSubmission = record.getTime()
        return timeDelta.toInt()
    }

    abstract fun queuePacket()

    fun reset() {
        nodeCollection.remove_all()
        lastServerSubmission = -1
        lastUpdate = -1
        lastMouseX = -1
        lastMouseY = -1
    }

    fun append(record: MouseRecord) {
        nodeCollection.addFirst(record)
    }

    abstract fun writeConstantValue(packet: Packet, record: MouseRecord)

    fun submitAll() {
        if (canSubmit()) {
            var packet: TcpPacket? = null
            var startOffset = 0
            var remainderMillis = 0
            var count = 0

            val recordIterator = nodeCollection.iterator()
            while (recordIterator.hasNext()) {
                val record = recordIterator.next() as MouseRecord

                // Stops once the body after startOffset reaches 252 - (6 + extra) bytes. With one
                // extra byte per record, that is 245 bytes. Records left unread stay queued for
                // the next submitAll.
                if (packet != null && packet.buffer.currentPosition - startOffset >= 252 - (6 + additionalPayloadLength())) {
                    break
                }

                record.unlink()

                // Each coordinate is clamped to -1..65534 so it fits in the 16-bit halves of the
                // absolute encoding.
                var mouseY = record.getY()
                if (mouseY < -1) {
                    mouseY = -1
                } else if (mouseY > 65534) {
                    mouseY = 65534
                }

                var mouseX = record.getX()
                if (mouseX < -1) {
                    mouseX = -1
                } else if (mouseX > 65534) {
                    mouseX = 65534
                }

                // A record whose position matches the last one sent writes no bytes.
                if (mouseX != lastMouseX || mouseY != lastMouseY) {
                    // The header is a 0 byte followed by two bytes reserved at startOffset. Those
                    // two bytes are filled with the timing remainder after the loop.
                    if (packet == null) {
                        packet = createPacketBase()
                        packet.buffer.writeByte(0)
                        startOffset = packet.buffer.currentPosition
                        packet.buffer.currentPosition += 2
                        remainderMillis = 0
                        count = 0
                    }

                    var mouseDeltaX = 0
                    var mouseDeltaY = 0
                    var cycleDelta = 0
                    // Time is counted in 20 ms cycles, and the leftover milliseconds add up in
                    // remainderMillis. For example, a 130 ms gap gives cycleDelta 6 and adds 10.
                    if (lastUpdate != -1L) {
                        mouseDeltaX = mouseX - lastMouseX
                        mouseDeltaY = mouseY - lastMouseY
                        cycleDelta = ((record.getTime() - lastUpdate) / 20).toInt()
                        remainderMillis = (remainderMillis + ((record.getTime() - lastUpdate) % 20)).toInt()
                    } else {
                        // The first record after reset sends absolute coordinates. Its
                        // Int.MAX_VALUE cycle delta forces the widest encoding.
                        mouseDeltaX = mouseX
                        mouseDeltaY = mouseY
                        cycleDelta = Int.MAX_VALUE
                    }

                    lastMouseX = mouseX
                    lastMouseY = mouseY

                    // Short form: 3 bits of cycles, then X and Y deltas offset by 32 into 6 bits
                    // each. For example, cycle 6, dx 5 and dy -3 give 24576 + (37 shl 6) + 29 =
                    // 26973.
                    if (cycleDelta < 8 && mouseDeltaX >= -32 && mouseDeltaX <= 31 && mouseDeltaY >= -32 && mouseDeltaY <= 31) {
                        val adjustedDeltaX = mouseDeltaX + 32
                        val adjustedDeltaY = mouseDeltaY + 32
                        packet.buffer.writeShort((cycleDelta shl 12) + adjustedDeltaY + (adjustedDeltaX shl 6))
                    } else if (cycleDelta < 32 && mouseDeltaX >= -128 && mouseDeltaX <= 127 && mouseDeltaY >= -128 && mouseDeltaY <= 127) {
                        val adjustedDeltaX = mouseDeltaX + 128
                        val adjustedDeltaY = mouseDeltaY + 128
                        packet.buffer.writeByte(cycleDelta + 128)
                        packet.buffer.writeShort(adjustedDeltaY + (adjustedDeltaX shl 8))
                    } else if (cycleDelta < 32) {
                        packet.buffer.writeByte(cycleDelta + 192)
                        if (mouseX != -1 && mouseY != -1) {
                            packet.buffer.writeInt(mouseX or (mouseY shl 16))
                        } else {
                            packet.buffer.writeInt(Integer.MIN_VALUE)
                        }
                    } else {
                        // Long gaps use a short of 57344 plus the cycles masked to 13 bits.
                        // Int.MAX_VALUE therefore becomes 8191.
                        packet.buffer.writeShort((cycleDelta and 8191) + 57344)
                        if (mouseX != -1 && mouseY != -1) {
                            packet.buffer.writeInt(mouseX or (mouseY shl 16))
                        } else {
                            packet.buffer.writeInt(Integer.MIN_VALUE)
                        }
                    }

                    count++

                    writeConstantValue(packet.buffer, record)

                    lastUpdate = record.getTime()
                }

                record.pushToTop()
            }

            if (packet != null) {
                // The body length measured from startOffset goes to writeIndex.
                packet.buffer.writeIndex(packet.buffer.currentPosition - startOffset)
                val positionBeforeWriting = packet.buffer.currentPosition
                // The code goes back to the reserved bytes and writes the average remainder per
                // record and what is left over. For example, 25 ms over 4 records gives 6 and 1.
                // count is at least 1 here, because a packet exists only after one record has been
                // written.
                packet.buffer.currentPosition = startOffset
                packet.buffer.writeByte(remainderMillis / count)
                packet.buffer.writeByte(remainderMillis % count)
                packet.buffer.currentPosition = positionBeforeWriting
                Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
            }
        }

        // Runs even when canSubmit() returns false.
        queuePacket()
    }

    companion object {
        @JvmField
        var previousFovScaleMin: Short = 0
    }
}
