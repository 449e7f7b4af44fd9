package com.allabex.game.runetek5.cache.compression

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class Bzip2CompressorTest {
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun decodesAJs5Bzip2Container() {
        val text = "aaaaaaaaaaaabbbbbhello world, hello runescape! zzzzzzzzzzzzzzzzzzzzzzzz\n"
        // Output of `bzip2 -1` on the text, without its 4-byte "BZh1" header.
        val stream = hex(
            "31415926535914" + "8e05c2000006f1802050040060043e45da90200021a4866531a0f501468c81a34c8d19a3cff026eea9479a575839049d5828dc072e5a4be6d21d177245385090148e05c2"
        )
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
