/*
 * Keeps a byte-per-texel shadow map over the whole ground, with a one-texel border. addShadow adds
 * each GlShadow's shade bytes into it at a given offset and removeShadow subtracts them, both
 * clipped to the interior. Each change goes through markDirty, which bumps shadowVersion and
 * records a dirty rectangle; once initializeShadowTiles has built the grid of ShadowTileGL
 * objects, the change also flags the tiles it touches for texture regeneration.
 * renderShadowOverlay draws those tiles for the visible ground, so initializeShadowTiles must run
 * before it, and shouldApplyShadow samples the map under a shadow's footprint for zero texels.
 */
package com.allabex.game.runetek5.graphics.gl

import com.allabex.game.runetek5.cache.node.lru.GlShadow
import com.allabex.game.runetek5.cache.node.lru.Shadow
import com.allabex.game.runetek5.graphics.shadow.ShadowTileGL
import com.allabex.game.runetek5.scene.ground.GlGround

import prinevio.OpenGL

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!mha")
class GlShadowMap {

    /**
     * Row stride of shadowMapperData in texels, border included; the texel at (x, z) is at width *
     * z + x.
     */
    @JvmField
    val width: Int
    @JvmField
    val shadowMapperData: ByteArray

    /**
     * Number of rows in shadowMapperData, border included.
     */
    @JvmField
    val length: Int

    /** Bumped on every change of shadowMapperData; renderers compare it with the version they uploaded. */
    @JvmField
    var shadowVersion: Int = 0

    /** Whether shadowMapperData changed since a renderer last collected the changes (it clears this). */
    @JvmField
    var dirty: Boolean = false

    /**
     * Changed rectangles as (x0, y0, x1, y1) quadruples, ends exclusive. A count of 0 with dirty set
     * means the change is the bounding box dirtyMinX..dirtyMaxX, dirtyMinY..dirtyMaxY.
     */
    @JvmField
    val dirtyRects: IntArray = IntArray(MAX_DIRTY_RECTS * 4)

    /**
     * Number of quadruples stored in dirtyRects; it drops to 0 when a seventeenth would be added,
     * leaving only the bounding box.
     */
    @JvmField
    var dirtyRectCount: Int = 0

    /**
     * These four hold the bounding box of every change since dirty was last set, min inclusive and
     * max exclusive; they are kept current even while rectangles are being collected.
     */
    @JvmField
    var dirtyMinX: Int = 0

    @JvmField
    var dirtyMinY: Int = 0

    @JvmField
    var dirtyMaxX: Int = 0

    @JvmField
    var dirtyMaxY: Int = 0
    private val glToolkit: GlToolkit
    /**
     * Number of shadow tiles across and down; initializeShadowTiles and renderShadowOverlay walk
     * exactly this grid.
     */
    private val sizeX: Int
    private val sizeY: Int
    private val glGround: GlGround
    /**
     * Indexed [x][z] by shadow tile; while null, invalidateShadowTiles only marks the map dirty
     * and flags no tiles.
     */
    @OriginalMember(owner = "client!mha", name = "n", descriptor = "[[Lclient!sm;")
    private var shadowTiles: Array<Array<ShadowTileGL?>?>? = null

    private val sizeShift: Int

    /**
     * Both arguments must be non-null, since the !! below throws otherwise.
     */
    @OriginalMember(owner = "client!mha", name = "<init>", descriptor = "(Lclient!qo;Lclient!ed;)V")
    constructor(glToolkit: GlToolkit?, glGround: GlGround?) : super() {
        this.glToolkit = glToolkit!!
        this.glGround = glGround!!
        // The +2 adds a one-texel border on each side. Add and remove clip their writes to
        // 1..width-2 and 1..length-2, hence the +1 on every shadow position. Example: width 104,
        // tileUnits 128 and shadowScale 1 give 6658.
        width = ((glGround.width * glGround.tileUnits) shr glToolkit.shadowScale) + 2
        length = ((glGround.length * glGround.tileUnits) shr glToolkit.shadowScale) + 2
        // Row-major with stride width, and all zero at the start.
        shadowMapperData = ByteArray((width * length))
        // Each shadow tile spans 1 shl sizeShift ground tiles. Example: tileScale 7 and
        // shadowScale 1 give sizeShift 1. Ground tiles past a whole multiple are dropped by
        // sizeX and sizeY.
        sizeShift = (7 + glToolkit.shadowScale) - glGround.tileScale
        sizeX = glGround.width shr sizeShift
        sizeY = glGround.length shr sizeShift
    }

