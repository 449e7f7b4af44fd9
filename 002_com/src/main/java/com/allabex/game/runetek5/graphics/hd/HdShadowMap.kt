/*
 * Keeps a byte-per-texel shade map of the HD ground, with a one-texel border on every side, split
 * into HdShadowTile textures of 128 by 128 texels. addShadow and removeShadow clip an HdShadow
 * footprint to the map's interior, add or subtract its shade through GlShadowMap's helpers, then
 * flag each tile the clipped box touches for texture regeneration. shouldApplyShadow runs the same
 * clipping as a query. renderShadowOverlay draws the tiles over the visible ground, one texture
 * matrix per tile. It dereferences the tiles unchecked, so initializeShadowTiles must run first;
 * the add and remove paths only skip invalidation while the tiles are absent.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.cache.node.lru.Shadow

import com.allabex.game.runetek5.graphics.gl.GlShadowMap.Companion.addShadowData
import com.allabex.game.runetek5.graphics.gl.GlShadowMap.Companion.containsUnshadowedBlock
import com.allabex.game.runetek5.graphics.gl.GlShadowMap.Companion.subtractShadowData
import com.allabex.game.runetek5.graphics.hd.gl.HdGl

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic


class HdShadowMap {

    /**
     * Row stride of shadowMapperData in texels: the ground's extent in shadow texels plus the two
     * border columns.
     */
    @JvmField
    val width: Int
    /**
     * Row-major at z * width + x; the clipped writes never touch rows 0 and length - 1 or columns
     * 0 and width - 1.
     */
    @JvmField
    val shadowMapperData: ByteArray

    private val length: Int
    private val glToolkit: HdToolkit
    private val sizeX: Int
    private val sizeY: Int
    private val glGround: HdGround
    /**
     * Null until initializeShadowTiles; indexed [x][z] in shadow-tile units.
     */
    private var shadowTiles: Array<Array<HdShadowTile?>?>? = null

    /**
     * A shadow tile spans 1 shl sizeShift ground tiles along each axis.
     */
    private val sizeShift: Int

    constructor(glToolkit: HdToolkit?, glGround: HdGround?) : super() {
        this.glToolkit = glToolkit!!
        this.glGround = glGround!!
        // For example a ground 104 tiles wide with tileUnits 128 and shadowScaleShift 2 gives
        // (13312 shr 2) + 2 = 3330.
        width = ((glGround.width * glGround.tileUnits) shr glToolkit.shadowScaleShift) + 2
        length = ((glGround.length * glGround.tileUnits) shr glToolkit.shadowScaleShift) + 2
        shadowMapperData = ByteArray((width * length))
        // For example tileScale 7 and shadowScaleShift 2 give 7 + 2 - 7 = 2, so four ground tiles
        // per tile side.
        sizeShift = (7 + glToolkit.shadowScaleShift) - glGround.tileScale
        // The shift drops a partial tile at the far edge, so ground past sizeX shl sizeShift gets
        // no tile.
        sizeX = glGround.width shr sizeShift
        sizeY = glGround.length shr sizeShift
    }

    public fun removeShadow(ground: Shadow?, offsetX: Int, offsetZ: Int) {
        ground as HdShadow
        // The +1 steps past the left and top border into map coordinates.
        var offsetX = offsetX + ground.startX + 1
        var offsetZ = offsetZ + ground.startZ + 1
        var mapPos = width * offsetZ + offsetX
        var shadowPos = 0
        var rowAdd = 0
        var shadowWidth = ground.sizeX
        var shadowHeight = ground.sizeZ
        // mapAdd is added after each row to reach the next map row; rowAdd is the count of clipped
        // shade bytes skipped per footprint row.
        var mapAdd = width - shadowWidth
        // Rows above the interior are cut: offsetZ -2 gives adjust 3, so three shade rows are
        // skipped and drawing starts at map row 1.
        if (offsetZ <= 0) {
            var offsetAdjust = (1 - offsetZ)
            shadowPos += offsetAdjust * shadowWidth
            shadowHeight -= offsetAdjust
            offsetZ = 1
            mapPos += offsetAdjust * width
        }
        // The last written row is length - 2: with length 10, offsetZ 7 and height 4, adjust is 2
        // and rows 7 and 8 remain.
        if (length <= (offsetZ + shadowHeight)) {
            var offsetAdjust = (offsetZ + shadowHeight + 1 - length)
            shadowHeight -= offsetAdjust
        }
        // Clipped columns widen both skips, so shade and map rows stay aligned.
        if (offsetX <= 0) {
            var offsetAdjust = (1 - offsetX)
            shadowWidth -= offsetAdjust
            shadowPos += offsetAdjust
            mapAdd += offsetAdjust
            rowAdd = offsetAdjust
            mapPos += offsetAdjust
            offsetX = 1
        }
        if (width <= (offsetX + shadowWidth)) {
            var offsetAdjust = (offsetX + shadowWidth + 1 - width)
            rowAdd += offsetAdjust
            mapAdd += offsetAdjust
            shadowWidth -= offsetAdjust
        }
        // A footprint wholly outside the interior, or empty, changes nothing.
        if (shadowWidth > 0 && shadowHeight > 0) {
            subtractShadowData(shadowPos, shadowMapperData, shadowHeight, mapPos, mapAdd, rowAdd, ground.shade, shadowWidth)
            invalidateShadowTiles(shadowHeight, shadowWidth, offsetX, offsetZ)
        }
    }

    /**
     * Tile columns start at texel 1, hence the -1 before shifting; x 120 and width 20 cover texels
     * 120 to 139, so startX is 119 shr 7 = 0 and endX is 138 shr 7 = 1.
     */
    private fun invalidateShadowTiles(length: Int, width: Int, x: Int, z: Int) {
        // Before initializeShadowTiles there is nothing to invalidate; the tiles will build from
        // the current data.
        if (shadowTiles == null) {
            return
        }

        // Tiles cover 128 map texels each
        var startX = (x - 1) shr 7
        var endX = (width + x - 1 - 1) shr 7
        var startZ = (z - 1) shr 7
        var endZ = (length + z - 1 - 1) shr 7
        for (i in startX..endX) {
            var shadowTiles = shadowTiles!![i]!!
            for (j in startZ..endZ) {
                var gl = shadowTiles[j]!!
                gl.needsTextureRegeneration = true
            }
        }
    }

    public fun shouldApplyShadow(x: Int, z: Int, ground: Shadow?): Boolean {
        ground as HdShadow
        var zNew = z + ground.startZ + 1
        var xTemp = x + ground.startX + 1
        var shadowPos = width * zNew + xTemp
        // Here shadowWidth counts rows (sizeZ) and shadowLength counts columns (sizeX); the
        // clipping matches removeShadow's.
        var shadowWidth = ground.sizeZ
        var shadowLength = ground.sizeX
        var shadowAddModifier = width - shadowLength
        if (zNew <= 0) {
            var offsetAdjust = (1 - zNew)
            shadowWidth -= offsetAdjust
            zNew = 1
            shadowPos += width * offsetAdjust
        }
        if (length <= (zNew + shadowWidth)) {
            var offsetAdjust = (zNew + shadowWidth + 1 - length)
            shadowWidth -= offsetAdjust
        }
        if (xTemp <= 0) {
            var offsetAdjust = (1 - xTemp)
            shadowLength -= offsetAdjust
            shadowPos += offsetAdjust
            shadowAddModifier += offsetAdjust
            xTemp = 1
        }
        if (width <= (xTemp + shadowLength)) {
            var offsetAdjust = (xTemp + shadowLength + 1 - width)
            shadowLength -= offsetAdjust
            shadowAddModifier += offsetAdjust
        }
        if (shadowLength > 0 && shadowWidth > 0) {
            shadowAddModifier += width * 7
            return containsUnshadowedBlock(shadowAddModifier, shadowWidth, shadowLength, shadowPos, shadowMapperData)
        } else {
            // False when the clipped box is empty.
            return false
        }
    }

    /**
     * Draws each shadow tile's texture over ground tiles that lie within visibleRange of the
     * camera and are marked in tilesOnScreen, with lighting and depth writes off and colour op 1,
     * which loads replace.
     */
    public fun renderShadowOverlay(belowLowestPlane: Boolean, tilesOnScreen: Array<BooleanArray?>?, visibleRange: Int, cameraGridY: Int, cameraGridX: Int) {
        glToolkit.setLightingEnabled(false)
        glToolkit.setDepthMask(false)
        glToolkit.renderTexture(-2)
        glToolkit.setColourOp(1)
        glToolkit.setBlendMode(1)
        // One over the world span of a shadow tile: shadowScale times 128 texels.
        val zoomLevel = (1.0f / ((glToolkit.shadowScale * 128)).toFloat())
        // This branch draws whole tiles; the other draws only the index lists of the visible
        // ground tiles.
        if (belowLowestPlane) {
            for (z in 0..<sizeY) {
                val zStart = (z shl sizeShift)
                val zEnd = ((z + 1) shl sizeShift)
                for (x in 0..<sizeX) {
                    val xStart = (x shl sizeShift)
                    val xEnd = ((x + 1) shl sizeShift)
                    var anyVisible = false
                    // The label marks the outer worldX loop, so the break leaves both loops at the
                    // first visible ground tile.
                    zLoop@ for (worldX in xStart..<xEnd) {
                        if (worldX - cameraGridX < -visibleRange || visibleRange < worldX - cameraGridX) continue@zLoop
                        for (worldZ in zStart..<zEnd) {
                            if (-visibleRange <= worldZ - cameraGridY) {
                                if (worldZ - cameraGridY <= visibleRange) {
                                    // tilesOnScreen is indexed relative to the camera, so offset 0
                                    // is -visibleRange.
                                    if (tilesOnScreen!![worldX + visibleRange - cameraGridX]!![worldZ + visibleRange - cameraGridY]) {
                                        anyVisible = true
                                        break@zLoop
                                    }
                                }
                            }
                        }
                    }
                    if (!anyVisible) continue
                    HdGl.glMatrixMode(5890)
                    HdGl.glLoadIdentity()
                    HdGl.glScalef(zoomLevel, zoomLevel, 1.0f)
                    // Texture s becomes worldX times zoomLevel minus x, the position across tile x
                    // in tile widths, and likewise t along z.
                    HdGl.glTranslatef(-x / zoomLevel, -z / zoomLevel, 1.0f)
                    HdGl.glMatrixMode(5888)
                    var shadowTile = shadowTiles!![x]!![z]
                    shadowTile!!.drawShadow()
                }
            }
        } else {
            for (z in 0..<sizeY) {
                val zStart = (z shl sizeShift)
                val zEnd = ((z + 1) shl sizeShift)
                for (x in 0..<sizeX) {
                    var drawn = 0
                    val xStart = (x shl sizeShift)
                    val xEnd = ((x + 1) shl sizeShift)
                    // The toolkit's shared textureBuffer is rewound and refilled for each tile.
                    val textureBuffer = glToolkit.textureBuffer
                    textureBuffer!!.currentPosition = 0
                    for (worldZ in zStart..<zEnd) {
                        if (-visibleRange <= worldZ - cameraGridY && worldZ - cameraGridY <= visibleRange) {
                            // vertexIndex advances for every worldX, visible or not, so it stays
                            // at glGround.width * worldZ + worldX.
                            var vertexIndex = glGround.width * worldZ + xStart
                            for (worldX in xStart..<xEnd) {
                                if (-visibleRange <= worldX - cameraGridX && worldX - cameraGridX <= visibleRange) {
                                    if (tilesOnScreen!![worldX + visibleRange - cameraGridX]!![worldZ + visibleRange - cameraGridY]) {
                                        val indices = glGround.tileVertexIndices[vertexIndex]
                                        if (indices != null) {
                                            // Indices are written in the byte order the toolkit
                                            // reports, as unsigned 16-bit values.
                                            if (glToolkit.bigEndianess) {
                                                for (i in indices.indices) {
                                                    drawn++
                                                    textureBuffer.writeShort(indices[i].toInt() and 0xFFFF)
                                                }
                                            } else {
                                                for (i in indices.indices) {
                                                    textureBuffer.writeShortLittle(indices[i].toInt() and 0xFFFF)
                                                    drawn++
                                                }
                                            }
                                        }
                                    }
                                }
                                vertexIndex++
                            }
                        }
                    }
                    // drawn counts indices, not ground tiles; a tile with none is not drawn.
                    if (drawn > 0) {
                        HdGl.glMatrixMode(5890)
                        HdGl.glLoadIdentity()
                        HdGl.glScalef(zoomLevel, zoomLevel, 1.0f)
                        HdGl.glTranslatef(-x / zoomLevel, -z / zoomLevel, 1.0f)
                        HdGl.glMatrixMode(5888)
                        val tile = shadowTiles!![x]!![z]
                        tile!!.drawShadowWithIndices(textureBuffer.buffer, drawn)
                    }
                }
            }
        }
        // Restores the identity texture matrix so later draws keep their own texture coordinates.
        HdGl.glMatrixMode(5890)
        HdGl.glLoadIdentity()
        HdGl.glMatrixMode(5888)
    }


    public fun initializeShadowTiles() {
        // Every cell is filled below, so later [x][z] reads find a tile.
        shadowTiles = Array<Array<HdShadowTile?>?>(sizeX) { arrayOfNulls<HdShadowTile>(sizeY) }
        for (shadowY in 0..<sizeY) {
            for (shadowX in 0..<sizeX) {
                val shadowTile = shadowTiles!![shadowX]
                // The texel origin 1 + index * 128 skips the map's border.
                shadowTile!![shadowY] = HdShadowTile(glToolkit, this, glGround, shadowX, shadowY, sizeShift, 1 + shadowX * 128, 1 + shadowY * 128)
            }
        }
    }

    /**
     * Mirrors removeShadow: offset stands for shadowPos, destHeightDiff for rowAdd and mapSkip for
     * mapAdd, with the same clipping.
     */
    public fun addShadow(x: Int, z: Int, shadow: Shadow?) {
        shadow as HdShadow
        var shadowX = shadow.startX
        var shadowZ = shadow.startZ
        var shadowData = shadow.shade
        var zPos = z + shadowZ + 1
        var xPos = x + shadowX + 1
        var mapPos = width * zPos + xPos
        var shadowWidth = shadow.sizeX
        var shadowLength = shadow.sizeZ
        var mapSkip = width - shadowWidth
        var offset = 0
        if (zPos <= 0) {
            var adjust = (1 - zPos)
            offset += shadowWidth * adjust
            shadowLength -= adjust
            zPos = 1
            mapPos += width * adjust
        }
        var destHeightDiff = 0
        if (zPos + shadowLength >= length) {
            var adjust = (zPos + shadowLength + 1 - length)
            shadowLength -= adjust
        }
        if (xPos <= 0) {
            var adjust = (1 - xPos)
            shadowWidth -= adjust
            mapPos += adjust
            offset += adjust
            xPos = 1
            destHeightDiff = adjust
            mapSkip += adjust
        }
        if (width <= shadowWidth + xPos) {
            var adjust = (shadowWidth + xPos + 1 - width)
            shadowWidth -= adjust
            destHeightDiff += adjust
            mapSkip += adjust
        }
        if (shadowWidth > 0 && shadowLength > 0) {
            addShadowData(destHeightDiff, offset, shadowData, shadowWidth, shadowMapperData, shadowLength, mapPos, mapSkip)
            invalidateShadowTiles(shadowLength, shadowWidth, xPos, zPos)
        }
    }
}
