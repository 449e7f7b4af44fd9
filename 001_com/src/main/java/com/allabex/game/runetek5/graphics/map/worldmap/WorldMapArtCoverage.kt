/*
 * Answers whether a map tile is covered, using a bitmap with one bit per tile over a rectangular
 * grid anchored at an origin. The bitmap follows a 20-byte header. The grid is checked once in
 * read, so contains does only bounds checks and a bit lookup.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import java.nio.ByteBuffer

/** Per-tile coverage companion to [WorldMapArtPack]. */
class WorldMapArtCoverage private constructor(
    val originX: Int,
    val originY: Int,
    val tilesX: Int,
    val tilesY: Int,
    private val bits: ByteArray,
) {
    fun contains(mapX: Int, mapY: Int): Boolean {
        // Long arithmetic keeps the subtraction from overflowing for extreme coordinates.
        val x = mapX.toLong() - originX
        val y = mapY.toLong() - originY
        if (x !in 0 until tilesX || y !in 0 until tilesY) return false
        val index = (y * tilesX + x).toInt()
        // Bits are row-major and least-significant first within each byte: index 10 reads bit 2 of
        // byte 1.
        return bits[index ushr 3].toInt() and (1 shl (index and 7)) != 0
    }

    companion object {
        private const val MAGIC = 0x574D4356
        private const val HEADER_BYTES = 20

        fun read(bytes: ByteArray): WorldMapArtCoverage {
            require(bytes.size >= HEADER_BYTES) { "truncated WMCV header" }
            val input = ByteBuffer.wrap(bytes)
            require(input.int == MAGIC) { "invalid WMCV magic" }
            require(input.readUnsignedShort() == 1) { "unsupported WMCV format" }
            val originX = input.readUnsignedShort()
            val originY = input.readUnsignedShort()
            val tilesX = input.readUnsignedShort()
            val tilesY = input.readUnsignedShort()
            // This bound lets contains convert its row-major index to Int.
            require(tilesX.toLong() * tilesY <= Int.MAX_VALUE) { "WMCV tile grid is too large" }
            require(input.readUnsignedShort() == 3) { "unsupported WMCV bit/row order" }
            val size = input.int
            // One bit per tile, rounded up to whole bytes; for example, 3 by 5 tiles is 15 bits,
            // so 2 bytes.
            val expected = (tilesX.toLong() * tilesY + 7) / 8
            require(
                tilesX > 0 && tilesY > 0 &&
                    size.toLong() == expected && bytes.size.toLong() == HEADER_BYTES + expected,
            ) { "invalid WMCV coverage bounds" }
            return WorldMapArtCoverage(
                originX,
                originY,
                tilesX,
                tilesY,
                bytes.copyOfRange(HEADER_BYTES, bytes.size),
            )
        }

        private fun ByteBuffer.readUnsignedShort(): Int = short.toInt() and 0xFFFF
    }
}
