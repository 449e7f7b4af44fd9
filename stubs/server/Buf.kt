// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

import java.io.ByteArrayOutputStream

/** Big-endian writer, in the byte orders of the client's Packet. */
class Out {
    private val bytes = ByteArrayOutputStream()
    val size: Int get() = bytes.size()

    fun p1(v: Int) = apply { bytes.write(v and 0xff) }
    fun p2(v: Int) = apply { p1(v shr 8); p1(v) }
    fun p3(v: Int) = apply { p1(v shr 16); p2(v) }
    fun p4(v: Int) = apply { p2(v shr 16); p2(v) }
    fun p8(v: Long) = apply { p4((v shr 32).toInt()); p4(v.toInt()) }
    fun bytes(b: ByteArray) = apply { bytes.write(b, 0, b.size) }

    /** A string ended by a 0 byte, in the single-byte charset the client's Packet.writeString uses. */
    fun str(s: String) = apply { bytes(s.toByteArray(Charsets.ISO_8859_1)); p1(0) }

    fun toByteArray(): ByteArray = bytes.toByteArray()
}

/** Big-endian reader over a byte array. */
class In(val data: ByteArray, var pos: Int = 0) {
    val remaining: Int get() = data.size - pos
    fun g1(): Int = data[pos++].toInt() and 0xff
    fun g2(): Int = (g1() shl 8) or g1()
    fun g4(): Int = (g2() shl 16) or g2()
    fun g8(): Long = (g4().toLong() shl 32) or (g4().toLong() and 0xffffffffL)
    fun bytes(n: Int): ByteArray = data.copyOfRange(pos, pos + n).also { pos += n }

    /** A string ended by a 0 byte. */
    fun str(): String {
        val start = pos
        while (data[pos] != 0.toByte()) pos++
        return String(data, start, pos++ - start, Charsets.ISO_8859_1)
    }
}

/** Writes bit fields high bit first, as the client's Packet.Bit reads them. */
class BitOut {
    private var data = ByteArray(64)
    private var bitPos = 0

    fun bits(count: Int, value: Int) = apply {
        for (i in count - 1 downTo 0) {
            val byteIndex = bitPos ushr 3
            if (byteIndex >= data.size) data = data.copyOf(data.size * 2)
            if ((value ushr i) and 1 != 0) data[byteIndex] = (data[byteIndex].toInt() or (0x80 ushr (bitPos and 7))).toByte()
            bitPos++
        }
    }

    /** The bytes written, the last one padded to a whole byte. */
    fun toByteArray(): ByteArray = data.copyOf((bitPos + 7) ushr 3)
}
