/*
 * Decodes a cache payload whose header gives a compression type and a compressed length, plus an
 * uncompressed length for compressed types. Type 0 copies the raw bytes, type 1 goes through
 * Bzip2, and any other type uses the shared gzip decompressor. Lengths are checked against maxSize
 * when it is nonzero. Any thrown error yields a 100-byte zero-filled array instead of propagating.
 */
package com.allabex.game.runetek5.js5

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.compression.Bzip2Compressor
import com.allabex.game.runetek5.cache.compression.GzipDecompressor

/**
 * JS5 compressed payload decoder.
 *
 * - Parses compression type byte + 4-byte compressed length + optional 4-byte uncompressed length.
 */
object Js5Compression {
    @JvmField
    val GZIP = GzipDecompressor()

    /**
     * Zero disables the size cap on both lengths.
     */
    @JvmField
    var maxSize: Int = 0

    @JvmStatic
    fun decompress(compressed: ByteArray): ByteArray {
        try {
            val packet = Packet(compressed)
            val compression = packet.readUByte()
            val compressedLength = packet.readInt()
            // A negative or oversized length throws, which the catch below turns into the
            // placeholder.
            if (compressedLength < 0 || (Js5Compression.maxSize != 0 && compressedLength > Js5Compression.maxSize)) {
                throw RuntimeException()
            }

            if (compression == 0) {
                val uncompressed = ByteArray(compressedLength)
                packet.readBytes(uncompressed, 0, compressedLength)
                return uncompressed
            }

            // Only compressed types carry this second length, so it is read after the type 0
            // return.
            val uncompressedLength = packet.readInt()
            if (uncompressedLength < 0 || (Js5Compression.maxSize != 0 && uncompressedLength > Js5Compression.maxSize)) {
                throw RuntimeException()
            }

            val uncompressed = ByteArray(uncompressedLength)
            when (compression) {
                // Bzip2 is handed the whole original array rather than the packet.
                1 -> Bzip2Compressor.decompress(uncompressed, uncompressedLength, compressed)
                else -> {
                    // The lock is needed because every caller shares the single GZIP instance.
                    synchronized(GZIP) {
                        GZIP.decompress(packet, uncompressed)
                    }
                }
            }

            return uncompressed
        } catch (_: Throwable) {
            // Corrupted payloads yield a zero-filled placeholder buffer.
            return ByteArray(100)
        }
    }
}
