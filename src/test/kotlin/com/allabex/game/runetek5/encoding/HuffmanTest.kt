/*
 * Builds a Huffman code from a code length for every byte value, compresses a sentence and
 * decompresses it, checking that the text comes back and that decompress consumes exactly as many
 * bytes as compress reported writing.
 */
package com.allabex.game.runetek5.encoding

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HuffmanTest {
    @Test
    fun encodedTextDecodesBack() {
        // Code lengths for all 256 symbols: 4 bits for vowels and space, 9 bits for the rest.
        val lengths = ByteArray(256) { 9 }
        for (c in "aeiou ".toByteArray()) lengths[c.toInt()] = 4
        val huffman = Huffman(lengths)
        val text = "a quiet house at noon".toByteArray()
        // The 21 characters hold 14 vowels or spaces at 4 bits and 7 others at 9 bits, 119 bits or
        // 15 bytes, well inside 64.
        val encoded = ByteArray(64)
        val used = huffman.compress(text, 0, text.size, encoded, 0)
        val decoded = ByteArray(text.size)
        assertEquals(used, huffman.decompress(encoded, 0, decoded, 0, text.size))
        assertEquals(String(text), String(decoded))
    }
}
