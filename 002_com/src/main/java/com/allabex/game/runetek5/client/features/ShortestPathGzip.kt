/*
 * Unpacks one gzip member by skipping its header fields and running a raw-deflate Inflater over
 * the body, sizing the output from the length field in the trailer.
 */
package com.allabex.game.runetek5.client.features

import java.util.zip.Inflater

object ShortestPathGzip {
    @JvmStatic
    fun gunzip(gzip: ByteArray): ByteArray {
        require(gzip.size >= 18 && gzip[0].toInt() == 0x1f && (gzip[1].toInt() and 0xFF) == 0x8b && gzip[2].toInt() == 8) { "not gzip" }
        val flags = gzip[3].toInt() and 0xFF
        var p = 10
        // The optional fields are skipped in a fixed order: extra data (with a little-endian
        // length), the zero-terminated name, the zero-terminated comment, then a two-byte header
        // CRC.
        if (flags and 0x04 != 0) p += 2 + (gzip[p].toInt() and 0xFF) + ((gzip[p + 1].toInt() and 0xFF) shl 8)
        if (flags and 0x08 != 0) {
            while (gzip[p].toInt() != 0) p++
            p++
        }
        if (flags and 0x10 != 0) {
            while (gzip[p].toInt() != 0) p++
            p++
        }
        if (flags and 0x02 != 0) p += 2
        val n = gzip.size
        val size = (gzip[n - 4].toInt() and 0xFF) or
            ((gzip[n - 3].toInt() and 0xFF) shl 8) or
            ((gzip[n - 2].toInt() and 0xFF) shl 16) or
            ((gzip[n - 1].toInt() and 0xFF) shl 24)
        val out = ByteArray(size)
        Inflater(true).run {
            // The last 8 bytes (CRC and length) are left out of the input, and the CRC is not
            // checked.
            setInput(gzip, p, n - 8 - p)
            inflate(out)
            reset()
        }
        return out
    }
}
