/*
 * Builds and draws a GL terrain floor for one grid of tiles. Tiles arrive through addBlendedTile
 * (or calculateBlockTiles, which unrolls indexed triangles first), corner shadow strengths arrive
 * through setTileShadow and point lights through addLight. All of this is kept in per-tile arrays
 * until uploadLight runs. uploadLight welds matching vertices, bakes colour and, optionally, sun
 * shading, writes one interleaved vertex buffer and hands each vertex to a GroundMaterialGL layer
 * keyed by material and water settings. It then releases the tile arrays through resetLight. The
 * draw methods call uploadLight on first use and afterwards read only the GPU buffers,
 * materialIndices and the sorted layer array, with shadows going through a GlShadowMap when
 * feature bit 0x10 is set.
 */
package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ShortNode
import com.allabex.game.runetek5.cache.node.lru.GlShadow
import com.allabex.game.runetek5.cache.node.lru.Shadow
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.graphics.gl.GlShadowMap
import com.allabex.game.runetek5.graphics.gl.GlTexture
import com.allabex.game.runetek5.graphics.gl.GlToolkit
import com.allabex.game.runetek5.graphics.light.LightGL
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.texture.GlElementsArrayBuffer
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.toolkit.opengl.GroundMaterialGL
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlBitBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import com.allabex.game.runetek5.utils.ArrayUtils
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.Utils

import belrebex.memory.Buffer
import belrebex.memory.Stream

import prinevio.OpenGL

import kotlin.jvm.JvmField
import kotlin.math.sqrt

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * @original-class client!ed
 */
