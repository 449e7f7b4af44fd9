package com.allabex.game.runetek5.graphics.map.minimap

import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapArtCoverage
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapArtPack
import java.awt.image.BufferedImage

class MinimapHdDecodeSurfaceClosure internal constructor(
    private val pack: WorldMapArtPack,
    private val coverage: WorldMapArtCoverage,
) : MinimapArtRaster.Source {

    /**
     * Pack geometry is read once at construction, so later changes to the pack are not seen by
     * these getters.
     */
    override val originX = pack.originX
    override val originY = pack.originY
    override val tilesX = pack.tilesX
    override val tilesY = pack.tilesY
    override val chunk = pack.chunk

    override fun covered(mapX: Int, mapY: Int): Boolean = coverage.contains(mapX, mapY)

    /**
     * Decoding goes straight to the pack on every call; nothing here caches the image.
     */
    override fun decode(column: Int, row: Int): BufferedImage = pack.decodeChunk(column, row)
}
