package com.allabex.game.runetek5.graphics.map.worldmap

/**
 * Tile and pixel geometry of the Sanctum hub on the world map.
 */
object SanctumMapGeometry {
    /** Absolute west edge of the hub. */
    const val ORIGIN_X: Int = 11584

    /** Absolute south edge of the hub. */
    const val ORIGIN_Y: Int = 11584

    /** Hub span in tiles. */
    const val TILES: Int = 128

    /** North edge used to flip absolute Y (image rows run top to bottom). */
    private const val NORTH_Y: Int = ORIGIN_Y + TILES - 1

    /** Span in tiles after which the sky raster repeats. */
    const val SKY_TILES: Int = 64

    /** Whether an absolute tile lies inside the hub. */
    fun inHub(x: Int, y: Int): Boolean =
        x - ORIGIN_X in 0 until TILES && y - ORIGIN_Y in 0 until TILES

    /** Whether an area's span touches the hub at all. */
    fun overlapsHub(baseX: Int, baseY: Int, tilesX: Int, tilesY: Int): Boolean =
        tilesX > 0 && tilesY > 0 &&
            baseX < ORIGIN_X + TILES && baseX + tilesX > ORIGIN_X &&
            baseY < ORIGIN_Y + TILES && baseY + tilesY > ORIGIN_Y

    /** Left pixel edge of a tile, relative to the hub's west edge. */
    fun pixelX(x: Int, ppt: Int): Int = (x - ORIGIN_X) * ppt

    /** Top pixel edge of a tile, counted down from the hub's north edge. */
    fun pixelY(y: Int, ppt: Int): Int = (NORTH_Y - y) * ppt

    /**
     * Inverse of pixelX; floorDiv keeps pixels left of the hub mapping to tiles west of ORIGIN_X,
     * e.g. px -1 at ppt 4 gives ORIGIN_X - 1.
     */
    fun tileX(px: Int, ppt: Int): Int = ORIGIN_X + Math.floorDiv(px, ppt)

    /**
     * Inverse of pixelY: row 0 is NORTH_Y (11711), so py 8 at ppt 4 gives tile 11709.
     */
    fun tileY(py: Int, ppt: Int): Int = NORTH_Y - Math.floorDiv(py, ppt)

    /** The sky raster repeats, so both axes wrap. */
    fun skyPixelX(x: Int, ppt: Int): Int = Math.floorMod(pixelX(x, ppt), SKY_TILES * ppt)

    /**
     * floorMod keeps the result in 0 until SKY_TILES * ppt even for tiles north of the hub, where
     * pixelY goes negative.
     */
    fun skyPixelY(y: Int, ppt: Int): Int = Math.floorMod(pixelY(y, ppt), SKY_TILES * ppt)
}
