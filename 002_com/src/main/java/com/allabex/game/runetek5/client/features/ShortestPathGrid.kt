/*
 * Answers whether a move between neighbouring tiles is allowed, using collision data held in one
 * byte buffer that is split into 64x64-tile regions with up to four levels each. Either decode
 * reads a gzipped region file, or the secondary constructor packs in-memory region arrays. Both
 * fill an offsets table keyed by region id times four plus level, holding -1 for absent planes.
 * canStep picks the per-tile layout from planeSize, and the direction helpers and isOpen are built
 * on canStep.
 */
package com.allabex.game.runetek5.client.features

class ShortestPathGrid private constructor(
    private val data: ByteArray,
    private val offsets: IntArray,
    private val planeSize: Int,
) {
    /**
     * Region arrays are indexed by region id and then by level. concat and offsetsOf both walk
     * them id by id, then level by level, skipping nulls, so their running positions advance
     * together.
     */
    constructor(regions: Array<Array<ByteArray?>?>) : this(concat(regions), offsetsOf(regions), sizeOf(regions))

    /**
     * Returns -1 when x or y is outside 0..16383, when level is outside 0..3, or when the region's
     * plane is absent. The region id puts x/64 in the high byte and y/64 in the low byte: x=130,
     * y=70 gives (2 shl 8) or 1 = 513, read at 513*4+level.
     */
    private fun offset(x: Int, y: Int, level: Int): Int {
        if (x < 0 || y < 0 || level < 0 || level > 3 || x > WORLD - 1 || y > WORLD - 1) return -1
        return offsets[(((x shr 6) shl 8) or (y shr 6)) * 4 + level]
    }

    private fun pair(x: Int, y: Int, level: Int, bit: Int): Boolean {
        val at = offset(x, y, level)
        if (at < 0) return false
        // Uses two bits per tile, ordered by local y and then x. Bit 0 is read for northward (dy >
        // 0) moves and bit 1 for eastward ones. Local (2, 6) with bit 1 gives index (6*64+2)*2+1 =
        // 777, which is byte 97, bit 1.
        val index = (((y and 63) shl 6) or (x and 63)) * 2 + bit
        return (data[at + (index shr 3)].toInt() shr (index and 7)) and 1 != 0
    }

    fun canStep(x: Int, y: Int, level: Int, dx: Int, dy: Int): Boolean {
        // Uses a full byte per tile. Bits 0-3 allow north, east, south and west, and bits 4-7
        // allow north-east, north-west, south-east and south-west, where north means dy > 0 and
        // east means dx > 0.
        if (planeSize == TILE_PLANE) {
            val at = offset(x, y, level)
            if (at < 0) return false
            val bit =
                when {
                    dx == 0 -> if (dy > 0) 0 else 2
                    dy == 0 -> if (dx > 0) 1 else 3
                    dy > 0 -> if (dx > 0) 4 else 5
                    else -> if (dx > 0) 6 else 7
                }
            return (data[at + (((y and 63) shl 6) or (x and 63))].toInt() shr bit) and 1 != 0
        }
        // The two-bit layout stores only north and east edges, so a south or west step reads the
        // shared edge from the tile below or to the left.
        if (dx == 0) return if (dy > 0) pair(x, y, level, 0) else pair(x, y - 1, level, 0)
        if (dy == 0) return if (dx > 0) pair(x, y, level, 1) else pair(x - 1, y, level, 1)
        // A diagonal needs both orthogonal steps out of the start tile and both steps into the
        // target from the two side tiles, so a blocked corner on either side stops it.
        return canStep(x, y, level, dx, 0) &&
            canStep(x, y, level, 0, dy) &&
            canStep(x + dx, y, level, 0, dy) &&
            canStep(x, y + dy, level, dx, 0)
    }

    @Suppress("unused")
    fun canNorth(x: Int, y: Int, level: Int) = canStep(x, y, level, 0, 1)

    @Suppress("unused")
    fun canEast(x: Int, y: Int, level: Int) = canStep(x, y, level, 1, 0)

    @Suppress("unused")
    fun canSouth(x: Int, y: Int, level: Int) = canStep(x, y, level, 0, -1)

    @Suppress("unused")
    fun canWest(x: Int, y: Int, level: Int) = canStep(x, y, level, -1, 0)

    /**
     * True if at least one orthogonal neighbour can be reached; diagonals are not tried.
     */
    fun isOpen(x: Int, y: Int, level: Int): Boolean =
        canNorth(x, y, level) || canEast(x, y, level) || canSouth(x, y, level) || canWest(x, y, level)

    companion object {
        private const val WORLD = 64 * 256
        private const val TILE_PLANE = 64 * 64

        @JvmStatic
        fun decode(gzip: ByteArray): ShortestPathGrid {
            val data = ShortestPathGzip.gunzip(gzip)
            // header: "SPCM" magic, version, region count
            require(
                data.size >= 12 &&
                    data[0] == 83.toByte() &&
                    data[1] == 80.toByte() &&
                    data[2] == 67.toByte() &&
                    data[3] == 77.toByte()
            ) { "not a Shortest Path collision map" }
            // Version 3 stores a byte per tile, 4096 bytes per plane. Version 1 stores two bits
            // per tile, 1024 bytes per plane.
            val version = int(data, 4)
            require(version == 1 || version == 3) { "collision map version $version" }
            val plane = if (version == 3) TILE_PLANE else 1024
            val count = int(data, 8)
            val offsets = IntArray(65536 * 4) { -1 }
            var p = 12
            // Each record is a big-endian 16-bit region id and a level mask byte, followed by one
            // plane per set mask bit in level order; mask 0b0101 stores levels 0 and 2. Offsets
            // point into the decompressed buffer itself, and a repeated id overwrites the earlier
            // offsets.
            for (r in 0 until count) {
                require(p + 3 <= data.size) { "collision map cut short" }
                val id = ((data[p].toInt() and 0xFF) shl 8) or (data[p + 1].toInt() and 0xFF)
                val mask = data[p + 2].toInt() and 0xFF
                p += 3
                for (level in 0 until 4) {
                    if (mask and (1 shl level) != 0) {
                        require(p + plane <= data.size) { "collision map cut short" }
                        offsets[id * 4 + level] = p
                        p += plane
                    }
                }
            }
            return ShortestPathGrid(data, offsets, plane)
        }

        private fun sizeOf(regions: Array<Array<ByteArray?>?>): Int {
            for (planes in regions) {
                // The first non-null plane decides the layout for the whole grid; if there is
                // none, the byte-per-tile size is assumed.
                val plane: ByteArray = planes?.firstNotNullOfOrNull { it } ?: continue
                return plane.size
            }
            return TILE_PLANE
        }

        private fun concat(regions: Array<Array<ByteArray?>?>): ByteArray {
            val parts =
                ArrayList<ByteArray>().apply {
                    for (planes in regions) addAll(planes?.filterNotNull() ?: emptyList())
                }
            val out = ByteArray(parts.sumOf { it.size })
            var position = 0
            for (part in parts) {
                part.copyInto(out, position)
                position += part.size
            }
            return out
        }

        private fun offsetsOf(regions: Array<Array<ByteArray?>?>): IntArray {
            val offsets = IntArray(65536 * 4) { -1 }
            var position = 0
            for (id in regions.indices) {
                val planes = regions[id] ?: continue
                for (level in 0 until minOf(4, planes.size)) {
                    val plane = planes[level] ?: continue
                    offsets[id * 4 + level] = position
                    position += plane.size
                }
            }
            return offsets
        }

        // Reads four bytes big-endian. Callers check the bounds before calling it.
        private fun int(data: ByteArray, at: Int): Int =
            ((data[at].toInt() and 0xFF) shl 24) or
                ((data[at + 1].toInt() and 0xFF) shl 16) or
                ((data[at + 2].toInt() and 0xFF) shl 8) or
                (data[at + 3].toInt() and 0xFF)
    }
}
