package com.allabex.game.runetek5.graphics.map.minimap

import java.awt.image.BufferedImage

/**
 * Renders the cached world-map art for just the tiles inside a minimap region
 * quadrant, for the minimap panel background.
 *
 * Each visible tile is resolved to a [Placement], translated into source map coordinates and
 * copied as one `PIXELS_PER_TILE x PIXELS_PER_TILE` block out of the [Source] chunk that holds it.
 * Rows are flipped so the output is south-up. Decoded chunks are buffered per call, since
 * neighbouring tiles usually hit the same chunk.
 *
 * The output is an [IntArray] of ARGB texels (`PIXELS_PER_TILE * tilesX` x `PIXELS_PER_TILE *
 * tilesY`) plus the covered-tile count.
 */
object MinimapArtRaster {

    /** Source pixels per tile along each axis. */
    const val PIXELS_PER_TILE = 4

    const val MAX_PIXELS = 1_048_576

    private const val MAX_CHUNKS = 64

    /**
     * A region quadrant.
     *
     * @property baseX world tile x of the quadrant's origin.
     * @property tilesX/tilesY quadrant extents in tiles.
     */
    data class Region(val baseX: Int, val baseY: Int, val tilesX: Int, val tilesY: Int)

    /**
     * One world map's axis-aligned placement: the plane-0 tile rectangle it covers
     * ([gameMinX]..[gameMaxX] x [gameMinY]..[gameMaxY]) and the map rectangle it corresponds to.
     * Both rectangles must have the same extents.
     */
    data class Placement(
        val plane: Int,
        val gameMinX: Int,
        val gameMinY: Int,
        val gameMaxX: Int,
        val gameMaxY: Int,
        val mapMinX: Int,
        val mapMinY: Int,
        val mapMaxX: Int,
        val mapMaxY: Int,
    ) {
        init {
            require(gameMaxX >= gameMinX && gameMaxY >= gameMinY)
            // Equal extents make mapX/mapY a pure translation. Widening to Long keeps the
            // subtraction from overflowing for extreme bounds.
            require(gameMaxX.toLong() - gameMinX == mapMaxX.toLong() - mapMinX)
            require(gameMaxY.toLong() - gameMinY == mapMaxY.toLong() - mapMinY)
        }

        /** Whether this placement owns the game tile; only plane 0 placements own any. */
        fun contains(x: Int, y: Int) =
            plane == 0 && x in gameMinX..gameMaxX && y in gameMinY..gameMaxY

        /** Plane-0 game tile x to its map column. */
        fun mapX(gameX: Int) = mapMinX + (gameX - gameMinX)

        /** Plane-0 game tile y to its map row. */
        fun mapY(gameY: Int) = mapMinY + (gameY - gameMinY)
    }

    /**
     * The decoded source raster, indexed by the same map coordinates
     * [Placement.mapX]/[Placement.mapY] produce. One render samples many blocks out of at
     * most [MAX_CHUNKS] distinct chunks.
     */
    interface Source {
        /** Lowest raster column/row and extents holding colour art. */
        val originX: Int
        val originY: Int
        val tilesX: Int
        val tilesY: Int

        /** Chunk side in pixels. */
        val chunk: Int

        /** Whether the source holds art for the tile at ([mapX], [mapY]). */
        fun covered(mapX: Int, mapY: Int): Boolean

        /**
         * The chunk at 0-based chunk coordinates ([column], [row]), or null when it is absent.
         * [row] 0 is the highest map rows.
         */
        fun decode(column: Int, row: Int): BufferedImage?
    }

    /** @property coveredTiles number of tiles copied from the source. */
    data class Pixels(
        val width: Int,
        val height: Int,
        val argb: IntArray,
        val coveredTiles: Int,
        val paintsLocs: Boolean = false,
    )

