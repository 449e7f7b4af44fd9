package com.allabex.game.runetek5.graphics

import com.allabex.game.runetek5.TextureTransformMode
import com.allabex.game.runetek5.cache.node.lru.GpuShadow
import com.allabex.game.runetek5.cache.node.lru.Shadow
import com.allabex.game.runetek5.scene.ground.GpuFloorModel
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit

import belrebex.memory.Stream

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Manages the hard shadow map of a floor model.
 *
 * Shadow intensities are accumulated in the flat [shadowMapperData] byte
 * array, where a byte value of `0` marks an unshaded cell. Shadows are added
 * to and removed from the map four bytes at a time.
 *
 * The map is split into a grid of [FloorHardShadowsBlock]s, each covering
 * 128×128 cells of the map. Blocks that contain no triangles are left `null`.
 */
@OriginalClass("client!dg")
public class FloorHardShadows @OriginalMember(owner = "client!dg", name = "<init>", descriptor = "(Lclient!wga;Lclient!qm;)V") constructor(
    /**
     * The native toolkit used for GPU operations (rendering, buffers, textures).
     */
    @OriginalMember(owner = "client!dg", name = "b", descriptor = "Lclient!wga;")
    @OriginalArg(0)
    private val nativeToolkit: AbstractNativeToolkit?,
    /**
     * The floor model whose shadows this class manages.
     */
    @OriginalMember(owner = "client!dg", name = "g", descriptor = "Lclient!qm;")
    @OriginalArg(1)
    private val gpuFloorModel: GpuFloorModel?,
) {

    /**
     * Width of the shadow grid in tile units (one extra for a border on each side).
     */
    @JvmField
    @OriginalMember(owner = "client!dg", name = "d", descriptor = "I")
    public val width: Int

    /**
     * Length of the shadow grid in tile units (one extra for a border on each side).
     */
    @OriginalMember(owner = "client!dg", name = "n", descriptor = "I")
    private val length: Int

    /**
     * The flat byte array storing the shadow mapper data. Each byte represents a
     * shadow intensity value for one cell in the [width] × [length] grid.
     * A byte value of `0` means the cell is not shadowed.
     */
    @JvmField
    @OriginalMember(owner = "client!dg", name = "c", descriptor = "[B")
    public val shadowMapperData: ByteArray?

    /**
     * Bit shift to convert between floor model tile coordinates and shadow
     * block coordinates. Combines the native shadow size shift with the floor
     * model's tile scale: `7 + shadowSizeShift - tileScale`.
     */
    @OriginalMember(owner = "client!dg", name = "o", descriptor = "I")
    private val sizeShift: Int

    /**
     * Number of shadow blocks along the X axis.
     */
    @OriginalMember(owner = "client!dg", name = "l", descriptor = "I")
    private val sizeX: Int

    /**
     * Number of shadow blocks along the Y axis.
     */
    @OriginalMember(owner = "client!dg", name = "i", descriptor = "I")
    private val sizeY: Int

    /**
     * Two-dimensional array of shadow blocks, indexed as `[blockX][blockZ]`.
     * Blocks covering areas with no triangles are stored as `null`.
     */
    @OriginalMember(owner = "client!dg", name = "m", descriptor = "[[Lclient!mc;")
    private var shadowTiles: Array<Array<FloorHardShadowsBlock?>?>? = null

    init {
        // Shifting by shadowSizeShift sets the map to one cell per 2^shadowSizeShift floor units,
        // plus one border cell on each side.
        val shadowSizeShift = nativeToolkit!!.shadowSizeShift
        width = ((gpuFloorModel!!.width * gpuFloorModel.tileUnits) shr shadowSizeShift) + 2
        length = ((gpuFloorModel.length * gpuFloorModel.tileUnits) shr shadowSizeShift) + 2
        shadowMapperData = ByteArray(width * length)
        // A block covers 128 map cells, which is 2^(7 + shadowSizeShift) floor units, and that is
        // 2^sizeShift tiles. As a result, tile shr sizeShift gives the block index.
        sizeShift = 7 + nativeToolkit.shadowSizeShift - gpuFloorModel.tileScale
        // Any tiles left past the last full block are not covered by any block.
        sizeX = gpuFloorModel.width shr sizeShift
        sizeY = gpuFloorModel.length shr sizeShift
    }

    /**
     * Checks whether any sampled cell of the shadow map covered by the given
     * shadow is still unshaded.
     *
     * @param x The x position to apply the shadow at.
     * @param shadow The hard shadow to check.
     * @param z The z position to apply the shadow at.
     * @return The test result.
     */
    @OriginalMember(owner = "client!dg", name = "a", descriptor = "(IBLclient!r;I)Z")
    public fun applyShadow(
        @OriginalArg(0) x: Int,
        @OriginalArg(2) shadow: Shadow?,
        @OriginalArg(3) z: Int,
    ): Boolean {
        val s = shadow as GpuShadow
        // The +1 moves from floor coordinates into the map, whose outer ring of cells is a border.
        // Only cells 1..width-2 and 1..length-2 are ever written or sampled.
        var zzz = z + s.startZ + 1
        var xxx = x + s.startX + 1
        var dataMapIndexOffset = (zzz * width) + xxx

        var sizeZ = s.sizeZ
        var sizeX = s.sizeX
        var amountVisibleWidth = width - sizeX
        var amountVisibleHeight = 0

        // Rows above map row 1 are dropped. The offset moves down by the same number of rows, and
        // the start row is set to 1 so that the lower clip measures from the true top.
        if (zzz <= 0) {
            amountVisibleHeight = 1 - zzz
            sizeZ -= amountVisibleHeight
            dataMapIndexOffset += width * amountVisibleHeight
            zzz = 1
        }

        // This trims rows so that the last row used is at most length - 2, which keeps the bottom
        // border row untouched. For example, zzz 5, sizeZ 10 and length 12 trims 4 rows, leaving
        // rows 5..10.
        if (sizeZ + zzz >= length) {
            amountVisibleHeight = ((sizeZ + zzz) + 1) - length
            sizeZ -= amountVisibleHeight
        }

        if (xxx <= 0) {
            val amountVisibleWidthX = 1 - xxx
            xxx = 1
            amountVisibleWidth += amountVisibleWidthX
            sizeX -= amountVisibleWidthX
            dataMapIndexOffset += amountVisibleWidthX
        }

        // In this method the column trimmed off the right is added to the row skip, because only
        // the map is being walked. The shade data is not read here.
        if (sizeX + xxx >= width) {
            val amountHiddenWidth = ((sizeX + xxx) + 1) - width
            sizeX -= amountHiddenWidth
            amountVisibleWidth += amountHiddenWidth
        }

        if (sizeX > 0 && sizeZ > 0) {
            // This value is the skip that hasUnshadedSample adds after each sampled row. After a
            // row, offset sits one past the last column, so amountVisibleWidth returns it to the
            // start column on the next map row, and width * 7 moves it down another seven rows.
            val postSrcSkip = amountVisibleWidth + (width * 7)
            val src = shadowMapperData
            val srcWidth = sizeX
            val srcHeight = sizeZ
            val srcOffset = dataMapIndexOffset
            return hasUnshadedSample(postSrcSkip, srcOffset, src, srcWidth, srcHeight)
        }

        return false
    }

    /**
     * Removes a shadow decal from the data map, effectively undoing the
     * addition performed by [addShadow]. Subtracts the shadow's [GpuShadow.shade]
     * values from the data map at the clipped region. Marks affected shadow
     * blocks as needing texture regeneration.
     *
     * @param z The z position to apply the shadow at.
     * @param shadow The hard shadow to remove.
     * @param x The x position to apply the shadow at.
     */
    @OriginalMember(owner = "client!dg", name = "a", descriptor = "(ILclient!r;II)V")
    public fun removeShadow(
        @OriginalArg(0) z: Int,
        @OriginalArg(1) shadow: Shadow?,
        @OriginalArg(3) x: Int,
    ) {
        val s = shadow as GpuShadow
        var xx = x + s.startX + 1
        var zz = z + s.startZ + 1
        var dataMapOffset = (zz * width) + xx
        var scanOffset = 0

        var clippedHeight = s.sizeZ
        var clippedWidth = s.sizeX
        var srcScanSkipOuter = 0
        var srcScanSkipInner = width - clippedWidth

        if (zz <= 0) {
            val rowsToSkip = 1 - zz
            zz = 1
            clippedHeight -= rowsToSkip
            dataMapOffset += width * rowsToSkip
            // Skipped rows also advance the shade index by whole shade rows, because shade is
            // stored row by row with a width of s.sizeX.
            scanOffset += clippedWidth * rowsToSkip
        }

        if (clippedHeight + zz >= length) {
            val amountHidden = clippedHeight + zz + 1 - length
            clippedHeight -= amountHidden
        }

        if (xx <= 0) {
            val amountClipped = 1 - xx
            xx = 1
            clippedWidth -= amountClipped
            scanOffset += amountClipped
            dataMapOffset += amountClipped
            // Columns clipped off the left have to be skipped in the shade array on every row, and
            // they also widen the gap skipped in the map. That is why both the inner skip and the
            // outer skip grow by the same amount.
            srcScanSkipInner += amountClipped
            srcScanSkipOuter += amountClipped
        }

        if (clippedWidth + xx >= width) {
            val amountClipped = clippedWidth + xx + 1 - width
            clippedWidth -= amountClipped
            srcScanSkipInner += amountClipped
            srcScanSkipOuter += amountClipped
        }

        if (clippedWidth > 0 && clippedHeight > 0) {
            subtractShadowData(
                srcScanSkipInner,
                clippedWidth,
                srcScanSkipOuter,
                clippedHeight,
                dataMapOffset,
                shadowMapperData,
                s.shade,
                scanOffset,
            )
            invalidateShadowTiles(zz, xx, clippedHeight, clippedWidth)
        }
    }

    /**
     * Renders the shadow overlay for this floor model using hard shadow geometry.
     * Only blocks with at least one visible tile within [radius] of the given
     * position are drawn. When [belowLowestPlane] is set, each such block is drawn
     * whole; otherwise an index buffer holding only the visible tiles is built
     * for each block and drawn.
     *
     * @param radius The shadow rendering radius.
     * @param x The x position to render the shadow overlay.
     * @param belowLowestPlane Whether to draw visible blocks whole.
     * @param visibleTiles 2d array containing the visible map tiles to be rendered.
     * @param z The z position to render the shadow overlay.
     */
    @OriginalMember(owner = "client!dg", name = "a", descriptor = "(IIIZ[[ZI)V")
    public fun renderShadowOverlay(
        @OriginalArg(1) radius: Int,
        @OriginalArg(2) x: Int,
        @OriginalArg(3) belowLowestPlane: Boolean,
        @OriginalArg(4) visibleTiles: Array<BooleanArray?>?,
        @OriginalArg(5) z: Int,
    ) {
        nativeToolkit!!.toggleLights(false)
        nativeToolkit.setDepthMaskEnabled(false)
        nativeToolkit.toggleBlending(1)
        nativeToolkit.setColourType(1)
        nativeToolkit.setActiveMaterial(false, false, -2)
        // Texture coordinates are scaled so that one block of 128 cells times activeFlags covers
        // the range 0..1. They are then shifted by the block index so that each block samples its
        // own texture.
        val oneOverTextureSize = 1.0f / (nativeToolkit.activeFlags * 128)

        if (belowLowestPlane) {
            for (blockZ in 0 until sizeY) {
                val blockTopLeftZ = blockZ shl sizeShift
                val blockBottomRightZ = (blockZ + 1) shl sizeShift
                blocks@ for (blockX in 0 until sizeX) {
                    val block =
                        shadowTiles!![blockX]!![blockZ]
                            ?: continue@blocks
                    val blockTopLeftX = blockX shl sizeShift
                    val blockBottomRightX = (blockX + 1) shl sizeShift
                    var cull = true

                    tiles@ for (tileZ in blockTopLeftZ until blockBottomRightZ) {
                        // Tiles farther than radius from (x, z) on either axis fall outside
                        // visibleTiles. Skipping them here keeps the indices tileX - x + radius
                        // within 0..2*radius.
                        if (tileZ - z !in -radius..radius) {
                            continue@tiles
                        }

                        for (tileX in blockTopLeftX until blockBottomRightX) {
                            if (tileX - x !in -radius..radius) {
                                continue
                            }

                            if (visibleTiles!![tileX - x + radius]!![tileZ - z + radius]) {
                                cull = false
                                break@tiles
                            }
                        }
                    }

                    // A block is drawn whole only when at least one of its tiles is both inside
                    // the radius and marked visible.
                    if (cull) {
                        continue
                    }

                    nativeToolkit.currentTextureMatrix!!.apply {
                        setScale(1.0f, oneOverTextureSize, oneOverTextureSize)
                        translate(-blockX.toFloat(), -blockZ.toFloat(), 0.0f)
                    }
                    nativeToolkit.setTextureState(TextureTransformMode.aClass332_6)
                    block.drawShadow()
                }
            }
            nativeToolkit.resetCurrentTextureMatrix()
            return
        }

        for (blockZ in 0 until sizeY) {
            val blockTopLeftZ = blockZ shl sizeShift
            val blockBottomRightZ = (blockZ + 1) shl sizeShift
            blocks@ for (blockX in 0 until sizeX) {
                var block: FloorHardShadowsBlock
                val blocks =
                    shadowTiles!![blockX]
                val tiles =
                    blocks!![blockZ]
                        ?: continue@blocks
                block = tiles
                val triangleIndexCount = block.triangleCount * 3
                val lockCount = nativeToolkit.getOrResizeIndexBuffer(triangleIndexCount)
                val shadowMaterialBuffer = lockCount!!
                val shadowVertexBuffer = shadowMaterialBuffer.lock()
                // If the index buffer cannot be locked, this block is skipped for this frame.
                if (shadowVertexBuffer == null) {
                    continue
                }

                val buffer = nativeToolkit.wrapBuffer(shadowVertexBuffer)!!
                var blockTriangleIndexCount = 0
                val blockTopLeftX = blockX shl sizeShift
                val blockBottomRightX = (blockX + 1) shl sizeShift

                tiles@ for (tileZ in blockTopLeftZ until blockBottomRightZ) {
                    if (tileZ - z !in -radius..radius) {
                        continue@tiles
                    }

                    // tileVertexIndices is laid out row by row, one entry per floor tile, so this
                    // index starts at the block's first column in row tileZ. The index is advanced
                    // for every column, including tiles that are skipped.
                    var tileVertexOffset = blockTopLeftX + (tileZ * gpuFloorModel!!.width)
                    for (tileX in blockTopLeftX until blockBottomRightX) {
                        if (tileX - x in -radius..radius && visibleTiles!![tileX - x + radius]!![tileZ - z + radius]) {
                            val triangleIndexArray = gpuFloorModel.tileVertexIndices[tileVertexOffset]
                            if (triangleIndexArray != null) {
                                // The two branches write the same 16-bit indices through different
                                // Stream writers, chosen by the Stream.c() test.
                                if (Stream.c()) {
                                    for (triangleIndex in triangleIndexArray.indices) {
                                        buffer.d(triangleIndexArray[triangleIndex].toInt() and 0xFFFF)
                                        blockTriangleIndexCount++
                                    }
                                } else {
                                    for (triangleIndex in triangleIndexArray.indices) {
                                        blockTriangleIndexCount++
                                        buffer.a(triangleIndexArray[triangleIndex].toInt() and 0xFFFF)
                                    }
                                }
                            }
                        }

                        tileVertexOffset++
                    }
                }

                buffer.a()
                // The buffer is unlocked before checking whether it is empty, so it never stays
                // locked. Blocks whose unlock fails, or that have no visible triangles, are then
                // skipped.
                val locked = shadowMaterialBuffer.unlock()
                if (!locked) {
                    continue
                }

                if (blockTriangleIndexCount <= 0) {
                    continue
                }

                nativeToolkit.currentTextureMatrix!!.let {
                    it.setScale(1.0f, oneOverTextureSize, oneOverTextureSize)
                    it.translate(-blockX.toFloat(), -blockZ.toFloat(), 0.0f)
                }

                nativeToolkit.setTextureState(TextureTransformMode.aClass332_6)
                // The number of stored indices is divided by 3 because the draw call takes a
                // triangle count.
                block.drawShadowElements(shadowMaterialBuffer, blockTriangleIndexCount / 3)
            }
        }

        nativeToolkit.resetCurrentTextureMatrix()
    }

    /**
     * Initialises the grid of [FloorHardShadowsBlock]s covering the floor model.
     *
     * Allocates the two-dimensional block array and creates a
     * [FloorHardShadowsBlock] for each position. Blocks that contain no
     * triangles are removed (set to null).
     */
    @OriginalMember(owner = "client!dg", name = "b", descriptor = "(I)V")
    public fun initializeShadowTiles() {
        // This is indexed as [blockX][blockZ]. Both render loops and invalidateShadowTiles read it
        // in that order.
        shadowTiles = arrayOfNulls(sizeX)

        for (i in 0 until sizeX)
            shadowTiles!![i] =
                arrayOfNulls(sizeY)

        for (blockZ in 0 until sizeY) {
            for (blockX in 0 until sizeX) {
                shadowTiles!![blockX]!![blockZ] =
                    FloorHardShadowsBlock(
                        nativeToolkit,
                        this,
                        gpuFloorModel,
                        blockX,
                        blockZ,
                        sizeShift,
                        (blockX shl 7) + 1,
                        (blockZ shl 7) + 1,
                    )

                // A block with no triangles is dropped, so the render loops and
                // invalidateShadowTiles skip it when they see null.
                if (shadowTiles!![blockX]!![blockZ]!!.triangleCount == 0)
                    shadowTiles!![blockX]!![blockZ] =
                        null
            }
        }
    }

    /**
     * Adds a shadow decal to the data map at the specified position using the
     * [GpuShadow.shade] values as the shadow intensity. Marks affected shadow
     * blocks as needing texture regeneration.
     *
     * @param x The x position to apply the shadow at.
     * @param shadow The hard shadow to add.
     * @param z The z position to apply the shadow at.
     */
    @OriginalMember(owner = "client!dg", name = "a", descriptor = "(IILclient!r;I)V")
    public fun addShadow(
        @OriginalArg(1) x: Int,
        @OriginalArg(2) shadow: Shadow?,
        @OriginalArg(3) z: Int,
    ) {
        val s = shadow as GpuShadow
        var x0 = x + s.startX + 1
        var z0 = z + s.startZ + 1
        var shadowMapOffset = (z0 * width) + x0
        var shadeOffset = 0
        val shadeSkipZ = s.sizeX
        var shadeHeight = s.sizeZ

        var xMapSkipX = width - shadeSkipZ
        var z0Low = z0

        if (z0Low <= 0) {
            val zLow = 1 - z0Low
            shadowMapOffset += width * zLow
            shadeHeight -= zLow
            z0Low = 1
            shadeOffset += zLow * shadeSkipZ
        }

        var shadeSkipX = 0
        var shadeHeightClip = shadeHeight
        // The check uses the start row after any top clip has been applied, so both clips keep the
        // rows used within 1..length-2.
        if (length <= z0Low + shadeHeightClip) {
            shadeHeightClip -= (z0Low + shadeHeightClip + 1) - length
        }

        var shadeWidthClip = shadeSkipZ
        if (x0 <= 0) {
            val xLow = 1 - x0
            shadowMapOffset += xLow
            shadeSkipX = xLow
            x0 = 1
            xMapSkipX += xLow
            shadeWidthClip -= xLow
            shadeOffset += xLow
        }

        if (width <= x0 + shadeWidthClip) {
            val xHigh = (x0 + shadeWidthClip + 1) - width
            xMapSkipX += xHigh
            shadeWidthClip -= xHigh
            shadeSkipX += xHigh
        }

        if (shadeWidthClip > 0 && shadeHeightClip > 0) {
            addShadowData(shadeWidthClip, shadowMapperData, s.shade, shadeOffset, shadeHeightClip, shadowMapOffset, xMapSkipX, shadeSkipX)
            // The blocks only need marking once the bytes have actually changed. When nothing is
            // left after clipping, no block is touched.
            invalidateShadowTiles(z0Low, x0, shadeHeightClip, shadeWidthClip)
        }
    }

    /**
     * Marks the shadow tiles within the specified area as needing GPU texture
     * regeneration. Called after the shadow's intensity data has been updated
     * via [addShadow] or [removeShadow].
     *
     * @param startZ The start z.
     * @param startX The start x.
     * @param regionLength The length of the modified region.
     * @param regionWidth The width of the modified region.
     */
    @OriginalMember(owner = "client!dg", name = "a", descriptor = "(IIIII)V")
    private fun invalidateShadowTiles(
        @OriginalArg(0) startZ: Int,
        @OriginalArg(2) startX: Int,
        @OriginalArg(3) regionLength: Int,
        @OriginalArg(4) regionWidth: Int,
    ) {
        // Blocks do not exist until initializeShadowTiles has run. Shadows added before that only
        // change the map data.
        if (shadowTiles == null) {
            return
        }

        // The map cell c, which is 1-based because of the border, belongs to block (c - 1) shr 7.
        // This matches the (block shl 7) + 1 origin that each block is given. For example, cells
        // 1..128 belong to block 0, and cell 129 belongs to block 1.
        val minX = (startX - 1) shr 7
        val maxX = (((startX + regionWidth) - 1) - 1) shr 7
        val minZ = (startZ - 1) shr 7
        val maxZ = (((startZ + regionLength) - 1) - 1) shr 7

        for (x in minX..maxX) {
            val blocks = shadowTiles!![x]!!

            for (z in minZ..maxZ) {
                if (blocks[z] != null) {
                    blocks[z]!!.needsTextureRegeneration = true
                }
            }
        }
    }

    public companion object {

        /**
         * Subtracts shadow shade data from the data map array. This is the
         * inverse operation of [addShadowData], used to remove a shadow from
         * the data map. Processes four bytes per iteration.
         *
         * @param skipAmountInner Pixels to skip between scanlines in the data map.
         * @param srcWidth Width of the shadow source region in pixels.
         * @param skipAmountX Pixels to skip between scanlines in the source.
         * @param srcHeight Height of the shadow source region in pixels.
         * @param offset Starting index in [dataMap].
         * @param dataMap The flat byte array to subtract shadow data from.
         * @param shade The shadow intensity data to subtract.
         * @param srcOffset Starting index in [shade].
         */
        @JvmStatic
        @OriginalMember(owner = "client!fd", name = "a", descriptor = "(IIBIII[B[BI)V")
        public fun subtractShadowData(
            @OriginalArg(0) skipAmountInner: Int,
            @OriginalArg(1) srcWidth: Int,
            @OriginalArg(3) skipAmountX: Int,
            @OriginalArg(4) srcHeight: Int,
            @OriginalArg(5) offset: Int,
            @OriginalArg(6) dataMap: ByteArray?,
            @OriginalArg(7) shade: ByteArray?,
            @OriginalArg(8) srcOffset: Int,
        ) {
            var x0 = offset
            var s0 = srcOffset

            // Both counts are made negative so that each loop counts up towards zero. The inner
            // loop handles srcWidth / 4 groups of four bytes, and the next loop handles the
            // remaining srcWidth % 4 bytes. For example, srcWidth 10 gives two groups of four
            // followed by two single bytes.
            val innerWrdC = -(srcWidth shr 2)
            val srcWidthMod4 = -(srcWidth and 0x3)

            for (y in -srcHeight until 0) {
                for (x in innerWrdC until 0) {
                    // Each byte is updated through the Int result and truncated back with toByte,
                    // so a subtraction below the byte range wraps rather than clamping. Removing a
                    // shadow only cancels out if the same shade bytes were added earlier at the
                    // same place and with the same clipping.
                    dataMap!![x0] = (dataMap[x0++] - shade!![s0++]).toByte()
                    dataMap[x0] = (dataMap[x0++] - shade[s0++]).toByte()
                    dataMap[x0] = (dataMap[x0++] - shade[s0++]).toByte()
                    dataMap[x0] = (dataMap[x0++] - shade[s0++]).toByte()
                }

                for (x in srcWidthMod4 until 0)
                    dataMap!![x0] = (dataMap[x0++] - shade!![s0++]).toByte()

                // Here the source skip is added before the map skip. The two indices are
                // independent, so the order between them does not matter.
                s0 += skipAmountX
                x0 += skipAmountInner
            }
        }

        /**
         * Checks whether any sampled tile within a shadow region has a zero
         * byte in the data map, indicating at least one unshadowed tile.
         * Only every 8th tile of every 8th row is sampled, plus the last
         * column of each sampled row.
         *
         * @param widthMult8 Stride in bytes between grid-aligned rows.
         * @param dataMapOffset The starting index for the shadow sample.
         * @param dataMap The data map array.
         * @param width Width of the shadow region in tiles.
         * @param height Height of the shadow region in tiles.
         * @return `true` if an unshadowed sample was found, `false` otherwise.
         */
        @JvmStatic
        @OriginalMember(owner = "client!jda", name = "a", descriptor = "(III[BIII)Z")
        public fun hasUnshadedSample(
            @OriginalArg(0) widthMult8: Int,
            @OriginalArg(1) dataMapOffset: Int,
            @OriginalArg(3) dataMap: ByteArray?,
            @OriginalArg(4) width: Int,
            @OriginalArg(6) height: Int,
        ): Boolean {
            var offset = dataMapOffset
            // The samples are taken every 8 cells, so the row walk overshoots the row's end by
            // widthPad. For example, width 13 gives 2 samples at offsets 0 and 8, the walk ends at
            // 16, and the pad of 3 brings it back to 13.
            val widthMod8 = width % 8
            val widthPad = if (widthMod8 == 0) 0 else 8 - widthMod8
            val widthSamples = (width + 8 - 1) / 8
            val heightSamples = (height + 8 - 1) / 8
            
            for (i in -heightSamples until 0) {

                for (j in -widthSamples until 0) {
                    if (dataMap!![offset] == 0.toByte()) {
                        return true
                    }

                    offset += 8
                }

                // After this step offset points one past the row's last cell, so offset - 1 tests
                // the last column, which the 8-cell stride may have skipped.
                offset -= widthPad

                if (dataMap!![offset - 1] == 0.toByte()) {
                    return true
                }

                // The stride passed in by applyShadow is the non-visible width plus 7 map rows.
                // Together with the width already walked, this lands 8 rows further down at the
                // starting column.
                offset += widthMult8
            }

            return false
        }

        /**
         * Adds shadow shade data to the data map array at the specified offset.
         * Processes four bytes per iteration, adding each byte
         * from [shade] to the corresponding byte in [dataMap].
         *
         * @param srcWidth Width of the shadow region in pixels.
         * @param dataMap The flat byte array to accumulate shadow values into.
         * @param shade The shadow intensity data (from [GpuShadow.shade]).
         * @param srcOffset Starting index in [shade].
         * @param srcHeight Height of the shadow region in pixels.
         * @param offset Starting index in [dataMap].
         * @param skipAmountInner Pixels to skip between scanlines in the data map.
         * @param skipAmountX Pixels to skip between scanlines in the source.
         */
        @JvmStatic
        @OriginalMember(owner = "client!me", name = "a", descriptor = "(I[B[BIIIIII)V")
        public fun addShadowData(
            @OriginalArg(0) srcWidth: Int,
            @OriginalArg(1) dataMap: ByteArray?,
            @OriginalArg(2) shade: ByteArray?,
            @OriginalArg(3) srcOffset: Int,
            @OriginalArg(5) srcHeight: Int,
            @OriginalArg(6) offset: Int,
            @OriginalArg(7) skipAmountInner: Int,
            @OriginalArg(8) skipAmountX: Int,
        ) {
            var s0 = srcOffset
            var x0 = offset

            // Like subtractShadowData, this does srcWidth shr 2 four-byte steps and then srcWidth
            // and 3 single-byte steps on each row. For example, srcWidth 7 gives one group of four
            // and then three single bytes.
            val innerWrdC = -(srcWidth shr 2)
            val srcWidthMod4 = -(srcWidth and 0x3)

            for (zz in -srcHeight until 0) {
                for (wrd in innerWrdC until 0) {
                    // The sum wraps at the byte range instead of saturating, so overlapping
                    // shadows that push a cell past the byte range wrap around. Because of the
                    // wrap, a later subtraction of the same shade still brings the cell back to
                    // its old value.
                    dataMap!![x0] = (dataMap[x0++] + shade!![s0++]).toByte()
                    dataMap[x0] = (dataMap[x0++] + shade[s0++]).toByte()
                    dataMap[x0] = (dataMap[x0++] + shade[s0++]).toByte()
                    dataMap[x0] = (dataMap[x0++] + shade[s0++]).toByte()
                }

                for (xx in srcWidthMod4 until 0)
                    dataMap!![x0] = (dataMap[x0++] + shade!![s0++]).toByte()

                // After a row, x0 has moved forward by the clipped width. Adding skipAmountInner,
                // which is width minus the clipped width, brings it to the same column on the next
                // map row. skipAmountX moves s0 past the shade columns that were clipped off that
                // row.
                x0 += skipAmountInner
                s0 += skipAmountX
            }
        }
    }
}
