/*
 * Inflates gzip data held in a Packet and reuses a single raw Inflater across calls.
 * decompressCustomSize reads the output length from the trailer and then calls decompress.
 */
package com.allabex.game.runetek5.cache.compression

import com.allabex.game.runetek5.buffer.Packet
import java.util.zip.Inflater

class GzipDecompressor {
    @JvmField
    var inflater: Inflater? = null

    fun decompressCustomSize(compressed: ByteArray): ByteArray {
        val buffer = Packet(compressed)
        // The last four bytes, read little-endian, hold the uncompressed size, which sets the size
        // of the output array.
        buffer.currentPosition = compressed.size - 4
        val size = buffer.readUIntLittle()
        val data = ByteArray(size)
        buffer.currentPosition = 0
        decompress(buffer, data)
        return data
    }

    fun decompress(stream: Packet, compressed: ByteArray) {
        // 31 and -117 are the gzip magic bytes 0x1f and 0x8b, written as signed bytes.
        if (stream.buffer[stream.currentPosition] != 31.toByte() ||
            stream.buffer[stream.currentPosition + 1] != (-117).toByte()) {
            throw RuntimeException("")
        } else {
            if (inflater == null) inflater = Inflater(true)
            try {
                // Input starts 10 bytes in and ends 8 bytes before the end of the buffer. This
                // skips the fixed header and the CRC and size trailer, which leaves the raw
                // deflate data that nowrap mode expects.
                inflater!!.setInput(stream.buffer, stream.currentPosition + 10,
                    stream.buffer.size - (stream.currentPosition + 8 + 10))
                inflater!!.inflate(compressed)
            } catch (ex: Exception) {
                // Resetting on both the failure path and the success path keeps the shared
                // Inflater reusable.
                inflater!!.reset()
                throw RuntimeException("")
            }
            inflater!!.reset()
        }
    }
}