    /**
     * Rasterize [region]'s visible cells from [source]. Returns null when no visible cell is
     * covered, when the mask or source bounds are malformed, or when a needed source chunk is
     * absent or too small.
     */
    fun render(
        region: Region,
        visible: BooleanArray,
        placements: List<Placement>,
        source: Source,
    ): Pixels? {
        /**
         * The area is taken as a Long so that tilesX*tilesY cannot overflow before it is compared
         * with the mask size and the 65_536 tile cap.
         */
        val area = region.tilesX.toLong() * region.tilesY
        if (region.tilesX <= 0 || region.tilesY <= 0 ||
            area > 65_536L ||
            visible.size.toLong() != area ||
            source.chunk <= 0 ||
            source.chunk % PIXELS_PER_TILE != 0) { // blocks must not straddle a chunk edge
            return null
        }
        val width = PIXELS_PER_TILE * region.tilesX
        val height = PIXELS_PER_TILE * region.tilesY
        /**
         * The tile cap bounds this at 16*65_536 = 1_048_576 ints, which equals MAX_PIXELS. So
         * width*height cannot overflow Int.
         */
        val pixels = IntArray(width * height)
        val chunks = HashMap<Long, BufferedImage>()
        var covered = 0

        for (tileY in 0 until region.tilesY) {
            for (tileX in 0 until region.tilesX) {
                if (!visible[tileY * region.tilesX + tileX]) continue
                val gameX = region.baseX + tileX
                val gameY = region.baseY + tileY
                // The first matching placement wins when placements overlap. A tile with no
                // plane-0 placement is left as zero (transparent) and is not counted.
                val placement = placements.firstOrNull { it.contains(gameX, gameY) } ?: continue
                // Map coordinates of the tile; tiles outside the source or without art are skipped.
                val mapX = placement.mapX(gameX)
                val mapY = placement.mapY(gameY)
                if (mapX !in source.originX until source.originX + source.tilesX ||
                    mapY !in source.originY until source.originY + source.tilesY ||
                    !source.covered(mapX, mapY)
                ) {
                    continue
                }
                val rsx = (mapX - source.originX) * PIXELS_PER_TILE
                // South-up flip: the block's north edge maps to the source chunk's TOP row.
                val rsy = (source.originY + source.tilesY - 1 - mapY) * PIXELS_PER_TILE
                val chunkX = rsx / source.chunk
                val chunkY = rsy / source.chunk
                // Packs both chunk coordinates into one long, x in the high 32 bits and y in the
                // low 32. Masking y keeps a negative row from sign-extending into the x half.
                val key = chunkX.toLong().shl(32) or (chunkY.toLong() and 0xffff_ffffL)
                val chunk = chunks.getOrPut(key) {
                    // Counting is done before the decode, so a render that touches more than
                    // MAX_CHUNKS distinct chunks fails as a whole rather than returning partial
                    // art.
                    if (chunks.size >= MAX_CHUNKS) return null
                    source.decode(chunkX, chunkY) ?: return null
                }
                val sx = rsx % source.chunk
                val sy = rsy % source.chunk
                // Edge chunks can be narrower than the chunk side. A block that would read past
                // the decoded image fails the whole render rather than being clipped.
                if (sx + PIXELS_PER_TILE > chunk.width || sy + PIXELS_PER_TILE > chunk.height) return null
                // Output rows are flipped too: the southernmost tile row lands at the bottom.
                chunk.getRGB(sx, sy, PIXELS_PER_TILE, PIXELS_PER_TILE, pixels,
                    (region.tilesY - 1 - tileY) * PIXELS_PER_TILE * width + tileX * PIXELS_PER_TILE, width)
                covered++
            }
        }
        /**
         * A region where nothing was copied yields null instead of a fully transparent image.
         */
        if (covered == 0) return null
        return Pixels(width, height, pixels, covered)
    }

    /** Shifts a draw-space x by the start tile's pixel offset. */
    fun bakeX(drawX: Int, startTileX: Int): Int = drawX - PIXELS_PER_TILE * startTileX

    /** Shifts a draw-space y by the difference between quadrant and region heights plus the start tile. */
    fun bakeY(drawY: Int, startTileY: Int, quadrantTiles: Int, regionTilesY: Int): Int =
        drawY + PIXELS_PER_TILE * (quadrantTiles - regionTilesY + startTileY)
}
