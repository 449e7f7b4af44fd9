/*
 * Builds a container around a raw bzip2 stream and expects Bzip2Compressor.decompress to return
 * the text's length and fill the output with the original text.
 */
package com.allabex.game.runetek5.cache.compression

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class Bzip2CompressorTest {
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun decodesAJs5Bzip2Container() {
        val text = "aaaaaaaaaaaabbbbbhello world, hello cache! zzzzzzzzzzzzzzzzzzzzzzzz\n"
        // Output of `bzip2 -1` on the text, without its 4-byte "BZh1" header.
        val stream = hex(
            "314159265359" + "c9a88f7e000006f1802050040060043e4490902000314d323131310821934c9a622a9dcb13446c5e187b073229a9a70400bf25097c5dc914e1424326a23df8"
        )
        // Nine header bytes precede the stream. Byte 0 is set to 1, followed by two 4-byte
        // big-endian lengths, compressed and then plain. Only their low bytes are written, which
        // holds both lengths while each is under 256.
        val container = ByteArray(9 + stream.size)
        container[0] = 1
        container[4] = stream.size.toByte()
        container[8] = text.length.toByte()
        System.arraycopy(stream, 0, container, 9, stream.size)
        val output = ByteArray(text.length)
        assertEquals(text.length, Bzip2Compressor.decompress(output, text.length, container))
        assertEquals(text, String(output, Charsets.ISO_8859_1))
    }
}
