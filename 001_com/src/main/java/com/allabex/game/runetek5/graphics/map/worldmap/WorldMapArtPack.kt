/*
 * Checks a WMHD art pack once, then serves its image chunks by column and row. The header fixes a
 * tile rectangle, a scale in hundredths of a pixel per tile and a square chunk size. The pixel
 * size and the chunk grid must follow exactly from those values. An offset table marks each
 * chunk's slice of the payload, and decodeChunk passes that slice and the chunk's clipped size to
 * ArtImageDecoders.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.util.Arrays

/** Random-access reader for a WMHD binary world-map art pack. */
class WorldMapArtPack private constructor(
    val header: WorldMapArtHeader,
    private val offsets: IntArray,
    private val data: ByteArray,
    private val dataStart: Int,
) {
    val originX: Int get() = header.originX
    val originY: Int get() = header.originY
    val tilesX: Int get() = header.tilesX
    val tilesY: Int get() = header.tilesY
    val scale: Int get() = header.scale
    val chunk: Int get() = header.chunk
    val width: Int get() = header.width
    val height: Int get() = header.height
    val columns: Int get() = header.columns
    val rows: Int get() = header.rows

    /**
     * Checks only the tile rectangle, not whether any chunk holds art there.
     */
    fun contains(mapX: Int, mapY: Int): Boolean {
        val x = mapX.toLong() - originX
        val y = mapY.toLong() - originY
        return x in 0 until tilesX && y in 0 until tilesY
    }

    /**
     * Scale is in hundredths of a pixel per tile: at 400, a tile 10 east of the origin lands at
     * pixel 40.0.
     */
    fun pixelX(mapX: Double): Double = (mapX - originX) * scale / 100.0

    /** Map Y grows north; art Y grows south. */
    fun pixelY(mapY: Double): Double = (originY + tilesY - mapY) * scale / 100.0

    fun decodeChunk(column: Int, row: Int): BufferedImage? {
        if (column !in 0 until columns || row !in 0 until rows) return null
        // Row-major index; the table has one more entry than there are chunks, so index + 1 is
        // always in range.
        val index = row * columns + column
        val offset = dataStart + offsets[index]
        val length = offsets[index + 1] - offsets[index]
        return try {
            ArtImageDecoders.decode(
                data, offset, length,
                minOf(chunk, width - column * chunk),
                minOf(chunk, height - row * chunk),
            )
        } catch (e: Exception) {
            // A chunk that fails to decode yields null, the same as one out of range.
            null
        }
    }

    companion object {
        private const val MAGIC = 0x574D4844
        private const val FORMAT = 1
        private const val HEADER_BYTES = 26
        private const val MAX_CHUNK = 1024

        /**
         * Copies first, so later changes to the caller's array cannot alter the pack.
         */
        fun read(bytes: ByteArray): WorldMapArtPack =
            readOwned(Arrays.copyOf(bytes, bytes.size))

        /** Reads without copying; the pack keeps [bytes] as its backing data. */
        internal fun readOwned(bytes: ByteArray): WorldMapArtPack {
            require(bytes.size >= HEADER_BYTES) { "truncated WMHD header" }
            val input = ByteBuffer.wrap(bytes)
            require(input.int == MAGIC) { "invalid WMHD magic" }
            require(input.readUnsignedShort() == FORMAT) { "unsupported WMHD format" }
            val header = WorldMapArtHeader(
                input.readUnsignedShort(), input.readUnsignedShort(),
                input.readUnsignedShort(), input.readUnsignedShort(),
                input.readUnsignedShort(), input.readUnsignedShort(),
                input.readUnsignedShort(), input.readUnsignedShort(),
                input.readUnsignedShort(), input.readUnsignedShort(),
            )
            require(header.tilesX > 0 && header.tilesY > 0 && header.scale > 0 &&
                header.chunk in 1..MAX_CHUNK) { "invalid WMHD geometry" }
            // Pixel size is tile count times scale over 100, rounded up: 3 tiles at scale 150 give
            // (450 + 99) / 100 = 5.
            require(header.width.toLong() == (header.tilesX.toLong() * header.scale + 99) / 100 &&
                header.height.toLong() == (header.tilesY.toLong() * header.scale + 99) / 100) {
                "WMHD image dimensions do not match tile scale"
            }
            // Chunk counts round up too: 1000 pixels in chunks of 256 give 4 columns.
            require(header.columns == (header.width + header.chunk - 1) / header.chunk &&
                header.rows == (header.height + header.chunk - 1) / header.chunk) {
                "invalid WMHD chunk grid"
            }
            val chunkCount = header.columns.toLong() * header.rows
            require(HEADER_BYTES + (chunkCount + 1) * Int.SIZE_BYTES <= bytes.size) {
                "truncated WMHD index"
            }
            val offsets = IntArray(chunkCount.toInt() + 1) { input.int }
            val dataStart = input.position()
            val dataLength = bytes.size - dataStart
            // Offsets are relative to the payload start and must span it exactly, from 0 to its
            // length.
            require(offsets[0] == 0 && offsets.last() == dataLength) {
                "invalid WMHD payload bounds"
            }
            for (i in 0 until offsets.lastIndex) {
                // Strictly increasing offsets mean every chunk has a non-empty slice.
                require(offsets[i] >= 0 && offsets[i + 1] > offsets[i] &&
                    offsets[i + 1] <= dataLength) { "invalid WMHD chunk offset" }
            }
            return WorldMapArtPack(header, offsets, bytes, dataStart)
        }

        private fun ByteBuffer.readUnsignedShort(): Int = short.toInt() and 0xFFFF
    }
}
