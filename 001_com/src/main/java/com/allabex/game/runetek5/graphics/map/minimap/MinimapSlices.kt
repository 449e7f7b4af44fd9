package com.allabex.game.runetek5.graphics.map.minimap

import kotlin.math.max
import kotlin.math.min

/**
 * Slice math for the minimap rasterisers: square blocks stepped over both axes of the map.
 */
object MinimapSlices {

    /**
     * Tiles of scan margin on the west and south sides of each slice.
     */
    const val LOC_MARGIN: Int = 4

    /**
     * Extra tiles to scan above (north) the slice.
     */
    const val LOC_MARGIN_NORTH: Int = 4

    /**
     * Tile edge of a slice block: `sizeX / grid` when that divides both axes evenly, otherwise
     * half of `sizeX`.
     */
    fun blockTiles(sizeX: Int, sizeY: Int, grid: Int): Int {
        // A grid that divides sizeX but gives a block not dividing sizeY falls back too, e.g.
        // 64x96 with grid 3 does not divide 64, so the block is 32.
        if (grid >= 1 && sizeX % grid == 0) {
            val fromGrid = sizeX / grid
            if (fromGrid > 0 && sizeY % fromGrid == 0) {
                return fromGrid
            }
        }
        // With sizeX below 2 this gives 0, and blocks() would then never advance.
        return sizeX / 2
    }

    /**
     * Every `blockTiles` slice origin interleaved `blockX, blockY`, x outer and y inner.
     */
    fun blocks(sizeX: Int, sizeY: Int, blockTiles: Int): IntArray {
        val out = ArrayList<Int>()
        var ox = 0
        // The last block may run past the map edge when blockTiles does not divide the size;
        // prescanRange clamps it.
        while (ox < sizeX) {
            var oz = 0
            while (oz < sizeY) {
                out.add(ox)
                out.add(oz)
                // For 64x64 with 32-tile blocks this yields 0,0 0,32 32,0 32,32.
                oz += blockTiles
            }
            ox += blockTiles
        }
        return out.toIntArray()
    }

    /**
     * Scan range `minX, minY, maxX, maxY` of a block, widened by [LOC_MARGIN] on the west and
     * south and by `northMargin` on the north, clamped to the map.
     */
    fun prescanRange(
        width: Int,
        length: Int,
        blockTiles: Int,
        sizeX: Int,
        sizeY: Int,
        northMargin: Int = LOC_MARGIN_NORTH,
    ): IntArray = intArrayOf(
        max(0, width - LOC_MARGIN),
        max(0, length - LOC_MARGIN),
        min(sizeX, width + blockTiles),
        min(sizeY, length + blockTiles + northMargin),
    )
}
