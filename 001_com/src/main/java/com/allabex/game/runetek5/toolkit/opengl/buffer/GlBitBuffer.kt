/*
 * Adds float writes to Packet. Each one stores the raw IEEE 754 bits of the value as four bytes at
 * currentPosition and advances it by four.
 */
package com.allabex.game.runetek5.toolkit.opengl.buffer

import com.allabex.game.runetek5.buffer.Packet
import belrebex.memory.Stream

class GlBitBuffer(size: Int) : Packet(size) {
    fun writeFloatLittleEndian(value: Float) {
        val bits = Stream.floatToRawIntBits(value)
        // Writes at the old position, then advances. For 1.0f, whose bits are 0x3F800000, the
        // bytes are 00 00 80 3F; the big-endian method writes 3F 80 00 00.
        buffer[++currentPosition - 1] = bits.toByte()
        buffer[++currentPosition - 1] = (bits shr 8).toByte()
        buffer[++currentPosition - 1] = (bits shr 16).toByte()
        buffer[++currentPosition - 1] = (bits shr 24).toByte()
    }

    fun writeFloatBigEndian(value: Float) {
        val bits = Stream.floatToRawIntBits(value)
        buffer[++currentPosition - 1] = (bits shr 24).toByte()
        buffer[++currentPosition - 1] = (bits shr 16).toByte()
        buffer[++currentPosition - 1] = (bits shr 8).toByte()
        buffer[++currentPosition - 1] = bits.toByte()
    }

    /** Writes one byte. */
    fun writeByte(value: Byte) {
        writeByte(value.toInt())
    }
}