    /**
     * Byte addition and subtraction both wrap modulo 256, so removing a shadow with the same
     * offsets it was added with restores each texel exactly, even if the sum overflowed in
     * between.
     */
    @OriginalMember(owner = "client!mha", name = "a", descriptor = "(Lclient!r;III)V")
    public fun removeShadow(ground: Shadow?, offsetX: Int, offsetZ: Int) {
        ground as GlShadow
        // The +1 moves from shadow coordinates to map coordinates past the border texel.
        var offsetX = offsetX + ground.startX + 1
        var offsetZ = offsetZ + ground.startZ + 1
        var mapPos = width * offsetZ + offsetX
        var shadowPos = 0
        var rowAdd = 0
        var shadowWidth = ground.sizeX
        var shadowHeight = ground.sizeZ
        var mapAdd = width - shadowWidth
        // Clips rows above the interior by skipping 1 - offsetZ source rows and starting at row 1.
        // Example: offsetZ -2 with 5 rows skips 3 and leaves 2.
        if (offsetZ <= 0) {
            var offsetAdjust = (1 - offsetZ)
            shadowPos += offsetAdjust * shadowWidth
            shadowHeight -= offsetAdjust
            offsetZ = 1
            mapPos += offsetAdjust * width
        }
        // Trims the height so the last written row is length - 2, leaving the bottom border row
        // untouched.
        if (length <= (offsetZ + shadowHeight)) {
            var offsetAdjust = (offsetZ + shadowHeight + 1 - length)
            shadowHeight -= offsetAdjust
        }
        // Clipping the left edge shortens each row, so the source skip rowAdd and the map skip
        // mapAdd both grow by the clipped count. Example: width 10, offsetX -2 and 5 columns clip
        // 3, write x 1..2, and give mapAdd 8, which is width - 2.
        if (offsetX <= 0) {
            var offsetAdjust = (1 - offsetX)
            shadowWidth -= offsetAdjust
            shadowPos += offsetAdjust
            mapAdd += offsetAdjust
            rowAdd = offsetAdjust
            mapPos += offsetAdjust
            offsetX = 1
        }
        // Trims the row so its last written column is width - 2.
        if (width <= (offsetX + shadowWidth)) {
            var offsetAdjust = (offsetX + shadowWidth + 1 - width)
            rowAdd += offsetAdjust
            mapAdd += offsetAdjust
            shadowWidth -= offsetAdjust
        }
        // Nothing is written or marked when the footprint lies wholly in the border or off the
        // map.
        if (shadowWidth > 0 && shadowHeight > 0) {
            // The arguments follow subtractShadowData's parameter order: source start, map, row
            // count, map start, map row skip, source row skip, shade and row width.
            subtractShadowData(shadowPos, shadowMapperData, shadowHeight, mapPos, mapAdd, rowAdd, ground.shade, shadowWidth)
            invalidateShadowTiles(shadowHeight, shadowWidth, offsetX, offsetZ)
        }
    }

