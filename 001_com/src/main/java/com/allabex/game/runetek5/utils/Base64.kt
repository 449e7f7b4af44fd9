/*
 * Decodes base64 text into bytes, accepting both the standard '+' and '/' symbols and the
 * alternative '*' and '-' for values 62 and 63. The init block fills two encode tables and one
 * decode table. decode(String) sizes the output from the input length and its trailing characters,
 * then passes the work to the offset overload, which unpacks the bits.
 */
package com.allabex.game.runetek5.utils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object Base64 {

    @JvmField
    val ENCODE_TABLE = CharArray(64)

    @JvmField
    val URL_SAFE_ENCODE_TABLE = CharArray(64)

    @JvmField
    val DECODE_TABLE = IntArray(128)

    @JvmStatic
    fun decode(input: String): ByteArray {
        val length = input.length
        if (length == 0) {
            return ByteArray(0)
        }
        // Round the input up to a whole number of 4-character groups
        val paddedLength = (length + 3) and 3.inv()
        // Each group gives three bytes. The count loses two when the third-to-last padded position
        // is missing or not a base64 char, otherwise one when the last is; e.g. "QUI" pads to 4,
        // gives 3, then loses one, so 2 bytes.
        var decodedLength = paddedLength / 4 * 3
        if (paddedLength - 2 >= length || getDecodedValue(input[paddedLength - 2]) == -1) {
            decodedLength -= 2
        } else if (paddedLength - 1 >= length || getDecodedValue(input[paddedLength - 1]) == -1) {
            decodedLength--
        }
        val output = ByteArray(decodedLength)
        decode(input, output, 0)
        return output
    }

    @JvmStatic
    fun decode(input: String, output: ByteArray, offset: Int): Int {
        val length = input.length
        var outputIndex = offset
        run {
            var i = 0
            while (i < length) {
                val b1 = getDecodedValue(input[i])
                val b2 = if (i + 1 < length) getDecodedValue(input[i + 1]) else -1
                val b3 = if (i + 2 < length) getDecodedValue(input[i + 2]) else -1
                val b4 = if (i + 3 < length) getDecodedValue(input[i + 3]) else -1
                output[outputIndex++] = ((b1 shl 2) or (b2 ushr 4)).toByte()
                if (b3 == -1) break
                output[outputIndex++] = (((b2 and 0xF) shl 4) or (b3 ushr 2)).toByte()
                if (b4 == -1) break
                output[outputIndex++] = (((b3 and 0x3) shl 6) or b4).toByte()
                i += 4
            }
        }
        return outputIndex - offset
    }

    @JvmStatic
    fun getDecodedValue(c: Char): Int {
        // Chars above 127 fall outside the table and count as invalid instead of indexing past it.
        return if (c.code < DECODE_TABLE.size) DECODE_TABLE[c.code] else -1
    }

    init {
        for (i in 0..25) {
            ENCODE_TABLE[i] = ('A'.code + i).toChar()
        }
        for (i in 26..51) {
            ENCODE_TABLE[i] = ('a'.code + i - 26).toChar()
        }
        for (i in 52..61) {
            ENCODE_TABLE[i] = ('0'.code + i - 52).toChar()
        }
        ENCODE_TABLE[62] = '+'
        ENCODE_TABLE[63] = '/'
        for (i in 0..25) {
            URL_SAFE_ENCODE_TABLE[i] = ('A'.code + i).toChar()
        }
        for (i in 26..51) {
            URL_SAFE_ENCODE_TABLE[i] = ('a'.code + i - 26).toChar()
        }
        for (i in 52..61) {
            URL_SAFE_ENCODE_TABLE[i] = ('0'.code + i - 52).toChar()
        }
        URL_SAFE_ENCODE_TABLE[62] = '*'
        URL_SAFE_ENCODE_TABLE[63] = '-'
        // Every unmapped char, '=' included, stays -1, which the decoders read as the end of data.
        DECODE_TABLE.indices.forEach { DECODE_TABLE[it] = -1 }
        for (i in 'A'.code..'Z'.code) {
            DECODE_TABLE[i] = i - 'A'.code
        }
        for (i in 'a'.code..'z'.code) {
            DECODE_TABLE[i] = i - 'a'.code + 26
        }
        for (i in '0'.code..'9'.code) {
            DECODE_TABLE[i] = i - '0'.code + 52
        }
        DECODE_TABLE['+'.code] = 62
        DECODE_TABLE['*'.code] = 62
        DECODE_TABLE['/'.code] = 63
        DECODE_TABLE['-'.code] = 63
    }
}
