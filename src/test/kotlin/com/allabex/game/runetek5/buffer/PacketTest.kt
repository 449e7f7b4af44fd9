/*
 * Round-trips values through Packet. Fixed-width numbers, a string and a smart are written, the
 * position is reset and they are read back. Further tests cover ISAAC-keyed smart opcodes, the
 * one-byte smart limit, refusing NUL inside a string and CP1252 decoding.
 */
package com.allabex.game.runetek5.buffer

import com.allabex.game.runetek5.tools.Isaac
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class PacketTest {
    @Test
    fun writtenValuesReadBackInOrder() {
        val packet = Packet(64)
        packet.writeByte(0xAB)
        packet.writeShort(0xBEEF)
        packet.writeMedium(0x123456)
        packet.writeInt(-2)
        packet.writeLong(0x0102030405060708L)
        packet.writeString("Player one")
        packet.writeSmart(300)
        // Reads start at currentPosition, so it must go back to 0 after the writes, and each read
        // must match its write's width and order.
        packet.currentPosition = 0
        assertEquals(0xAB, packet.readUByte())
        assertEquals(0xBEEF, packet.readUShort())
        assertEquals(0x123456, packet.readUMedium())
        assertEquals(-2, packet.readInt())
        assertEquals(0x0102030405060708L, packet.readLong())
        assertEquals("Player one", packet.readString())
        assertEquals(300, packet.readUSmart())
    }

    @Test
    fun cipheredOpcodesOfOneAndTwoBytesReadBack() {
        // The server adds one key of its cipher to each opcode byte; the check for a second byte
        // only peeks, so each byte is read with its own key.
        val server = Isaac(intArrayOf(7, 8, 9, 10))
        val packet = Packet.Bit(8)
        packet.buffer[0] = (12 + server.nextKey()).toByte()
        // 300 shr 8 is 1, so the first byte is 128 + 1 with its high bit set, marking a two-byte
        // smart; the next byte keeps 300's low byte, 44, and reading gives (1 shl 8) + 44 = 300.
        packet.buffer[1] = (128 + (300 shr 8) + server.nextKey()).toByte()
        packet.buffer[2] = (300 + server.nextKey()).toByte()
        // The reader's cipher gets the same seed, so it yields the same keys the writer added.
        packet.setIsaacCipher(Isaac(intArrayOf(7, 8, 9, 10)))
        assertFalse(packet.nextIsSmart())
        assertEquals(12, packet.readEncryptedSmart())
        assertTrue(packet.nextIsSmart())
        assertEquals(300, packet.readEncryptedSmart())
    }

    @Test
    fun smallSmartTakesOneByte() {
        val packet = Packet(4)
        packet.writeSmart(127)
        assertEquals(1, packet.currentPosition)
        packet.currentPosition = 0
        assertEquals(127, packet.readUSmart())
    }

    @Test
    fun stringWithNulCannotBeWritten() {
        assertThrows(IllegalArgumentException::class.java) { Packet(16).writeString("a\u0000b") }
    }

    @Test
    fun cp1252BytesDecodeToTheirChars() {
        val packet = Packet(byteArrayOf(0x80.toByte(), 'a'.code.toByte(), 0))
        // In Windows-1252 byte 0x80 is the euro sign, and the 0 byte ends the string.
        assertEquals("\u20aca", packet.readString())
    }
}