    @OriginalMember(owner = "client!mha", name = "a", descriptor = "(IIIII)V")
    private fun invalidateShadowTiles(length: Int, width: Int, x: Int, z: Int) {
        // Dirty rectangles use map coordinates with exclusive ends, border included.
        markDirty(x, z, x + width, z + length)
        if (shadowTiles == null) {
            return
        }

        // Tiles cover 128 map texels each
        var startX = (x - 1) shr 7
        // Subtracting 1 undoes the border, and each end uses the last changed texel, not one past
        // it. Example: x 100 with width 50 covers tiles 0 to 1, while x 1 with width 128 stays in
        // tile 0.
        var endX = (width + x - 1 - 1) shr 7
        var startZ = (z - 1) shr 7
        var endZ = (length + z - 1 - 1) shr 7
        for (i in startX..endX) {
            var shadowTiles = shadowTiles!![i]!!
            for (j in startZ..endZ) {
                // The !! throws if a tile in the range was never created.
                var gl = shadowTiles[j]!!
                gl.needsTextureRegeneration = true
            }
        }
    }

    @OriginalMember(owner = "client!mha", name = "a", descriptor = "(IBILclient!r;)Z")
    public fun shouldApplyShadow(x: Int, z: Int, ground: Shadow?): Boolean {
        ground as GlShadow
        var zNew = z + ground.startZ + 1
        var xTemp = x + ground.startX + 1
        var shadowPos = width * zNew + xTemp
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
            // Adding seven more rows to the row skip makes the sampler move eight rows down after
            // each sampled row.
            shadowAddModifier += width * 7
            return containsUnshadowedBlock(shadowAddModifier, shadowWidth, shadowLength, shadowPos, shadowMapperData)
        } else {
            return false
        }
    }

    @OriginalMember(owner = "client!mha", name = "a", descriptor = "(ZI[[ZIII)V")
    public fun renderShadowOverlay(belowLowestPlane: Boolean, tilesOnScreen: Array<BooleanArray?>?, visibleRange: Int, cameraGridY: Int, cameraGridX: Int) {
        // Turns off lighting and depth writes and sets the texture, combine and blend state for
        // every tile; of this state, only the matrix is reset at the end.
        glToolkit.setLightingEnabled(false)
        glToolkit.setDepthMask(false)
        glToolkit.renderTexture(-2)
        glToolkit.loadTextureCombineMode(1)
        glToolkit.setBlendMode(1)
        // Example: shadowScale 1 gives 1/128.
        val zoomLevel = (1.0f / ((glToolkit.shadowScale * 128)).toFloat())
        // In this branch a shadow tile is drawn whole as soon as any one of its ground tiles is in
        // range and on screen.
        if (belowLowestPlane) {
            for (z in 0..<sizeY) {
                val zStart = (z shl sizeShift)
                val zEnd = ((z + 1) shl sizeShift)
                for (x in 0..<sizeX) {
                    val xStart = (x shl sizeShift)
                    val xEnd = ((x + 1) shl sizeShift)
                    var anyVisible = false
                    // Despite its label, this loop runs over worldX: the continue skips
                    // out-of-range columns, and the break ends the search at the first visible
                    // tile.
                    zLoop@ for (worldX in xStart..<xEnd) {
                        if (worldX - cameraGridX < -visibleRange || visibleRange < worldX - cameraGridX) continue@zLoop
                        for (worldZ in zStart..<zEnd) {
                            if (-visibleRange <= worldZ - cameraGridY) {
                                if (worldZ - cameraGridY <= visibleRange) {
                                    if (tilesOnScreen!![worldX + visibleRange - cameraGridX]!![worldZ + visibleRange - cameraGridY]) {
                                        anyVisible = true
                                        break@zLoop
                                    }
                                }
                            }
                        }
                    }
                    if (!anyVisible) continue
                    // Scales by zoomLevel and then translates by the tile index over zoomLevel, so
                    // a coordinate u becomes u * zoomLevel - x. Example: zoomLevel 1/128 and x 2
                    // map u 256 to 0 and u 384 to 1. The mode is switched back before drawing.
                    OpenGL.glMatrixMode(5890)
                    OpenGL.glLoadIdentity()
                    OpenGL.glScalef(zoomLevel, zoomLevel, 1.0f)
                    OpenGL.glTranslatef(-x / zoomLevel, -z / zoomLevel, 1.0f)
                    OpenGL.glMatrixMode(5888)
                    var shadowTile = shadowTiles!![x]!![z]
                    shadowTile!!.drawShadow()
                }
            }
        } else {
            // Otherwise only the visible ground tiles are drawn, by gathering their material
            // indices for each shadow tile.
            for (z in 0..<sizeY) {
                val zStart = (z shl sizeShift)
                val zEnd = ((z + 1) shl sizeShift)
                for (x in 0..<sizeX) {
                    var drawn = 0
                    val xStart = (x shl sizeShift)
                    val xEnd = ((x + 1) shl sizeShift)
                    val textureBuffer = glToolkit.textureBuffer
                    // The buffer is shared by all shadow tiles, so rewinding it discards the
                    // previous tile's indices.
                    textureBuffer!!.currentPosition = 0
                    for (worldZ in zStart..<zEnd) {
                        if (-visibleRange <= worldZ - cameraGridY && worldZ - cameraGridY <= visibleRange) {
                            // Row-major index of ground tile (xStart, worldZ); it advances for
                            // every column, visible or not, so that it stays aligned with worldX.
                            var vertexIndex = glGround.width * worldZ + xStart
                            for (worldX in xStart..<xEnd) {
                                if (-visibleRange <= worldX - cameraGridX && worldX - cameraGridX <= visibleRange) {
                                    if (tilesOnScreen!![worldX + visibleRange - cameraGridX]!![worldZ + visibleRange - cameraGridY]) {
                                        val indices = glGround.materialIndices[vertexIndex]
                                        if (indices != null) {
                                            // Writes each index as an unsigned 16-bit value in the
                                            // byte order that bigEndianess selects; drawn counts
                                            // indices, not tiles.
                                            if (glToolkit.bigEndianess) {
                                                for (i in indices.indices) {
                                                    drawn++
                                                    textureBuffer.writeShort(indices[i].toInt() and 0xFFFF)
                                                }
                                            } else {
                                                for (i in indices.indices) {
                                                    textureBuffer.writeShortLE(indices[i].toInt() and 0xFFFF)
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
                    // Shadow tiles with no visible indexed ground are skipped without touching the
                    // matrix.
                    if (drawn > 0) {
                        OpenGL.glMatrixMode(5890)
                        OpenGL.glLoadIdentity()
                        OpenGL.glScalef(zoomLevel, zoomLevel, 1.0f)
                        OpenGL.glTranslatef(-x / zoomLevel, -z / zoomLevel, 1.0f)
                        OpenGL.glMatrixMode(5888)
                        val tile = shadowTiles!![x]!![z]
                        // Passes the buffer's backing array and the number of indices written into
                        // it for this tile.
                        tile!!.drawShadowWithIndices(textureBuffer.buffer, drawn)
                    }
                }
            }
        }
        // Resets the matrix used for tile placement and switches the mode back, so later drawing
        // does not inherit the last tile's transform.
        OpenGL.glMatrixMode(5890)
        OpenGL.glLoadIdentity()
        OpenGL.glMatrixMode(5888)
    }


    @OriginalMember(owner = "client!mha", name = "a", descriptor = "(I)V")
    public fun initializeShadowTiles() {
        shadowTiles = Array<Array<ShadowTileGL?>?>(sizeX) { arrayOfNulls<ShadowTileGL>(sizeY) }
        for (shadowY in 0..<sizeY) {
            for (shadowX in 0..<sizeX) {
                val shadowTile = shadowTiles!![shadowX]
                shadowTile!![shadowY] = ShadowTileGL(glToolkit, this, glGround, shadowX, shadowY, sizeShift, 1 + shadowX * 128, 1 + shadowY * 128)
            }
        }
    }

    @OriginalMember(owner = "client!mha", name = "a", descriptor = "(IIBLclient!r;)V")
    public fun addShadow(x: Int, z: Int, shadow: Shadow?) {
        shadow as GlShadow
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
        // Starts at zero and gains the left and right clip counts, since clipped columns are
        // skipped in the source rows.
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
            // The arguments follow addShadowData's parameter order, which differs from
            // subtractShadowData's.
            addShadowData(destHeightDiff, offset, shadowData, shadowWidth, shadowMapperData, shadowLength, mapPos, mapSkip)
            invalidateShadowTiles(shadowLength, shadowWidth, xPos, zPos)
        }
    }

    /** Marks the whole map changed, e.g. for a renderer's fresh texture. */
    fun markAllDirty() {
        // A count of 0 selects the bounding-box form, which here spans the whole map, border
        // included.
        dirty = true
        dirtyRectCount = 0
        dirtyMinX = 0
        dirtyMinY = 0
        dirtyMaxX = width
        dirtyMaxY = length
    }

    /** Records a changed rectangle; past MAX_DIRTY_RECTS only the bounding box is kept. */
    private fun markDirty(x0: Int, y0: Int, x1: Int, y1: Int) {
        // Every change bumps the version, even one that adds nothing new to the dirty area.
        shadowVersion++
        if (!dirty) {
            // This is the first change since the flag was cleared, so the bounding box and the
            // list both start from this rectangle.
            dirty = true
            dirtyRectCount = 0
            dirtyMinX = x0
            dirtyMinY = y0
            dirtyMaxX = x1
            dirtyMaxY = y1
            addDirtyRect(x0, y0, x1, y1)
            return
        }
        // Already dirty with no rectangles: the bounding box is in use, so it only grows.
        val collecting = dirtyRectCount > 0
        // The bounding box grows on every change, so it stays valid whether or not rectangles are
        // kept.
        dirtyMinX = minOf(dirtyMinX, x0)
        dirtyMinY = minOf(dirtyMinY, y0)
        dirtyMaxX = maxOf(dirtyMaxX, x1)
        dirtyMaxY = maxOf(dirtyMaxY, y1)
        if (collecting) {
            if (dirtyRectCount < MAX_DIRTY_RECTS) {
                addDirtyRect(x0, y0, x1, y1)
            } else {
                // A seventeenth rectangle drops the list, and from then on only the bounding box
                // records changes until dirty is cleared.
                dirtyRectCount = 0
            }
        }
    }

    /**
     * Callers add a rectangle only while dirtyRectCount is below MAX_DIRTY_RECTS, so the four
     * writes stay inside dirtyRects.
     */
    private fun addDirtyRect(x0: Int, y0: Int, x1: Int, y1: Int) {
        val r = dirtyRectCount * 4
        dirtyRects[r] = x0
        dirtyRects[r + 1] = y0
        dirtyRects[r + 2] = x1
        dirtyRects[r + 3] = y1
        dirtyRectCount++
    }

    companion object {
        /** Changed rectangles kept before falling back to their bounding box. */
        private const val MAX_DIRTY_RECTS = 16

        @JvmStatic
        @OriginalMember(owner = "client!tha", name = "a", descriptor = "(I[BIIII[BIB)V")
        public fun subtractShadowData(srcPos: Int, sourceShadowMapData: ByteArray?, sourceShadowMapDataLength: Int, shadowDataIndex: Int, offset: Int, destHeightDiff: Int, shadowData: ByteArray?, shadowWidth: Int) {
            var srcPos = srcPos
            var shadowDataIndex = shadowDataIndex
            // The counters run from a negative start up to -1, giving shadowWidth shr 2 passes of
            // four bytes and then shadowWidth and 3 single bytes. Example: width 10 gives 2 passes
            // and 2 singles.
            var loopCnt = -(shadowWidth shr 2)
            var remainder = -(shadowWidth and 3)
            for (row in -sourceShadowMapDataLength..-1) {
                for (block in loopCnt..-1) {
                    sourceShadowMapData!![shadowDataIndex] = (sourceShadowMapData[shadowDataIndex++] - shadowData!![srcPos++]).toByte()
                    sourceShadowMapData[shadowDataIndex] = (sourceShadowMapData[shadowDataIndex++] - shadowData[srcPos++]).toByte()
                    sourceShadowMapData[shadowDataIndex] = (sourceShadowMapData[shadowDataIndex++] - shadowData[srcPos++]).toByte()
                    sourceShadowMapData[shadowDataIndex] = (sourceShadowMapData[shadowDataIndex++] - shadowData[srcPos++]).toByte()
                }
                for (pixel in remainder..-1) {
                    sourceShadowMapData!![shadowDataIndex] = (sourceShadowMapData[shadowDataIndex++] - shadowData!![srcPos++]).toByte()
                }
                shadowDataIndex += offset
                srcPos += destHeightDiff
            }
        }

        @JvmStatic
        @OriginalMember(owner = "client!hk", name = "a", descriptor = "(III[BI[BIII)V")
        fun addShadowData(destHeightDiff: Int, srcPos: Int, shadowDataArray: ByteArray?, shadowWidth: Int, shadowMapData: ByteArray?, shadowMapDataLength: Int, shadowDataIndex: Int, offset: Int) {
            var srcPos = srcPos
            var shadowDataIndex = shadowDataIndex
            var loopCnt = -(shadowWidth shr 2)
            var remainder = -(shadowWidth and 3)
            for (row in -shadowMapDataLength..-1) {
                for (block in loopCnt..-1) {
                    shadowMapData!![shadowDataIndex] = (shadowMapData[shadowDataIndex++] + shadowDataArray!![srcPos++]).toByte()
                    shadowMapData[shadowDataIndex] = (shadowMapData[shadowDataIndex++] + shadowDataArray[srcPos++]).toByte()
                    shadowMapData[shadowDataIndex] = (shadowMapData[shadowDataIndex++] + shadowDataArray[srcPos++]).toByte()
                    shadowMapData[shadowDataIndex] = (shadowMapData[shadowDataIndex++] + shadowDataArray[srcPos++]).toByte()
                }
                for (pixel in remainder..-1) {
                    shadowMapData!![shadowDataIndex] = (shadowMapData[shadowDataIndex++] + shadowDataArray!![srcPos++]).toByte()
                }
                shadowDataIndex += offset
                srcPos += destHeightDiff
            }
        }

        // Samples the map in 8-texel steps; true as soon as a sample has no shadow
        @JvmStatic
        @OriginalMember(owner = "client!rga", name = "a", descriptor = "(IIBIII[B)Z")
        public fun containsUnshadowedBlock(mapSkip: Int, shadowLength: Int, shadowWidth: Int, shadowDataIndex: Int, shadowMapData: ByteArray?): Boolean {
            var shadowDataIndex = shadowDataIndex
            // widthExtra is how far the last eight-step overshoots the row; subtracting it leaves
            // the index just past the row's last column, so that column is always checked.
            // Example: 10 columns sample columns 0 and 8, then column 9.
            var widthExtra = 8 - (shadowWidth % 8)
            if (shadowWidth % 8 == 0) {
                widthExtra = 0
            }
            // shadowLength is the row count and shadowWidth the column count here. Rows 0, 8, 16
            // and so on are sampled, ceil(shadowLength / 8) of them; with 10 rows, only rows 0 and
            // 8 are read.
            val rowBlocks = -((shadowLength + 8 - 1) / 8)
            val columnBlocks = -((shadowWidth + 8 - 1) / 8)
            for (row in rowBlocks..-1) {
                for (column in columnBlocks..-1) {
                    if (shadowMapData!![shadowDataIndex] == 0.toByte()) {
                        return true
                    }
                    shadowDataIndex += 8
                }
                shadowDataIndex -= widthExtra
                if (shadowMapData!![shadowDataIndex - 1] == 0.toByte()) {
                    return true
                }
                // mapSkip must move the index from the end of one row to the start of the row
                // eight below; shouldApplyShadow passes width minus the column count plus 7 *
                // width.
                shadowDataIndex += mapSkip
            }
            return false
        }
    }
}
