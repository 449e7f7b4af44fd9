package com.allabex.game.runetek5.graphics.map.minimap

import com.allabex.game.runetek5.graphics.map.worldmap.SanctumMapGeometry
import com.allabex.game.runetek5.graphics.map.worldmap.SanctumRaster

/**
 * Sanctum minimap terrain, cropped from cached hub and sky art.
 */
object SanctumMinimapArt {

    /** Pixels per map tile of the cached art (`minimap-4px.png`). */
    private const val PPT = 4

    /**
     * The pair is published only after both rasters passed the size check, so readers never see
     * half-loaded art.
     */
    @Volatile private var art: Pair<SanctumRaster, SanctumRaster>? = null
    @Volatile private var failed: Boolean = false

    /** Does any part of the region lie on the hub? */
    fun covers(region: MinimapArtRaster.Region): Boolean =
        SanctumMapGeometry.overlapsHub(region.baseX, region.baseY, region.tilesX, region.tilesY)

    /**
     * The region's minimap leaf, or null when the art didn't load or the region is empty or
     * too large.
     */
    fun render(region: MinimapArtRaster.Region): MinimapArtRaster.Pixels? {
        val (hub, sky) = load() ?: return null
        return crop(region, hub, sky)
    }

    private fun load(): Pair<SanctumRaster, SanctumRaster>? {
        val loaded = art
        // Fast path without the lock; failed is checked after art so a success is never hidden.
        if (loaded != null) return loaded
        if (failed) return null
        synchronized(this) {
            // Another thread may have loaded the art while this one waited for the lock.
            art?.let { return it }
            val hub = SanctumRaster.read("minimap-4px.png")
            val sky = SanctumRaster.read("minimap-sky-4px.png")
            val hubSide = 512
            val skySide = 256
            // Tile-to-pixel offsets assume these exact sizes: 128 hub tiles and 64 sky tiles at 4
            // px each.
            if (hub == null || sky == null ||
                hub.width != hubSide || hub.height != hubSide ||
                sky.width != skySide || sky.height != skySide
            ) {
                // Remember the failure so the files aren't read again.
                failed = true
                return null
            }
            return (hub to sky).also { art = it }
        }
    }

    fun crop(
        region: MinimapArtRaster.Region,
        hub: SanctumRaster,
        sky: SanctumRaster,
    ): MinimapArtRaster.Pixels? {
        // Bound the tile area in Long so the pixel buffer size can't overflow; empty or
        // oversized regions give null.
        if (region.tilesX <= 0 || region.tilesY <= 0 ||
            region.tilesX.toLong() * region.tilesY > 256L * 256L
        ) {
            return null
        }
        // The area cap of 65536 tiles keeps this at most 65536*16 pixels, well inside Int.
        val width = region.tilesX * PPT
        val height = region.tilesY * PPT
        val pixels = IntArray(width * height)
        // Region y runs bottom-up (y+ = north); the leaf is top-down.
        for (ty in 0 until region.tilesY) {
            val tileY = region.baseY + ty
            // Tile row 0 (southmost) lands in the bottom PPT pixel rows of the leaf.
            val row = (region.tilesY - 1 - ty) * PPT
            // Rows outside the hub's 128-tile band can't hold hub tiles, so skip the per-tile test.
            val hubRow = tileY - 11584 in 0 until 128
            for (tx in 0 until region.tilesX) {
                val tileX = region.baseX + tx
                val (raster, sx, sy) = if (hubRow && SanctumMapGeometry.inHub(tileX, tileY)) {
                    Triple(
                        hub,
                        SanctumMapGeometry.pixelX(tileX, PPT),
                        SanctumMapGeometry.pixelY(tileY, PPT),
                    )
                } else {
                    Triple(
                        sky,
                        SanctumMapGeometry.skyPixelX(tileX, PPT),
                        SanctumMapGeometry.skyPixelY(tileY, PPT),
                    )
                }
                val x = tx * PPT
                // Copies one PPT-pixel row of the source tile per step; sx and sy are the tile's
                // top-left pixel.
                for (dy in 0 until PPT) {
                    System.arraycopy(
                        raster.argb, (sy + dy) * raster.width + sx,
                        pixels, (row + dy) * width + x,
                        PPT,
                    )
                }
            }
        }
        // Force every pixel opaque.
        for (i in pixels.indices) pixels[i] = pixels[i] or (0xFF shl 24)
        // The count passed is the tile area, e.g. 16x8 tiles gives 128.
        return MinimapArtRaster.Pixels(width, height, pixels, region.tilesX * region.tilesY, true)
    }
}