@OriginalClass("client!ed")
class GlGround(
    @OriginalArg(0) glToolkit: GlToolkit?,
    @OriginalArg(1) groundFlags: Int,
    @OriginalArg(2) featureFlags: Int,
    @OriginalArg(3) width: Int,
    @OriginalArg(4) length: Int,
    @OriginalArg(7) scaling: Int,
    @OriginalArg(5) tileHeights: Array<IntArray>,
    @OriginalArg(6) normalHeights: Array<IntArray>
) : Ground(width, length, scaling, tileHeights) {
    /**
     * Count of distinct vertices written to the vertex stream by uploadLight. Each vertex is
     * addressed by an index stored as a short in materialIndices and read back with and 0xffff.
     */
    @OriginalMember(owner = "client!ed", name = "w", descriptor = "I")
    private var vertexCount = 0

    /**
     * Per-tile water depth of each tile vertex. It is allocated only when the first tile with
     * depths arrives, and once present it adds a float to every vertex of the ground.
     */
    @OriginalMember(owner = "client!ed", name = "C", descriptor = "[[[I")
    private var tileWaterDepths: Array<Array<IntArray?>>? = null

    /**
     * Total number of tile vertex entries, incremented once per entry in uploadLight. At two bytes
     * each, it sizes the index scratch buffer used by both draw paths.
     */
    @OriginalMember(owner = "client!ed", name = "H", descriptor = "I")
    private var indexCount = 0

    /**
     * Colour view over the shared vertex buffer: four bytes at offset 12 of each vertex, written
     * as red, green, blue and 0xff.
     */
    @OriginalMember(owner = "client!ed", name = "Y", descriptor = "Lclient!nh;")
    private var colorBuffer: OpenGlArrayDrawBuffer? = null

    /**
     * Normal view, created only when one of feature bits 0-2 is set. Its offset is 24, or 28 when
     * water depths are present.
     */
    @OriginalMember(owner = "client!ed", name = "Z", descriptor = "Lclient!nh;")
    @JvmField
    var normalsBuffer: OpenGlArrayDrawBuffer? = null

    /**
     * Position view: three floats at offset 0 of each vertex. It stays null until uploadLight has
     * built the buffer, which is what stageColourVbos tests.
     */
    @OriginalMember(owner = "client!ed", name = "ab", descriptor = "Lclient!nh;")
    @JvmField
    var vertexBuffer: OpenGlArrayDrawBuffer? = null

    /**
     * Texture view at offset 16: the vertex x and z as two floats, or three floats when a water
     * depth follows them.
     */
    @OriginalMember(owner = "client!ed", name = "bb", descriptor = "Lclient!nh;")
    @JvmField
    var textureBuffer: OpenGlArrayDrawBuffer? = null

    /**
     * The single interleaved vertex buffer that all four views read, created with the stride
     * computed in uploadLight.
     */
    @OriginalMember(owner = "client!ed", name = "db", descriptor = "Lclient!hca;")
    private var dataArrayBuffer: ArrayBufferGL? = null

    /**
     * Largest vertex count of any one tile. It sizes the scratch list of a tile's distinct layers
     * in uploadLight.
     */
    @OriginalMember(owner = "client!ed", name = "eb", descriptor = "I")
    private var maxTileVertexCount = 0

    /**
     * Every distinct material layer, copied out of layerTable in uploadLight and then sorted by
     * key, so renderGround draws layers in ascending key order. It stays null until a ground with
     * vertices has been built.
     */
    @OriginalMember(owner = "client!ed", name = "gb", descriptor = "[Lclient!jn;")
    @JvmField
    var goundMaterialNodes: Array<GroundMaterialGL?>? = null

    /**
     * Sum of the vertex counts of all added tiles. uploadLight builds nothing when it is zero, and
     * otherwise sizes the vertex stream, the per-layer buffers and the weld table from it.
     */
    @OriginalMember(owner = "client!ed", name = "ib", descriptor = "I")
    private var totalTileVertexCount = 0

    /**
     * Point lights added through addLight, drawn in insertion order as an extra pass in
     * renderGround.
     */
    @OriginalMember(owner = "client!ed", name = "G", descriptor = "Lclient!uh;")
    private val lights: Deque = Deque()

    @OriginalMember(owner = "client!ed", name = "W", descriptor = "Lclient!qo;")
    @JvmField
    val glToolkit: GlToolkit

    /**
     * tileScale minus 2. Shifting a world coordinate right by it gives the coordinate's cell on a
     * grid four times finer than the tiles.
     */
    @OriginalMember(owner = "client!ed", name = "O", descriptor = "I")
    private val quarterTileScale: Int

    /**
     * Per-tile second colour of each vertex. A null entry makes uploadLight use the tile's own
     * colours instead.
     */
    @OriginalMember(owner = "client!ed", name = "v", descriptor = "[[[I")
    private var tileBlendColours: Array<Array<IntArray?>>?

    @OriginalMember(owner = "client!ed", name = "q", descriptor = "[[B")
    private val tileFlags: Array<ByteArray>

    /**
     * Per-tile x offset of each tile vertex inside its tile, so world x is (tileX shl tileScale)
     * plus the offset. Three consecutive entries form one triangle.
     */
    @OriginalMember(owner = "client!ed", name = "S", descriptor = "[[[I")
    @JvmField
    var tileOffsetsX: Array<Array<IntArray?>>? = null

    /**
     * Per-tile packed colour of each vertex. A non-null entry marks a tile to build. While the
     * outer array is non-null, the draw methods call uploadLight first.
     */
    @OriginalMember(owner = "client!ed", name = "D", descriptor = "[[[I")
    @JvmField
    var tileColors: Array<Array<IntArray?>>? = null

    /**
     * x components of the vertex normals at tile corners, on a (width+1) by (length+1) grid. Only
     * interior corners are computed; border corners stay 0.
     */
    @OriginalMember(owner = "client!ed", name = "jb", descriptor = "[[F")
    private var normalX: Array<FloatArray>? = null

    /**
     * Per-tile material layer of each tile vertex, found or created in addBlendedTile.
     */
    @OriginalMember(owner = "client!ed", name = "t", descriptor = "[[[Lclient!jn;")
    private var tileLayers: Array<Array<Array<GroundMaterialGL?>?>>? = null

    /**
     * Per-tile height offsets added to the averaged ground height. The grid is allocated lazily
     * like tileWaterDepths, and missing entries count as 0.
     */
    @OriginalMember(owner = "client!ed", name = "I", descriptor = "[[[I")
    private var tileHeightOffsets: Array<Array<IntArray?>>? = null

    /**
     * y components of the corner normals, on the same grid as normalX.
     */
    @OriginalMember(owner = "client!ed", name = "fb", descriptor = "[[F")
    private var normalY: Array<FloatArray>? = null

    /**
     * Shadow strength at each tile corner. It keeps the largest value passed to setTileShadow and
     * is read unsigned.
     */
    @OriginalMember(owner = "client!ed", name = "X", descriptor = "[[B")
    private var shadowLevels: Array<ByteArray>? = null

    /**
     * For each tile, the vertex buffer index of each of its vertices, laid out row-major as tileZ
     * * width + tileX. Unlike the build arrays it survives resetLight. The minimap path and the
     * triangle pass of uploadLight read it.
     */
    @OriginalMember(owner = "client!ed", name = "R", descriptor = "[[S")
    @JvmField
    val materialIndices: Array<ShortArray?>

    /**
     * A quarter tile in world units. Vertices are welded only when both of their coordinates are
     * multiples of it.
     */
    @OriginalMember(owner = "client!ed", name = "K", descriptor = "I")
    private val quarterTileUnits: Int

    /**
     * Per-tile z offsets, paired entry by entry with tileOffsetsX.
     */
    @OriginalMember(owner = "client!ed", name = "k", descriptor = "[[[I")
    @JvmField
    var tileOffsetsZ: Array<Array<IntArray?>>? = null

    /**
     * z components of the corner normals, on the same grid as normalX.
     */
    @OriginalMember(owner = "client!ed", name = "hb", descriptor = "[[F")
    private var normalZ: Array<FloatArray>? = null

    /**
     * Bits 0-2 select written normals and GL lighting instead of baked sun shading. Bit 0x10
     * enables the shadow map, and bit 0x20 makes addBlendedTile drop details-only materials.
     */
    @OriginalMember(owner = "client!ed", name = "l", descriptor = "I")
    @JvmField
    val featureFlags: Int

    /**
     * Distinct material layers by packed key, with 128 buckets. addBlendedTile fills it, and
     * uploadLight empties it into goundMaterialNodes.
     */
    @OriginalMember(owner = "client!ed", name = "cb", descriptor = "Lclient!eq;")
    private var layerTable: IterableHashTable? = null

    /**
     * Created in the constructor only when feature bit 0x10 is set, and dropped by uploadLight
     * when the ground has no vertices. Every shadow method does nothing while it is null.
     */
    @OriginalMember(owner = "client!ed", name = "Q", descriptor = "Lclient!mha;")
    @JvmField
    var shadowMapper: GlShadowMap? = null

    /** The id of the terrain VBO the modern toolkit staged for this ground (0: none). */
    @JvmField
    var modernVboId = 0

    /** The toolkit this ground draws with (the name the material layers read). */
    val activeToolkit: GlToolkit
        get() = glToolkit

    /** The feature flags as the material layers read them (bits 0-2 normals, 3 water fog). */
    val waterFunctionMask: Int
        get() = featureFlags

    /**
     * Allocates the build arrays and computes corner normals by central differences of
     * normalHeights. Example: x neighbours that differ by 30, no difference in z and scaling 20
     * give a length of sqrt(900 + 1600) = 50, so the normal is (0.6, -0.8, 0).
     */
    init {
        // A null toolkit fails here, so every later use can rely on it.
        this.glToolkit = glToolkit!!
        quarterTileScale = tileScale - 2
        tileBlendColours = Array(width) { arrayOfNulls(length) }
        tileFlags = Array(width) { ByteArray(length) }
        tileOffsetsX = Array(width) { arrayOfNulls(length) }
        tileColors = Array(width) { arrayOfNulls(length) }
        normalX = Array(this.width + 1) { FloatArray(this.length + 1) }
        tileLayers = Array(width) { arrayOfNulls(length) }
        tileHeightOffsets = Array(width) { arrayOfNulls(length) }
        normalY = Array(this.width + 1) { FloatArray(this.length + 1) }
        shadowLevels = Array(width + 1) { ByteArray(length + 1) }
        materialIndices = arrayOfNulls<ShortArray>(length * width)
        quarterTileUnits = 1 shl quarterTileScale
        tileOffsetsZ = Array(width) { arrayOfNulls(length) }
        normalZ = Array(this.width + 1) { FloatArray(this.length + 1) }
        this.featureFlags = featureFlags
        // Corners on the outer edge are skipped because the central difference needs a neighbour
        // on both sides; they keep a zero normal.
        for (tileZ in 1 until this.length) {
            for (tileX in 1 until this.width) {
                val heightPlusX = normalHeights!![tileX + 1]!![tileZ]
                val heightDeltaX = heightPlusX - normalHeights[tileX - 1]!![tileZ]
                val heightPlusZ = normalHeights[tileX]!![tileZ + 1]
                val heightDeltaZ = heightPlusZ - normalHeights[tileX]!![tileZ - 1]
                // The vertical term is the fixed -2 * scaling, so flat ground gives (0, -1, 0):
                // both deltas are 0 and the length is 2 * scaling.
                val normalScale = (1.0 / sqrt((heightDeltaZ * heightDeltaZ + scaling * scaling * 4 + heightDeltaX * heightDeltaX).toDouble())).toFloat()
                normalX!![tileX][tileZ] = normalScale * heightDeltaX
                normalY!![tileX][tileZ] = normalScale * (-scaling * 2)
                normalZ!![tileX][tileZ] = heightDeltaZ * normalScale
            }
        }
        layerTable = IterableHashTable(128)
        if (this.featureFlags and 0x10 != 0) {
            shadowMapper = GlShadowMap(this.glToolkit, this)
        }
    }

    /**
     * Clears a shadow previously registered by addShadow. It must receive the same x, z and
     * height, so that the projection below finds the same cell.
     */
    @OriginalMember(owner = "client!ed", name = "wa", descriptor = "(Lclient!r;IIIIZ)V")
    override fun removeShadow(@OriginalArg(0) shadow: Shadow?, @OriginalArg(1) x: Int, @OriginalArg(2) heightOffset: Int, @OriginalArg(3) z: Int) {
        if (shadowMapper != null && null != shadow) {
            // The object position is shifted opposite to the sun slope in proportion to its
            // height, divided by 256. It is then reduced to shadow-map resolution. addShadow and
            // hasRenderingShadows use the same projection, so removal, addition and lookup all land on
            // the same cell.
            val shadowX = (x - (glToolkit!!.shadowOffsetX * heightOffset shr 8)) shr glToolkit!!.shadowScale
            val shadowZ = (z - (heightOffset * glToolkit!!.shadowOffsetZ shr 8)) shr glToolkit!!.shadowScale
            shadowMapper!!.removeShadow(shadow, shadowX, shadowZ)
        }
    }

    /**
     * Unrolls an indexed tile mesh into plain triangles. Face i writes three consecutive entries:
     * positions, heights and depths come from vertices faceA[i], faceB[i] and faceC[i], while
     * colour, material and scale come from the face itself. Two faces therefore become six
     * entries, with every shared vertex duplicated per face. The result goes to addBlendedTile
     * with no shadow flag.
     */
    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(II[I[I[I[I[I[I[I[I[I[I[IIIIZ)V")
    override fun calculateBlockTiles(@OriginalArg(0) x: Int, @OriginalArg(1) z: Int, @OriginalArg(2) offsetsX: IntArray, @OriginalArg(3) heightOffsets: IntArray?, @OriginalArg(4) offsetsZ: IntArray, @OriginalArg(5) waterDepths: IntArray?, @OriginalArg(6) faceA: IntArray, @OriginalArg(7) faceB: IntArray, @OriginalArg(8) faceC: IntArray, @OriginalArg(9) colours: IntArray, @OriginalArg(10) blendedColours: IntArray?, @OriginalArg(11) materialIds: IntArray, @OriginalArg(12) textureScales: IntArray, waterTile: WaterTile?) {
        // One entry per face. The face arrays and the per-face arrays must be at least this long.
        val length = colours!!.size
        val expandedOffsetsX = IntArray(length * 3)
        val expandedOffsetsZ = IntArray(length * 3)
        val expandedColours = IntArray(length * 3)
        val expandedBlendedColours = IntArray(length * 3)
        val expandedMaterialIds = IntArray(length * 3)
        val expandedTextureScales = IntArray(length * 3)
        // The optional arrays stay null when their input is null, so addBlendedTile sees the same
        // absence and does not allocate those grids on this tile's account.
        val expandedHeightOffsets: IntArray? = if (null == heightOffsets) null else IntArray(length * 3)
        val expandedWaterDepths: IntArray? = if (null == waterDepths) null else IntArray(length * 3)
        var vertexIndex = 0
        for (i in 0 until length) {
            val vertexA = faceA!![i]
            val vertexB = faceB!![i]
            val vertexC = faceC!![i]
            expandedOffsetsX[vertexIndex] = offsetsX!![vertexA]
            expandedOffsetsZ[vertexIndex] = offsetsZ!![vertexA]
            expandedColours[vertexIndex] = colours[i]
            expandedMaterialIds[vertexIndex] = materialIds!![i]
            expandedTextureScales[vertexIndex] = textureScales!![i]
            // Without a blended array, each vertex blends to its own face colour.
            expandedBlendedColours[vertexIndex] = if (blendedColours == null) colours[i] else blendedColours[i]
            if (heightOffsets != null) {
                expandedHeightOffsets!![vertexIndex] = heightOffsets[vertexA]
            }
            if (waterDepths != null) {
                expandedWaterDepths!![vertexIndex] = waterDepths[vertexA]
            }
            vertexIndex++
            expandedOffsetsX[vertexIndex] = offsetsX[vertexB]
            expandedOffsetsZ[vertexIndex] = offsetsZ[vertexB]
            expandedColours[vertexIndex] = colours[i]
            expandedMaterialIds[vertexIndex] = materialIds[i]
            expandedTextureScales[vertexIndex] = textureScales[i]
            expandedBlendedColours[vertexIndex] = if (blendedColours == null) colours[i] else blendedColours[i]
            if (heightOffsets != null) {
                expandedHeightOffsets!![vertexIndex] = heightOffsets[vertexB]
            }
            if (waterDepths != null) {
                expandedWaterDepths!![vertexIndex] = waterDepths[vertexB]
            }
            vertexIndex++
            expandedOffsetsX[vertexIndex] = offsetsX[vertexC]
            expandedOffsetsZ[vertexIndex] = offsetsZ[vertexC]
            expandedColours[vertexIndex] = colours[i]
            expandedMaterialIds[vertexIndex] = materialIds[i]
            expandedTextureScales[vertexIndex] = textureScales[i]
            expandedBlendedColours[vertexIndex] = if (blendedColours == null) colours[i] else blendedColours[i]
            if (heightOffsets != null) {
                expandedHeightOffsets!![vertexIndex] = heightOffsets[vertexC]
            }
            if (waterDepths != null) {
                expandedWaterDepths!![vertexIndex] = waterDepths[vertexC]
            }
            vertexIndex++
        }
        addBlendedTile(x, z, expandedOffsetsX, expandedHeightOffsets, expandedOffsetsZ, expandedWaterDepths, expandedColours, expandedBlendedColours, expandedMaterialIds, expandedTextureScales, waterTile, false)
    }

    /**
     * Builds all GPU data from the tile arrays in one pass and then releases them. It runs once
     * per ground: resetLight clears tileColors, and the draw methods call this only while
     * tileColors is non-null.
     */
    @OriginalMember(owner = "client!ed", name = "YA", descriptor = "()V")
    override fun uploadLight() {
        // With no tile vertices nothing is built and the shadow map is dropped. resetLight still
        // runs at the end.
        if (totalTileVertexCount <= 0) {
            shadowMapper = null
        } else {
            // Smooths corner shadows with weights 1/4 for the -x and -z neighbours, 1/8 for +x and
            // +z and 1/2 for the corner itself, which sum to 1.25. Example: all five at 80 give 20
            // + 20 + 10 + 10 + 40 = 100. Border corners stay 0.
            val smoothedShadowLevels = Array(width + 1) { ByteArray(length + 1) }
            var unusedShadow = 0
            for (tileX in 1 until width) {
                for (tileZ in 1 until length) {
                    smoothedShadowLevels[tileX][tileZ] =
                        ((shadowLevels!![tileX][tileZ + 1].toInt() shr 3)
                            + (shadowLevels!![tileX][tileZ - 1].toInt() shr 2)
                            + (shadowLevels!![tileX + 1][tileZ].toInt() shr 3)
                            + (shadowLevels!![tileX - 1][tileZ].toInt() shr 2) + (shadowLevels!![tileX][tileZ].toInt() shr 1)).toByte()
                }
            }
            val layerTable = this.layerTable!!
            // The layers are collected and given native buffers for totalTileVertexCount entries
            // before any vertex is written, because writeVertexColor and appendToNativeStream fill
            // them below.
            goundMaterialNodes = arrayOfNulls<GroundMaterialGL>(layerTable.size())
            layerTable.toArray(goundMaterialNodes!! as Array<Node<*>?>)
            for (layerIndex in goundMaterialNodes!!.indices) {
                val layer = goundMaterialNodes!![layerIndex]
                layer!!.generateNativeBuffer(totalTileVertexCount)
            }
            // The base 24 bytes hold the position (12), the colour (4) and the texture x and z
            // (8). A water depth adds 4 and normals add 12, matching both the write order below
            // and the view offsets created after it.
            var vertexStride = 24
            if (tileWaterDepths != null) {
                vertexStride += 4
            }
            if (featureFlags and 7 != 0) {
                vertexStride += 12
            }
            val nativeHeapBuffer = (glToolkit.nativeHeap)!!.createBuffer(totalTileVertexCount * vertexStride, false)
            val stream = Stream(nativeHeapBuffer as Buffer)
            val glGroundLayers = arrayOfNulls<GroundMaterialGL>(totalTileVertexCount)
            // The weld table's size comes from a quarter of the vertex total, passed through
            // Utils.floorPowerOfTwo and never below 1.
            var hashCapacity = Utils.floorPowerOfTwo(totalTileVertexCount / 4)
            if (hashCapacity < 1) {
                hashCapacity = 1
            }
            val iterableHashTable = IterableHashTable(hashCapacity)
            // Scratch list of one tile's distinct layers, overwritten for every tile.
            val uniqueLayers = arrayOfNulls<GroundMaterialGL>(maxTileVertexCount)
            var unusedTileCount = 0
            for (j in 0 until width) {
                for (tileZ in 0 until length) {
                    // Only tiles stored by addBlendedTile are built; every other slot of
                    // materialIndices stays null.
                    if (tileColors!![j][tileZ] != null) {
                        val tileLayerArray = tileLayers!![j][tileZ]
                        val offsetsX = tileOffsetsX!![j][tileZ]
                        val offsetsZ = tileOffsetsZ!![j][tileZ]
                        val tileBlendColours = this.tileBlendColours!!
                        val colours = tileColors!![j][tileZ]!!
                        val heightOffsets: IntArray? = if (tileHeightOffsets == null) null else tileHeightOffsets!![j][tileZ]
                        val blendedColours: IntArray = tileBlendColours[j][tileZ] ?: colours
                        val waterDepths: IntArray? = if (tileWaterDepths == null) null else tileWaterDepths!![j][tileZ]
                        val normalX00 = normalX!![j][tileZ]
                        val normalY00 = normalY!![j][tileZ]
                        val normalZ00 = normalZ!![j][tileZ]
                        val normalX01 = normalX!![j][tileZ + 1]
                        val normalY01 = normalY!![j][tileZ + 1]
                        val normalZ01 = normalZ!![j][tileZ + 1]
                        val normalX11 = normalX!![j + 1][tileZ + 1]
                        val normalY11 = normalY!![j + 1][tileZ + 1]
                        val normalZ11 = normalZ!![j + 1][tileZ + 1]
                        val normalX10 = normalX!![j + 1][tileZ]
                        val normalY10 = normalY!![j + 1][tileZ]
                        val normalZ10 = normalZ!![j + 1][tileZ]
                        // Shadow values are read unsigned: a stored byte of -56 counts as 200.
                        val shadow00 = smoothedShadowLevels[j][tileZ].toInt() and 0xff
                        val shadow01 = smoothedShadowLevels[j][tileZ + 1].toInt() and 0xff
                        val shadow11 = smoothedShadowLevels[j + 1][tileZ + 1].toInt() and 0xff
                        val shadow10 = smoothedShadowLevels[j + 1][tileZ].toInt() and 0xff
                        var uniqueLayerCount = 0
                        var unusedLayerSlot = 0
                        var k = 0
                        val colourCount = colours.size
                        // Collects the tile's distinct layers by identity, in order of first use.
                        // For layers [A, B, A] the list becomes [A, B] and uniqueLayerCount is 2.
                        while (k < colourCount) {
                            val tileLayer = tileLayerArray!![k]
                            var uniqueIndex = 0
                            val uniqueLayersBefore = uniqueLayerCount
                            while (true) {
                                if (uniqueIndex < uniqueLayersBefore) {
                                    if (uniqueLayers[uniqueIndex] !== tileLayer) {
                                        uniqueIndex++
                                        continue
                                    }
                                } else {
                                    uniqueLayers[uniqueLayerCount++] = tileLayer
                                }
                                break
                            }
                            k++
                        }
                        val vertexIndices = ShortArray(colours.size)
                        // The index array is stored before it is filled. Each slot receives its
                        // vertex's buffer index below.
                        materialIndices[width * tileZ + j] = vertexIndices
                        val tileVertexCount = colours.size
                        for (tileVertex in 0 until tileVertexCount) {
                            val vertexX = (j shl tileScale) + offsetsX!![tileVertex]
                            val vertexZ = (tileZ shl tileScale) + offsetsZ!![tileVertex]
                            // Cell on the quarter-tile grid. With tileScale 7, quarterTileScale is
                            // 5, so a vertex at x 160 lands on cell 5.
                            val gridX = vertexX shr quarterTileScale
                            val gridZ = vertexZ shr quarterTileScale
                            val colour = colours[tileVertex]
                            val blendedColour = blendedColours[tileVertex]
                            val heightOffset = if (null == heightOffsets) 0 else heightOffsets[tileVertex]
                            // Weld key: grid z in the low 16 bits, grid x above it, colour from
                            // bit 32 and blended colour from bit 48. Two tile vertices share one
                            // buffer vertex only when their cell and both colours agree.
                            val vertexKey = (gridX shl 16).toLong() or (colour.toLong() shl 32) or (blendedColour.toLong() shl 48) or gridZ.toLong()
                            var vertexNormalX = 0.0f
                            var vertexNormalY: Float
                            var vertexNormalZ: Float
                            val unusedNormal = 0.0f
                            val offsetX = offsetsX[tileVertex]
                            val offsetZ = offsetsZ[tileVertex]
                            val baseLightness = 74
                            var lightness: Int
                            var rgb = 0
                            // A vertex exactly on a tile corner takes that corner's normal and
                            // shadow directly. Every other vertex is interpolated from the four
                            // corners.
                            if (offsetX == 0 && offsetZ == 0) {
                                vertexNormalX = normalX00
                                vertexNormalY = normalY00
                                lightness = baseLightness - shadow00
                                vertexNormalZ = normalZ00
                            } else if (offsetX == 0 && offsetZ == tileUnits) {
                                lightness = baseLightness - shadow01
                                vertexNormalX = normalX01
                                vertexNormalY = normalY01
                                vertexNormalZ = normalZ01
                            } else if (tileUnits == offsetX && offsetZ == tileUnits) {
                                vertexNormalX = normalX11
                                vertexNormalY = normalY11
                                vertexNormalZ = normalZ11
                                lightness = baseLightness - shadow11
                            } else if (tileUnits == offsetX && offsetZ == 0) {
                                lightness = baseLightness - shadow10
                                vertexNormalX = normalX10
                                vertexNormalY = normalY10
                                vertexNormalZ = normalZ10
                            } else {
                                // Bilinear interpolation, first along x on both z edges and then
                                // along z between them. A vertex at the middle of the z = 0 edge
                                // gets the average of the 00 and 10 corners.
                                val fracX = offsetX.toFloat() / tileUnits.toFloat()
                                val fracZ = offsetZ.toFloat() / tileUnits.toFloat()
                                val lerpNormalX0 = (normalX10 - normalX00) * fracX + normalX00
                                val lerpNormalY0 = (normalY10 - normalY00) * fracX + normalY00
                                val lerpNormalZ0 = fracX * (normalZ10 - normalZ00) + normalZ00
                                val lerpNormalX1 = fracX * (normalX11 - normalX01) + normalX01
                                val lerpNormalY1 = normalY01 + (normalY11 - normalY01) * fracX
                                val lerpNormalZ1 = (normalZ11 - normalZ01) * fracX + normalZ01
                                vertexNormalY = lerpNormalY0 + (lerpNormalY1 - lerpNormalY0) * fracZ
                                vertexNormalX = fracZ * (lerpNormalX1 - lerpNormalX0) + lerpNormalX0
                                vertexNormalZ = lerpNormalZ0 + (lerpNormalZ1 - lerpNormalZ0) * fracZ
                                // The shadow is interpolated in integer steps. With tileScale 7,
                                // offsetX 64, offsetZ 0, shadow00 20 and shadow10 40, lerpShadow0
                                // is 20 + (20 * 64 shr 7) = 30, so lightness is 74 - 30 = 44.
                                val lerpShadow0 = ((shadow10 - shadow00) * offsetX shr tileScale) + shadow00
                                val lerpShadow1 = (offsetX * (shadow11 - shadow01) shr tileScale) + shadow01
                                lightness = baseLightness - lerpShadow0 - ((lerpShadow1 - lerpShadow0) * offsetZ shr tileScale)
                            }
                            var lightIntensity = 1.0f
                            // A colour of -1 leaves rgb at 0 and the intensity at 1, and gives the
                            // new vertex no owning layer below.
                            if (colour != -1) {
                                // The colour's low 7 bits are scaled by the vertex lightness over
                                // 128 and held to 2..126, and the bits above them are kept in the
                                // hslToRgb index. Example: 100 at vertex lightness 44 gives 4400
                                // shr 7 = 34.
                                var adjustedLightness = ((colour and 0x7f) * lightness) shr 7
                                if (adjustedLightness < 2) {
                                    adjustedLightness = 2
                                } else if (adjustedLightness > 126) {
                                    adjustedLightness = 126
                                }
                                // Sun shading is computed only when GL lighting is off, that is,
                                // when no normal bits are set. The dot product of the normal and
                                // the sun direction is scaled by the sun or anti-sun intensity
                                // according to its sign, then added to the base brightness.
                                if (featureFlags and 7 == 0) {
                                    lightIntensity = (glToolkit.sunDirection[2] * vertexNormalZ + vertexNormalX * glToolkit.sunDirection[0] + vertexNormalY * glToolkit.sunDirection[1])
                                    lightIntensity = (glToolkit.sunBrightness
                                        + (if (lightIntensity > 0.0f) glToolkit.sunColorIntensity else glToolkit.antiSunColorIntensity) * lightIntensity)
                                }
                                rgb = ColorUtil.hslToRgb!![(colour and 0xff80) or adjustedLightness]
                            }
                            var node: Node<*>? = null
                            // Only vertices on the quarter-tile grid look up the weld table; any
                            // other vertex always gets a new buffer vertex.
                            if (vertexX and quarterTileUnits - 1 == 0 && quarterTileUnits - 1 and vertexZ == 0) {
                                node = iterableHashTable.get(vertexKey)
                            }
                            var vertexIndex = 0
                            if (node == null) {
                                var blendedRgb = 0
                                // When both colours match, the written colour is rgb without the
                                // sun intensity. Only a differing blended colour has the intensity
                                // baked in, with each channel clamped to 0..255.
                                if (colour == blendedColour) {
                                    blendedRgb = rgb
                                } else {
                                    var adjustedLightness = ((blendedColour and 0x7f) * lightness) shr 7
                                    if (adjustedLightness < 2) {
                                        adjustedLightness = 2
                                    } else if (adjustedLightness > 126) {
                                        adjustedLightness = 126
                                    }
                                    blendedRgb = ColorUtil.hslToRgb!![(blendedColour and 0xff80) or adjustedLightness]
                                    if (featureFlags and 7 == 0) {
                                        var blendedLightIntensity = (vertexNormalX * glToolkit.sunDirection[0] + vertexNormalY * glToolkit.sunDirection[1] + vertexNormalZ * glToolkit.sunDirection[2])
                                        blendedLightIntensity = ((if (blendedLightIntensity > 0.0f) glToolkit.sunColorIntensity else glToolkit.antiSunColorIntensity) * blendedLightIntensity
                                            + glToolkit.sunBrightness)
                                        var red = blendedRgb shr 16 and 0xff
                                        var green = blendedRgb shr 8 and 0xff
                                        var blue = blendedRgb and 0xff
                                        red = (red * blendedLightIntensity).toInt()
                                        green = (green * blendedLightIntensity).toInt()
                                        if (red < 0) {
                                            red = 0
                                        } else if (red > 255) {
                                            red = 255
                                        }
                                        if (green < 0) {
                                            green = 0
                                        } else if (green > 255) {
                                            green = 255
                                        }
                                        blue = (blue * blendedLightIntensity).toInt()
                                        if (blue < 0) {
                                            blue = 0
                                        } else if (blue > 255) {
                                            blue = 255
                                        }
                                        blendedRgb = green shl 8 or (red shl 16) or blue
                                    }
                                }
                                // Writes one vertex in the toolkit's byte order: the position with
                                // averaged ground height plus offset, the colour bytes with alpha
                                // 0xff, x and z again as texture coordinates, then the depth minus
                                // 1 (0 for a tile without depths) and the normal when normals are
                                // enabled.
                                if (glToolkit.bigEndianess) {
                                    stream.putFloatBigEndian(vertexX.toFloat())
                                    stream.putFloatBigEndian((getAverageHeight(vertexX, vertexZ) + heightOffset).toFloat())
                                    stream.putFloatBigEndian(vertexZ.toFloat())
                                    stream.putByte(blendedRgb shr 16)
                                    stream.putByte(blendedRgb shr 8)
                                    stream.putByte(blendedRgb)
                                    stream.putByte(-1)
                                    stream.putFloatBigEndian(vertexX.toFloat())
                                    stream.putFloatBigEndian(vertexZ.toFloat())
                                    if (tileWaterDepths != null) {
                                        stream.putFloatBigEndian((if (waterDepths == null) 0 else waterDepths[tileVertex] - 1).toFloat())
                                    }
                                    if (featureFlags and 7 != 0) {
                                        stream.putFloatBigEndian(vertexNormalX)
                                        stream.putFloatBigEndian(vertexNormalY)
                                        stream.putFloatBigEndian(vertexNormalZ)
                                    }
                                } else {
                                    stream.putFloatLittleEndian(vertexX.toFloat())
                                    stream.putFloatLittleEndian((getAverageHeight(vertexX, vertexZ) + heightOffset).toFloat())
                                    stream.putFloatLittleEndian(vertexZ.toFloat())
                                    stream.putByte(blendedRgb shr 16)
                                    stream.putByte(blendedRgb shr 8)
                                    stream.putByte(blendedRgb)
                                    stream.putByte(-1)
                                    stream.putFloatLittleEndian(vertexX.toFloat())
                                    stream.putFloatLittleEndian(vertexZ.toFloat())
                                    if (tileWaterDepths != null) {
                                        stream.putFloatLittleEndian((if (waterDepths == null) 0 else waterDepths[tileVertex] - 1).toFloat())
                                    }
                                    if (featureFlags and 7 != 0) {
                                        stream.putFloatLittleEndian(vertexNormalX)
                                        stream.putFloatLittleEndian(vertexNormalY)
                                        stream.putFloatLittleEndian(vertexNormalZ)
                                    }
                                }
                                // The new vertex's index is the running count before the
                                // increment, so indices run 0, 1, 2 in write order.
                                val vertexCount = this.vertexCount
                                this.vertexCount = vertexCount + 1
                                vertexIndex = vertexCount
                                vertexIndices[tileVertex] = vertexIndex.toShort()
                                if (colour != -1) {
                                    // A new vertex is owned by the layer of the tile vertex that
                                    // created it.
                                    glGroundLayers[vertexIndex] = tileLayerArray!![tileVertex]
                                }
                                iterableHashTable.put(vertexKey, ShortNode(vertexIndices[tileVertex]))
                            } else {
                                // A welded vertex reuses the stored index, and its ownership
                                // passes to the layer with the lower key, so a shared vertex ends
                                // with the lowest-key layer among all its uses.
                                vertexIndices[tileVertex] = (node as ShortNode).value
                                vertexIndex = vertexIndices[tileVertex].toInt() and 0xffff
                                if (colour != -1) {
                                    val layer = glGroundLayers[vertexIndex]!!
                                    val key = layer.key
                                    val tileLayer = tileLayerArray!![tileVertex]!!
                                    if (key > tileLayer.key) {
                                        glGroundLayers[vertexIndex] = tileLayerArray[tileVertex]
                                    }
                                }
                            }
                            val uniqueCount = uniqueLayerCount
                            // Every distinct layer of the tile receives this vertex's colour,
                            // lightness and intensity, not just the layer that owns the vertex.
                            for (uniqueIndex in 0 until uniqueCount) {
                                val layer = uniqueLayers[uniqueIndex]!!
                                layer.writeVertexColor(vertexIndex, rgb, lightness, lightIntensity)
                            }
                            // Counts every tile vertex entry, welded or not, because each one
                            // becomes an index.
                            indexCount++
                        }
                    }
                }
            }
            // Each owned vertex is passed to its layer once, in index order. Vertices whose colour
            // was -1 have no layer and are skipped.
            for (vertex in 0 until vertexCount) {
                val vertexLayer = glGroundLayers[vertex]
                vertexLayer?.appendToNativeStream(vertex)
                val unusedVertex = vertex
            }
            var unusedTriangle = 0
            // Walks every built tile's triangles in storage order; triangleIndex restarts at 0 for
            // each tile.
            for (m in 0 until width) {
                for (z in 0 until length) {
                    val triangleVertices = materialIndices[z * width + m]
                    if (triangleVertices != null) {
                        var triangleIndex = 0
                        var position = 0
                        while (triangleVertices.size > position) {
                            val vertexA = triangleVertices[position++].toInt() and 0xffff
                            val vertexB = triangleVertices[position++].toInt() and 0xffff
                            val vertexC = triangleVertices[position++].toInt() and 0xffff
                            val layerA = glGroundLayers[vertexA]
                            val layerB = glGroundLayers[vertexB]
                            val layerC = glGroundLayers[vertexC]
                            // Each layer present on the triangle is told about it. The present
                            // layer with the smallest key then receives those of the triangle's
                            // vertices that have a layer, and is told again.
                            var lowestLayer: GroundMaterialGL? = null
                            if (layerA != null) {
                                layerA.generateFunctionMask(m, z, triangleIndex)
                                lowestLayer = layerA
                            }
                            if (layerB != null) {
                                layerB.generateFunctionMask(m, z, triangleIndex)
                                if (lowestLayer == null || lowestLayer.key > layerB.key) {
                                    lowestLayer = layerB
                                }
                            }
                            if (layerC != null) {
                                layerC.generateFunctionMask(m, z, triangleIndex)
                                if (lowestLayer == null || layerC.key < lowestLayer.key) {
                                    lowestLayer = layerC
                                }
                            }
                            if (lowestLayer != null) {
                                if (layerA != null) {
                                    lowestLayer.appendToNativeStream(vertexA)
                                }
                                if (layerB != null) {
                                    lowestLayer.appendToNativeStream(vertexB)
                                }
                                if (layerC != null) {
                                    lowestLayer.appendToNativeStream(vertexC)
                                }
                                lowestLayer.generateFunctionMask(m, z, triangleIndex)
                            }
                            val unusedIndex = triangleIndex
                            triangleIndex++
                        }
                    }
                }
            }
            // The byte count actually written, not the allocated size, sets the buffer length.
            stream.flush()
            dataArrayBuffer = glToolkit.createDataArrayBuffer(vertexStride, nativeHeapBuffer as Buffer, stream.written())
            vertexBuffer = OpenGlArrayDrawBuffer(dataArrayBuffer!!, 5126, 3, 0)
            colorBuffer = OpenGlArrayDrawBuffer(dataArrayBuffer!!, 5121, 4, 12)
            // The normal offset follows the texture view: 24 after two texture floats, 28 after
            // three.
            var normalsOffset = 0
            if (tileWaterDepths == null) {
                normalsOffset = 24
                textureBuffer = OpenGlArrayDrawBuffer(dataArrayBuffer!!, 5126, 2, 16)
            } else {
                normalsOffset = 28
                textureBuffer = OpenGlArrayDrawBuffer(dataArrayBuffer!!, 5126, 3, 16)
            }
            if (featureFlags and 7 != 0) {
                normalsBuffer = OpenGlArrayDrawBuffer(dataArrayBuffer!!, 5126, 3, normalsOffset)
            }
            // Each layer uploads its data for vertexCount vertices. The layer array and its keys
            // are then passed to ArrayUtils.quicksort, which sets the order renderGround draws in.
            val layerPointers = LongArray(goundMaterialNodes!!.size)
            for (layerIndex1 in goundMaterialNodes!!.indices) {
                val layer = goundMaterialNodes!![layerIndex1]
                layerPointers[layerIndex1] = layer!!.key
                layer.uploadDataArrayBuffer(vertexCount)
            }
            ArrayUtils.quicksort(goundMaterialNodes!!, layerPointers)
            if (shadowMapper != null) {
                shadowMapper!!.initializeShadowTiles()
            }
        }
        // Runs on both branches, so the tile arrays are released after the first call either way.
        resetLight()
    }

    /**
     * Once the GPU buffers are built, the per-tile build data is released. Calling addBlendedTile
     * or setTileShadow after this point fails on the cleared arrays.
     */
    override fun resetLight() {
        // materialIndices, tileFlags and goundMaterialNodes are not cleared; the draw paths keep
        // reading them after the build.
        tileHeightOffsets = null
        normalZ = null
        normalY = null
        normalX = null
        tileWaterDepths = null
        tileLayers = null
        tileColors = null
        shadowLevels = null
        layerTable = null
        tileBlendColours = null
        tileOffsetsZ = null
        tileOffsetsX = null
    }

    /**
     * Rasterises one tile's triangles into a shadow at shadow-map resolution. The offsets are
     * local to the tile, so the result covers a single tile of tileUnits shr shadowScale cells. It
     * reads tileOffsetsX and tileOffsetsZ, so it works only while resetLight has not yet released
     * them.
     */
    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(BIILclient!uc;)V")
    private fun projectShadow(@OriginalArg(1) tileX: Int, @OriginalArg(2) tileZ: Int, @OriginalArg(3) shadow: GlShadow) {
        val tileOffsetsX = this.tileOffsetsX!!
        val offsetsX = tileOffsetsX[tileX][tileZ]!!
        val tileOffsetsZ = this.tileOffsetsZ!!
        val offsetsZ = tileOffsetsZ[tileX][tileZ]
        val length = offsetsX.size
        // The toolkit's scratch arrays are grown only when they are too small, both together.
        val scratch = glToolkit!!.projectionScratch(length)
        val projectedX = scratch.verticesX
        val projectedZ = scratch.verticesY
        for (i in 0 until length) {
            projectedX[i] = offsetsX[i] shr glToolkit!!.shadowScale
            projectedZ[i] = offsetsZ!![i] shr glToolkit!!.shadowScale
        }
        var index = 0
        while (index < length) {
            val xA = projectedX[index]
            val zA = projectedZ[index++]
            val xB = projectedX[index]
            val zB = projectedZ[index++]
            val xC = projectedX[index]
            val zC = projectedZ[index++]
            // Only triangles with positive signed area in x and z are filled. Example: A (0,0), B
            // (1,0), C (0,1) give (-1)(-1) - (-1)(0) = 1, so the triangle is drawn; A (0,0), B
            // (0,1), C (1,0) give -1 and are skipped.
            if ((xA - xB) * (zB - zC) - (xC - xB) * (zB - zA) > 0) {
                shadow.fillTriangle(xC, xA, zA, xB, zC, zB)
            }
        }
    }

    /**
     * Projects the same way removeShadow does. Example: with shadowOffsetX 64 and heightOffset
     * 512, x moves back by 64 * 512 shr 8 = 128 before the shift to shadow resolution.
     */
    @OriginalMember(owner = "client!ed", name = "CA", descriptor = "(Lclient!r;IIIIZ)V")
    override fun addShadow(@OriginalArg(0) shadow: Shadow?, @OriginalArg(1) x: Int, @OriginalArg(2) heightOffset: Int, @OriginalArg(3) z: Int) {
        if (shadowMapper != null && null != shadow) {
            val shadowX = (x - (heightOffset * glToolkit!!.shadowOffsetX shr 8)) shr glToolkit!!.shadowScale
            val shadowZ = (z - (glToolkit!!.shadowOffsetZ * heightOffset shr 8)) shr glToolkit!!.shadowScale
            shadowMapper!!.addShadow(shadowX, shadowZ, shadow)
        }
    }

    /**
     * Returns false when there is no shadow map or no shadow. Otherwise the shadow map decides at
     * the projected cell.
     */
    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(Lclient!r;IIIIZ)Z")
    override fun hasRenderingShadows(@OriginalArg(0) shadow: Shadow?, @OriginalArg(1) x: Int, @OriginalArg(2) heightOffset: Int, @OriginalArg(3) z: Int): Boolean {
        if (shadowMapper != null && null != shadow) {
            val shadowX = (x - (heightOffset * glToolkit!!.shadowOffsetX shr 8)) shr glToolkit!!.shadowScale
            val shadowZ = (z - (glToolkit!!.shadowOffsetZ * heightOffset shr 8)) shr glToolkit!!.shadowScale
            return shadowMapper!!.shouldApplyShadow(shadowX, shadowZ, shadow)
        }
        return false
    }

    /**
     * Perspective draw: passing orthoZoom -1 selects the perspective camera in renderGround, and
     * skipFlags is passed as 0.
     */
    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(III[[ZZI)V")
    override fun renderFloor(@OriginalArg(0) x: Int, @OriginalArg(1) z: Int, @OriginalArg(2) radius: Int, @OriginalArg(3) visibility: Array<BooleanArray>, @OriginalArg(4) belowLowestPlane: Boolean) {
        renderGround(-1, radius, belowLowestPlane, x, 0, visibility, z)
    }

    /**
     * Draws the visible tiles of the window x1..x2 by y1..y2 flat from above, with an orthographic
     * projection, no texture, fog, depth test or depth writes, and blend mode 0. It builds the
     * ground first if needed and returns when there are no vertices.
     */
    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(IIIIIII[[Z)V")
    override fun renderMinimapFloor(@OriginalArg(1) centerOffsetX: Int, @OriginalArg(2) centerOffsetY: Int, @OriginalArg(3) x1: Int, @OriginalArg(4) y1: Int, @OriginalArg(5) x2: Int, @OriginalArg(6) y2: Int, @OriginalArg(7) visibility: Array<BooleanArray>) {
        // The map build runs off the GL thread: the ground's buffers are built from its tiles at its first draw.
        if (tileColors != null) uploadLight()
        if (totalTileVertexCount <= 0) {
            return
        }
        glToolkit!!.setOrthoMatrixMode()
        glToolkit!!.toggleFog(false)
        glToolkit!!.setLightingEnabled(false)
        glToolkit!!.toggleZbuffer(false)
        glToolkit!!.setDepthMask(false)
        glToolkit!!.setBlendMode(0)
        glToolkit!!.renderTexture(-2)
        glToolkit!!.setActiveTexture(null)
        // Column-major projection. A tile of tileUnits world units spans 8 / viewportWidth in clip
        // space, which is four pixels, and tile column x1 lands on the left edge (-1). In the same
        // way, tile row y2 lands on the top edge (+1), and lower rows move down the screen.
        minimapMatrix[0] = 1024.0f / (glToolkit!!.viewportWidth.toFloat() * tileUnits * 128.0f)
        minimapMatrix[8] = 0.0f
        minimapMatrix[13] = -(y2 * 1024 / 128.0f) / glToolkit!!.viewportHeight + 1.0f
        minimapMatrix[7] = 0.0f
        minimapMatrix[6] = 0.0f
        minimapMatrix[5] = 1024.0f / (glToolkit!!.viewportHeight.toFloat() * tileUnits * 128.0f)
        minimapMatrix[1] = 0.0f
        minimapMatrix[4] = 0.0f
        minimapMatrix[14] = 0.0f
        minimapMatrix[12] = -(x1 * 1024 / 128.0f) / glToolkit!!.viewportWidth - 1.0f
        minimapMatrix[10] = 0.0f
        minimapMatrix[15] = 1.0f
        minimapMatrix[3] = 0.0f
        minimapMatrix[2] = 0.0f
        minimapMatrix[9] = 0.0f
        minimapMatrix[11] = 0.0f
        OpenGL.Companion.glMatrixMode(OpenGL.GL_PROJECTION)
        OpenGL.Companion.glLoadMatrixf(minimapMatrix, 0)
        // The modelview keeps x, sends world z to screen y and world height to depth, which this
        // path does not test.
        minimapMatrix[12] = 0.0f
        minimapMatrix[4] = 0.0f
        minimapMatrix[0] = 1.0f
        minimapMatrix[14] = 0.0f
        minimapMatrix[6] = 1.0f
        minimapMatrix[8] = 0.0f
        minimapMatrix[11] = 0.0f
        minimapMatrix[13] = 0.0f
        minimapMatrix[7] = 0.0f
        minimapMatrix[5] = 0.0f
        minimapMatrix[15] = 1.0f
        minimapMatrix[2] = 0.0f
        minimapMatrix[3] = 0.0f
        minimapMatrix[9] = 1.0f
        minimapMatrix[10] = 0.0f
        minimapMatrix[1] = 0.0f
        OpenGL.Companion.glMatrixMode(OpenGL.GL_MODELVIEW)
        OpenGL.Companion.glLoadMatrixf(minimapMatrix, 0)
        // GL lighting is enabled only when normals were written.
        if (featureFlags and 7 == 0) {
            glToolkit!!.setLightingEnabled(false)
        } else {
            glToolkit!!.setLightingEnabled(true)
            glToolkit!!.setLightingSourceParams()
        }
        glToolkit!!.toggleDrawingClientstates(vertexBuffer, normalsBuffer, colorBuffer, textureBuffer)
        // The toolkit's shared scratch buffer holds the indices, two bytes each. It is replaced
        // when it is too small and rewound otherwise.
        val requiredBytes = indexCount * 2
        if (requiredBytes > glToolkit!!.textureBuffer.buffer!!.size) {
            glToolkit!!.textureBuffer = GlBitBuffer(indexCount * 2)
        } else {
            (glToolkit!!.textureBuffer).currentPosition = 0
        }
        var elementCount = 0
        val gpuPacket = glToolkit!!.textureBuffer
        if (glToolkit!!.bigEndianess) {
            // Goes row by row in z and then across x. visibility is indexed relative to the window
            // corner as (x - x1, z - y1), and every index of a visible built tile is copied in the
            // toolkit's byte order.
            for (z in y1 until y2) {
                var tileIndex = z * width + x1
                for (x in x1 until x2) {
                    val visibilityRow = visibility!![x - x1]!!
                    if (visibilityRow[z - y1]) {
                        val vertexIndices = materialIndices[tileIndex]
                        if (vertexIndices != null) {
                            for (index in vertexIndices.indices) {
                                gpuPacket.writeShort(vertexIndices[index].toInt() and 0xffff)
                                elementCount++
                            }
                        }
                    }
                    tileIndex++
                }
            }
        } else {
            for (z in y1 until y2) {
                var tileIndex = x1 + z * width
                for (x in x1 until x2) {
                    val visibilityRow = visibility!![x - x1]!!
                    if (visibilityRow[z - y1]) {
                        val vertexIndices = materialIndices[tileIndex]
                        if (vertexIndices != null) {
                            for (index in vertexIndices.indices) {
                                gpuPacket.writeShortLE(vertexIndices[index].toInt() and 0xffff)
                                elementCount++
                            }
                        }
                    }
                    tileIndex++
                }
            }
        }
        // A new element buffer is filled with the written bytes and drawn only when at least one
        // index was written.
        if (elementCount > 0) {
            val indexBuffer = GlElementsArrayBuffer(glToolkit!!, null, 1)
            indexBuffer.putElements(gpuPacket.buffer!!, gpuPacket.currentPosition)
            glToolkit!!.drawElements(indexBuffer, 0, elementCount)
        }
    }

    /**
     * Builds the shadow of one tile at tileUnits shr shadowScale cells per side; for example, 128
     * shr 2 = 32. A passed shadow that fits this size is reset and reused, and otherwise a new
     * GlShadow is created.
     */
    @OriginalMember(owner = "client!ed", name = "fa", descriptor = "(IILclient!r;)Lclient!r;")
    override fun createShadowAt(@OriginalArg(0) x: Int, @OriginalArg(1) z: Int, @OriginalArg(2) shadow: Shadow?): Shadow? {
        // Tiles that were not flagged by addBlendedTile with hasShadow produce no shadow.
        if (tileFlags[x][z].toInt() and 1 == 0) {
            return null
        }
        val shadowSize = tileUnits shr glToolkit!!.shadowScale
        var targetShadow: GlShadow
        val glShadow = shadow as GlShadow?
        if (null != glShadow && glShadow.fitsDimension(shadowSize, shadowSize)) {
            targetShadow = glShadow
            glShadow.reset()
        } else {
            targetShadow = GlShadow(glToolkit!!, shadowSize, shadowSize)
        }
        targetShadow.setDimension(shadowSize, shadowSize, 0, 0)
        projectShadow(x, z, targetShadow)
        return targetShadow
    }

    /**
     * Uploads the colour VBO of each material layer of the built ground that has none yet, until
     * [deadlineNs] (System.nanoTime); true once every layer has one.
     */
    fun stageColourVbos(deadlineNs: Long): Boolean {
        // There is nothing to stage before uploadLight has built the vertex buffer, or when there
        // are no layers.
        if (vertexBuffer == null) return true
        for (layer in goundMaterialNodes ?: return true) {
            if (layer != null && layer.arrayBufferPointer == null) {
                // The deadline is checked before each upload, so one upload can start just before
                // the deadline and finish after it. The remaining layers wait for the next call.
                if (System.nanoTime() >= deadlineNs) return false
                layer.uploadDataArrayBuffer(vertexCount)
            }
        }
        return true
    }

    /**
     * Variant with a fixed orthographic zoom; skipFlags is passed on to renderGround.
     */
    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(III[[ZZII)V")
    fun renderFloor(@OriginalArg(0) x: Int, @OriginalArg(1) z: Int, @OriginalArg(2) radius: Int, @OriginalArg(3) visibility: Array<BooleanArray>, @OriginalArg(4) belowLowestPlane: Boolean, @OriginalArg(5) orthoZoom: Int, @OriginalArg(6) skipFlags: Int) {
        renderGround(orthoZoom, radius, belowLowestPlane, x, skipFlags, visibility, z)
    }

    /**
     * Wraps the point light together with this ground and its tile mask. renderGround draws the
     * lights in the order they were added.
     */
    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(Lclient!ab;[I)V")
    override fun addLight(@OriginalArg(0) pointLight: PointLight, @OriginalArg(1) tileMask: IntArray) {
        lights.addLast(LightGL(glToolkit, this, pointLight, tileMask))
    }

    /**
     * Stores one tile's vertex arrays by reference for uploadLight and gives each vertex a
     * material layer, sharing layers across tiles by key. Entries come in threes, one triangle
     * each. It must run before the first draw, which releases the arrays it writes to.
     */
    @OriginalMember(owner = "client!ed", name = "U", descriptor = "(II[I[I[I[I[I[I[I[IIIIZ)V")
    override fun addBlendedTile(@OriginalArg(0) x: Int, @OriginalArg(1) z: Int, @OriginalArg(2) offsetsX: IntArray?, @OriginalArg(3) heightOffsets: IntArray?, @OriginalArg(4) offsetsZ: IntArray?, @OriginalArg(5) waterDepths: IntArray?, @OriginalArg(6) colours: IntArray, @OriginalArg(7) blendedColours: IntArray?, @OriginalArg(8) materialIds: IntArray, @OriginalArg(9) textureScales: IntArray, waterTile: WaterTile?, @OriginalArg(13) hasShadow: Boolean) {
        // The height and depth grids are created on the first tile that has them. Tiles stored
        // earlier keep null there and are built with 0.
        if (null != heightOffsets && tileHeightOffsets == null) {
            tileHeightOffsets = Array(width) { arrayOfNulls(length) }
        }
        val textureSource = glToolkit!!.materialProvider
        if (null != waterDepths && tileWaterDepths == null) {
            tileWaterDepths = Array(width) { arrayOfNulls(length) }
        }
        tileOffsetsX!![x][z] = offsetsX
        tileOffsetsZ!![x][z] = offsetsZ
        tileColors!![x][z] = colours
        tileBlendColours!![x][z] = blendedColours
        if (tileWaterDepths != null) {
            tileWaterDepths!![x][z] = waterDepths
        }
        if (tileHeightOffsets != null) {
            tileHeightOffsets!![x][z] = heightOffsets
        }
        val glGroundLayers = arrayOfNulls<GroundMaterialGL>(colours!!.size)
        tileLayers!![x][z] = glGroundLayers
        val length = colours.size
        for (i in 0 until length) {
            var materialId = materialIds!![i]
            var textureScale = textureScales!![i]
            // With feature bit 0x20, a material marked details-only is replaced by no material
            // (-1) at texture scale 128.
            if (featureFlags and 0x20 != 0 && materialId != -1) {
                val metrics = textureSource!!.getMaterial(materialId)
                if (metrics.detailsOnly) {
                    materialId = -1
                    textureScale = 128
                }
            }
            // The layer key packs material and texture scale in the low bits, with the water
            // colour, depth and bias above them. Because the fields can overlap, a match on the
            // key is confirmed by comparing every field. Keys that collide continue the search
            // along nextWithKey.
            // A tile with no water settings (the map build's plain floors) takes a water tile of zeros, as HdGround reads them.
            val water = waterTile ?: NO_WATER
            // Example: materialId 5 and textureScale 128 give low bits of (128 shl 14) or 5 =
            // 2097157. The water color, scale and intensity are placed at bits 28, 42 and 48.
            val layerKey = (water.color.toLong() shl 28) or (water.scale.toLong() shl 42) or (water.intensity.toLong() shl 48) or ((textureScale shl 14) or materialId).toLong()
            var node: Node<*>? = layerTable!!.get(layerKey)
            while (null != node) {
                val glGroundLayer = node as GroundMaterialGL
                if (materialId == glGroundLayer.materialId && glGroundLayer.textureScale == textureScale.toFloat() && glGroundLayer.waterTile.color == water.color && water.scale == glGroundLayer.waterTile.scale && water.intensity == glGroundLayer.waterTile.intensity) {
                    break
                }
                node = layerTable!!.nextWithKey()
            }
            if (null == node) {
                glGroundLayers[i] = GroundMaterialGL(this, materialId, textureScale, water)
                layerTable!!.put(layerKey, glGroundLayers[i] as Node<*>)
            } else {
                glGroundLayers[i] = node as GroundMaterialGL
            }
        }
        // This sets bit 0, the only bit createShadowAt tests.
        if (hasShadow) {
            tileFlags[x][z] = (tileFlags[x][z].toInt() or 1).toByte()
        }
        // The largest tile sizes uploadLight's list of a tile's distinct layers.
        if (maxTileVertexCount < colours.size) {
            maxTileVertexCount = colours.size
        }
        // These totals size the vertex and hash buffers built later in uploadLight.
        totalTileVertexCount += colours.size
    }

    /**
     * Keeps the strongest shadow for each corner, comparing unsigned. A stored 200 (byte -56) is
     * kept when 150 arrives and is replaced when 220 arrives.
     */
    @OriginalMember(owner = "client!ed", name = "ka", descriptor = "(III)V")
    override fun setTileShadow(@OriginalArg(0) x: Int, @OriginalArg(1) z: Int, @OriginalArg(2) shadowLevel: Int) {
        if (shadowLevel > (shadowLevels!![x][z].toInt() and 0xff)) {
            shadowLevels!![x][z] = shadowLevel.toByte()
        }
    }

    /**
     * Shared draw for both renderFloor overloads. It builds on first use, gathers the visible
     * tiles of the square window around x and z, draws every layer in key order, then draws the
     * point-light pass and the shadow overlay.
     */
    @OriginalMember(owner = "client!ed", name = "a", descriptor = "(IIZIII[[ZI)V")
    private fun renderGround(@OriginalArg(0) orthoZoom: Int, @OriginalArg(1) radius: Int, @OriginalArg(2) belowLowestPlane: Boolean, @OriginalArg(4) x: Int, @OriginalArg(5) skipFlags: Int, @OriginalArg(6) visibility: Array<BooleanArray>, @OriginalArg(7) z: Int) {
        // The map build runs off the GL thread: the ground's buffers are built from its tiles at its first draw.
        if (tileColors != null) uploadLight()
        if (goundMaterialNodes == null) {
            return
        }
        // The visibility window is 2 * radius + 1 tiles square. Radius 25 gives 51 by 51, which is
        // 2601 slots in the shared index array.
        val diameter = radius + radius + 1
        val maxVisibleTiles = diameter * diameter
        if (visibleTileIndices.size < maxVisibleTiles) {
            visibleTileIndices = IntArray(maxVisibleTiles)
        }
        // The toolkit's scratch buffer is grown here so that it can hold every index of this
        // ground, at two bytes each.
        if (glToolkit!!.textureBuffer.buffer!!.size < indexCount * 2) {
            glToolkit!!.textureBuffer = GlBitBuffer(indexCount * 2)
        }
        // The window is clamped to the map, but originX and originZ keep the unclamped corner,
        // because visibility is indexed from it. Example: x 3 and radius 5 give minX 0 and origin
        // -2, so tile 0 reads visibility row 2.
        var minX = x - radius
        val originX = minX
        if (minX < 0) {
            minX = 0
        }
        var minZ = z - radius
        val originZ = minZ
        if (minZ < 0) {
            minZ = 0
        }
        var maxX = radius + x
        if (maxX > width - 1) {
            maxX = width - 1
        }
        var maxZ = z + radius
        if (maxZ > length - 1) {
            maxZ = length - 1
        }
        var visibleTileCount = 0
        val visibleTileIndices = GlGround.visibleTileIndices
        for (tileX in minX..maxX) {
            val visibilityRow = visibility!![tileX - originX]
            for (tileZ in minZ..maxZ) {
                if (visibilityRow!![tileZ - originZ]) {
                    // Row-major tile index, in the same layout as materialIndices.
                    visibleTileIndices[visibleTileCount++] = tileX + tileZ * width
                }
            }
        }
        // -1 selects the perspective camera; any other value sets the orthographic zoom.
        if (orthoZoom == -1) {
            glToolkit!!.setupMatrixRendering()
        } else {
            glToolkit!!.setOrthoZoom(orthoZoom)
            glToolkit!!.setupOrthoMatrixRendering()
        }
        // GL lighting is enabled only when normals were written.
        glToolkit!!.setLightingEnabled(featureFlags and 7 != 0)
        for (layer in goundMaterialNodes!!) {
            layer!!.drawMaterialTriangles(visibleTileIndices, visibleTileCount)
        }
        // Point lights are drawn as a second pass over the ground with depth writes off and blend
        // mode 128. The fog settings read before the pass are passed back to the toolkit after it.
        if (!lights.isEmpty()) {
            val fogColour = glToolkit!!.fogColor
            val fogDensity = glToolkit!!.fogDensity
            glToolkit!!.L(0, fogDensity, glToolkit!!.fogOffset)
            glToolkit!!.setLightingEnabled(false)
            glToolkit!!.setDepthMask(false)
            glToolkit!!.setBlendMode(128)
            glToolkit!!.renderTexture(-2)
            glToolkit!!.setActiveTexture(glToolkit!!.texture2d as GlTexture)
            glToolkit!!.loadTextureCombineMode(8448, 7681)
            glToolkit!!.setTexture(34166, 770, 0)
            glToolkit!!.setTextureTransparency(0, 34167)
            var node: Node<*>? = lights.first()
            while (node != null) {
                val glGroundLight = node as LightGL
                glGroundLight.drawLightMesh(x, z, radius, visibility)
                node = lights.next()
            }
            glToolkit!!.setTexture(5890, 768, 0)
            glToolkit!!.setTextureTransparency(0, OpenGL.GL_TEXTURE)
            glToolkit!!.setActiveTexture(null)
            glToolkit!!.L(fogColour, fogDensity, glToolkit!!.fogOffset)
        }
        // Without a shadow map, the draw ends here.
        if (shadowMapper == null) {
            return
        }
        OpenGL.Companion.glPushMatrix()
        // The overlay reuses the vertex positions shifted by -1 on y. It is drawn between a push
        // and a pop, so the modelview matrix is restored afterwards.
        OpenGL.Companion.glTranslatef(0.0f, -1.0f, 0.0f)
        glToolkit!!.toggleDrawingClientstates(vertexBuffer, null, textureBuffer, null)
        shadowMapper!!.renderShadowOverlay(belowLowestPlane, visibility as Array<BooleanArray?>, radius, z, x)
        OpenGL.Companion.glPopMatrix()
    }

    /**
     * State shared by every ground. minimapMatrix is rewritten for both matrices on each minimap
     * draw, and visibleTileIndices only ever grows.
     */
    companion object {
        @OriginalMember(owner = "client!kk", name = "a", descriptor = "[F")
        @JvmField
        val minimapMatrix = FloatArray(16)

        /** The tile indices of the visible window, shared by every ground's draw and grown as needed. */
        private var visibleTileIndices = IntArray(0)

        /**
         * A single shared WaterTile used for every tile passed without one. Such tiles are keyed
         * and compared by its color, scale and intensity like any other tile.
         */
        private val NO_WATER = WaterTile()
    }
}
