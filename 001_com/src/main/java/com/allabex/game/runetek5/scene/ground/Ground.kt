/*
 * Base for a terrain surface built from a grid of corner heights. It turns a scaling into a
 * power-of-two tile size, interpolates heights inside a tile, and leaves tile building, shadows,
 * lights and floor drawing to subclasses. tileHeights, tileUnits and tileScale are fixed at
 * construction and read by getAverageHeight. uploadLight by default just calls resetLight, and
 * prepareLight does nothing unless overridden.
 */
package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.scene.tile.WaterTile

import kotlin.jvm.JvmField

abstract class Ground(
    @JvmField public val width: Int,
    @JvmField public val length: Int,
    scaling: Int,
    @JvmField public val tileHeights: Array<IntArray>,
) {

    /**
     * Tile edge length in height units; it always equals 1 shl tileScale, so it is a power of two.
     */
    @JvmField
    public val tileUnits: Int

    @JvmField
    public val tileScale: Int

    init {
        // Number of halvings needed to bring the scaling down to 1 (log2 of the scaling)
        var scale = 0
        var currentScaling = scaling
        while (currentScaling > 1) {
            scale++
            currentScaling = currentScaling shr 1
        }
        // Non-powers of two round down: scaling 100 halves six times (50, 25, 12, 6, 3, 1), giving
        // tileScale 6 and tileUnits 64. A scaling of 1 or below gives tileScale 0 and tileUnits 1.
        tileUnits = 1 shl scale
        tileScale = scale
    }

    abstract fun setTileShadow(tileX: Int, tileY: Int, displacement: Int)

    abstract fun addBlendedTile(
        tileX: Int,
        tileY: Int,
        offsetsX: IntArray?,
        lightGroundOffsetsA: IntArray?,
        offsetsZ: IntArray?,
        lightGroundOffsetsB: IntArray?,
        mainColors: IntArray,
        blendColors: IntArray?,
        waterMaterials: IntArray,
        waterScaling: IntArray,
        waterTile: WaterTile?,
        hasShadows: Boolean,
    )

    abstract fun calculateBlockTiles(
        x: Int,
        y: Int,
        sizesX: IntArray,
        heightOffsets: IntArray?,
        sizesY: IntArray,
        unused: IntArray?,
        trianglesA: IntArray,
        trianglesB: IntArray,
        trianglesC: IntArray,
        floorColor: IntArray,
        minimapColor: IntArray?,
        overlayTextureIds: IntArray,
        textureScales: IntArray,
        waterTile: WaterTile?,
    )

    abstract fun resetLight()

    open fun prepareLight() {
    }

    open fun uploadLight() {
        resetLight()
    }

    /**
     * Bilinear height at a point in height units. It blends the four corner heights of the tile
     * containing the point, first along x for the south and north edges, then along y, and returns
     * 0 outside the grid. It reads column ssx+1 and row ssy+1, so tileHeights needs width+1 by
     * length+1 entries.
     */
    public fun getAverageHeight(x: Int, y: Int): Int {
        val ssx = x shr tileScale
        val ssy = y shr tileScale
        if (ssx >= 0 && ssy >= 0 && ssx <= width - 1 && ssy <= length - 1) {
            val lx = x and tileUnits - 1
            val ly = y and tileUnits - 1
            // The shr applies to the whole sum, because infix shr binds looser than + and *. With
            // tileUnits 128, lx 64 and corner heights 0 and 256, p1 = (0*64 + 64*256) shr 7 = 128.
            val p1 = tileHeights[ssx][ssy] * (tileUnits - lx) + lx * tileHeights[ssx + 1][ssy] shr tileScale
            val p2 = tileHeights[ssx][ssy + 1] * (tileUnits - lx) + tileHeights[ssx + 1][ssy + 1] * lx shr tileScale
            return p2 * ly + p1 * (tileUnits - ly) shr tileScale
        }
        return 0
    }

    abstract fun addShadow(shadow: Shadow?, scaledX: Int, averageHeight: Int, scaledY: Int)

    abstract fun removeShadow(shadow: Shadow?, x: Int, groundOffset: Int, y: Int)

    abstract fun hasRenderingShadows(shadow: Shadow?, x: Int, planesHeightDelta: Int, y: Int): Boolean

    abstract fun addLight(light: PointLight, lightDisplacement: IntArray)

    abstract fun renderMinimapFloor(
        centerOffsetX: Int,
        centerOffsetY: Int,
        tilesStartX: Int,
        tilesStartY: Int,
        tilesEndX: Int,
        tilesEndY: Int,
        visibleTiles: Array<BooleanArray>,
    )

    abstract fun renderFloor(
        cameraGridX: Int,
        cameraGridY: Int,
        visibleTileRange: Int,
        tilesOnScreen: Array<BooleanArray>,
        belowLowestPlane: Boolean,
    )

    /**
     * Raw corner height with no bounds check, unlike getAverageHeight.
     */
    public fun getHeight(x: Int, y: Int): Int {
        return tileHeights[x][y]
    }

    abstract fun createShadowAt(x: Int, y: Int, shadow: Shadow?): Shadow?

    open fun hasRenderableFloor(): Boolean {
        return true
    }
}
