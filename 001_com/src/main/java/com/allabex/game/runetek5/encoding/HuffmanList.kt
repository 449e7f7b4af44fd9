/*
 * Holds one process-wide Huffman instance and reads strings with it: a USmart length capped at
 * 32767, then Huffman-coded bytes. After decoding, the packet position moves past the compressed
 * bytes that were consumed.
 */
package com.allabex.game.runetek5.encoding

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils

object HuffmanList {

    @JvmField
    var HUFFMAN: Huffman? = null

    @JvmStatic
    fun initialize(huffman: Huffman) {
        HUFFMAN = huffman
    }

    @JvmStatic
    fun setHuffman(huffman: Huffman) {
        initialize(huffman)
    }

    @JvmStatic
    fun decode(buffer: Packet): String {
        return decodeHuffmanMessage(buffer)
    }

    @JvmStatic
    fun decodeHuffmanMessage(buffer: Packet): String {
        // Returned if anything throws, including when no Huffman has been set; the position may
        // then not have moved.
        var rValue = "Cabbage"
        try {
            var length = buffer.readUSmart().toInt()
            if (length > 32767) length = 32767
            val data = ByteArray(length)
            buffer.currentPosition = buffer.currentPosition + HUFFMAN!!.decompress(buffer.buffer, buffer.currentPosition, data, 0, length)
            rValue = Utils.readString(data, 0, length)
        } catch (e: Exception) {
        }
        return rValue
    }
}
