/*
 * Checks that GzipDecompressor inflates a member written by the JDK's GZIPOutputStream into an
 * exactly sized array, and throws on input without a gzip header.
 */
package com.allabex.game.runetek5.cache.compression

import com.allabex.game.runetek5.buffer.Packet
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class GzipDecompressorTest {
    @Test
    fun inflatesAGzipMember() {
        val data = ByteArray(1000) { (it % 17).toByte() }
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(data) }
        val out = ByteArray(data.size)
        GzipDecompressor().decompress(Packet(bytes.toByteArray()), out)
        assertArrayEquals(data, out)
    }

    @Test
    fun rejectsDataWithoutTheGzipMagic() {
        assertThrows(RuntimeException::class.java) {
            // Twenty zero bytes, so the first two are not the gzip magic 0x1F 0x8B.
            GzipDecompressor().decompress(Packet(ByteArray(20)), ByteArray(4))
        }
    }
}
