/*
 * Turns per-tile terrain triangles into one interleaved GL vertex buffer and draws it in groups by
 * ground layer, with added passes for point lights, blob shadows and the minimap. Build data comes
 * in first. addBlendedTile, or calculateBlockTiles which expands indexed faces, stores per-corner
 * offsets, colours and optional height and water arrays. It also assigns each corner an
 * HdGroundLayer, deduplicated through layerTable. setTileShadow records per-corner darkness.
 * resetLight then reads all of this once: it lights each corner, shares vertices that match on the
 * quarter-tile grid, fills the layers' colour and triangle lists, uploads the buffer and nulls the
 * build arrays. After resetLight only the draw and shadow-map methods stay usable.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.cache.node.impl.ShortNode
import com.allabex.game.runetek5.cache.node.lru.Shadow
import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.client.features.RenderStats
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlBitBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import com.allabex.game.runetek5.utils.ArrayUtils
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.Utils
import belrebex.memory.Buffer
import belrebex.memory.Stream
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.sqrt

/**
 * featureFlags is read as bits. 0x10 creates the shadow map, and 0x20 makes addBlendedTile drop
 * detailsOnly materials. Any of the low three bits stores per-vertex normals and enables GL
 * lighting; with none of them set, sun lighting is baked into vertex colours. normalHeights is
 * read only in init and must have at least width+1 rows and length+1 columns. glToolkit must not
 * be null.
 */
class HdGround(
	glToolkit: HdToolkit?,
	groundFlags : Int,
	@JvmField val featureFlags : Int,
	width: Int,
	length: Int,
	tileHeights: Array<IntArray>,
	normalHeights: Array<IntArray>,
	scaling: Int,
) : Ground(width, length, scaling, tileHeights) {

	companion object {

		/**
		 * Keeps, for each tally key, the world coordinate string of the first tile that added to
		 * it, so the report can name one example spot.
		 */
		private val TALLY_AT = HashMap<Int, String>()

		// set -Dclient.test.hdFloorTally to count untextured floor faces per underlay/overlay
		@JvmField
		val TALLY: HashMap<Int, Int>? = if (System.getProperty("client.test.hdFloorTally") != null) HashMap() else null

		/**
		 * Lists the 16 keys with the most untextured faces, highest first, and returns an empty
		 * string when tallying is off. A key packs the underlay above the low 8 bits and the
		 * overlay in them: key 0x0305 reports underlay 3, overlay 5.
		 */
		@JvmStatic
		fun tallyReport(): String {
			val tally = TALLY ?: return ""
			val out = StringBuilder()
			for ((key, faces) in tally.entries.sortedByDescending { it.value }.take(16)) {
				out.append("  underlay ").append(key shr 8).append(", overlay ").append(key and 0xFF)
					.append(": ").append(faces).append(" untextured faces, e.g. at ").append(TALLY_AT[key]).append("\n")
			}
			return out.toString()
		}

		/**
		 * Shared by all instances: renderMinimapFloor fills it first as the projection matrix and
		 * then overwrites it as the modelview matrix.
		 */
		@JvmField
		val minimapMatrix = FloatArray(16)
	}

	@JvmField
	val glToolkit: HdToolkit = glToolkit!!

	/**
	 * Set once resetLight has initialised the shadow-map tiles, so a water shadow map created
	 * later by addShadow can initialise its own tiles straight away.
	 */
	private var hdShadowTilesReady = false

	/**
	 * One entry per tile at index width * z + x. Each entry holds the vertex-buffer index of every
	 * triangle corner, three per triangle, stored as shorts and read back unsigned. This survives
	 * resetLight and is what renderMinimapFloor turns into draw indices.
	 */
	@JvmField
	val tileVertexIndices: Array<ShortArray?>

	/**
	 * Per-tile corner offsets within the tile, one per triangle corner. These and the other
	 * per-tile build arrays are filled by addBlendedTile and nulled at the end of resetLight.
	 */
	@JvmField
	var tileOffsetsX: Array<Array<IntArray?>>?

	@JvmField
	var tileColours: Array<Array<IntArray?>>?

	private var tileLayers: Array<Array<Array<HdGroundLayer?>?>>?

	private var tileHeightOffsets: Array<Array<IntArray?>>?

	private var tileWaterDepths: Array<Array<IntArray?>>? = null

	/**
	 * A tile's entry may be null, in which case resetLight uses its plain colours as the blended
	 * colours.
	 */
	private var tileBlendColours: Array<Array<IntArray?>>?

	@JvmField
	var tileOffsetsZ: Array<Array<IntArray?>>?

	private val quarterTileScale: Int

	/**
	 * One quarter of a tile edge in position units, because the shift is two less than tileScale.
	 * With tileScale 7 a tile is 128 units wide and this is 32.
	 */
	private val quarterTileUnits: Int

	/**
	 * The distinct ground layers, collected and sorted by key in resetLight. It stays null until
	 * then, and while it is null renderGround draws nothing.
	 */
	private var layers: Array<HdGroundLayer?>? = null

	private var dataArrayBuffer: ArrayBufferGL? = null

	@JvmField
	var vertexBuffer: OpenGlArrayDrawBuffer? = null

	@JvmField
	var normalsBuffer: OpenGlArrayDrawBuffer? = null

	@JvmField
	var textureCoordinatesBuffer: OpenGlArrayDrawBuffer? = null

	/**
	 * Counts every triangle corner of every built tile, shared vertex or not. That is the largest
	 * number of 16-bit indices a draw can need, so index scratch space is sized indexCount * 2
	 * bytes.
	 */
	private var indexCount = 0

	private var shadowMap: HdShadowMap? = null

	private var waterShadowMap: HdShadowMap? = null

	/**
	 * Mean height of the vertices whose water depth is above 1, or NaN when no vertex qualifies.
	 */
	@JvmField
	var hdWaterPlaneY = Float.NaN

	private var hdHasWaterDepths = false

	/**
	 * Number of distinct vertices actually written. Sharing makes this at most
	 * totalTileVertexCount.
	 */
	private var vertexCount = 0

	/**
	 * The largest corner count of any single tile; it sizes resetLight's per-tile scratch list of
	 * layers.
	 */
	private var maxTileVertexCount = 0

	/**
	 * Holds one HdLight for each addLight call; renderGroundLayers draws their meshes after the
	 * layers.
	 */
	private val lights = Deque()

	/**
	 * Sum of corner counts over all added tiles and the worst-case vertex count used to size
	 * buffers. If it is zero, resetLight drops both shadow maps and builds nothing.
	 */
	private var totalTileVertexCount = 0

	private var colorBuffer: OpenGlArrayDrawBuffer? = null

	/**
	 * Bit 1 marks a tile added with hasShadow; createShadowAt only projects tiles carrying it.
	 */
	private val tileFlags: Array<ByteArray>

	// HD terrain data structures
	private var normalX: Array<FloatArray>?

	private var normalY: Array<FloatArray>?

	private var normalZ: Array<FloatArray>?

	private var shadowLevels: Array<ByteArray>?
	private var layerTable: IterableHashTable?

	init {
		// tileScale comes from Ground; a quarter tile is two shifts smaller than a whole one.
		quarterTileScale = tileScale - 2
		tileBlendColours = Array(width) { arrayOfNulls<IntArray>(length) }
		tileFlags = Array(width) { ByteArray(length) }
		tileOffsetsX = Array(width) { arrayOfNulls<IntArray>(length) }
		tileColours = Array(width) { arrayOfNulls<IntArray>(length) }
		// Normals live on the (width+1) x (length+1) corner grid. Only interior corners 1..width-1
		// and 1..length-1 are computed, so border corners keep a zero normal.
		normalX = Array(this.width + 1) { FloatArray(this.length + 1) }
		tileVertexIndices = arrayOfNulls(length * width)
		quarterTileUnits = 1 shl quarterTileScale
		tileOffsetsZ = Array(width) { arrayOfNulls<IntArray>(length) }
		normalZ = Array(this.width + 1) { FloatArray(this.length + 1) }
		tileLayers = Array(width) { arrayOfNulls<Array<HdGroundLayer?>>(length) }
		tileHeightOffsets = Array(width) { arrayOfNulls<IntArray>(length) }
		normalY = Array(this.width + 1) { FloatArray(this.length + 1) }
		shadowLevels = Array(width + 1) { ByteArray(length + 1) }
		// Central differences of the neighbouring heights give the slope, with a fixed Y of -2 *
		// scaling, and the result is normalised. For flat ground with scaling 128, totalSize is 4
		// * 16384 = 65536, its root is 256, and the normal is (0, -1, 0), so up is negative Y.
		for (tileZ in 1 until this.length) {
			for (tileX in 1 until this.width) {
				val heightDeltaX = normalHeights!![tileX + 1]!![tileZ] - normalHeights[tileX - 1]!![tileZ]
				val heightDeltaZ = normalHeights[tileX]!![tileZ + 1] - normalHeights[tileX]!![tileZ - 1]
				var totalSize = heightDeltaZ * heightDeltaZ + scaling * scaling * 4
				totalSize += heightDeltaX * heightDeltaX
				val normalScale = (1.0 / sqrt(totalSize.toDouble())).toFloat()
				normalX!![tileX][tileZ] = normalScale * heightDeltaX
				normalY!![tileX][tileZ] = normalScale * (-scaling * 2)
				normalZ!![tileX][tileZ] = normalScale * heightDeltaZ
			}
		}
		// Different layers can end up with the same packed key, so lookups walk every entry with
		// that key and compare all fields.
		layerTable = IterableHashTable(128)
		if (featureFlags and 0x10 != 0) {
			shadowMap = HdShadowMap(this.glToolkit, this)
		}
	}

	/**
	 * The offset must match addShadow's so the same shadow-map cells are cleared. Only HdShadow
	 * instances with water faces also touch the water shadow map.
	 */
	override fun removeShadow(shadow: Shadow?, x: Int, heightOffset: Int, z: Int) {
		val shadowMap = shadowMap
		if (shadowMap == null || shadow == null) {
			return
		}
		// The shadow is offset along the sun slope, in 1/256 units per height unit, and then moved
		// to shadow-map resolution. addShadow, removeShadow and hasRenderingShadows must use the
		// same formula, or removal would miss the cells that were added.
		val shadowX = (x - (heightOffset * glToolkit.sunSlopeX shr 8)) shr glToolkit.shadowScaleShift
		// Example: heightOffset 100 and sunSlopeZ 64 shift z by 100 * 64 >> 8 = 25. z 1000 becomes
		// 975, and with a shadowScaleShift of 4 that is cell 60.
		val shadowZ = (z - (heightOffset * glToolkit.sunSlopeZ shr 8)) shr glToolkit.shadowScaleShift
		shadowMap.removeShadow(shadow, shadowX, shadowZ)
		val waterFaces = (shadow as? HdShadow)?.hdWaterFaces ?: return
		waterShadowMap?.removeShadow(waterFaces, shadowX, shadowZ)
	}

	/**
	 * Expands indexed faces into three entries per face, so that each face contributes its own
	 * corners, as addBlendedTile expects. Two faces give six entries. Per-face colour, material
	 * and scale are copied to all three of its corners, and per-vertex offsets, heights and water
	 * depths are looked up through faceA, faceB and faceC.
	 */
	override fun calculateBlockTiles(
		x: Int,
		z: Int,
		offsetsX: IntArray,
		heightOffsets: IntArray?,
		offsetsZ: IntArray,
		waterDepths: IntArray?,
		faceA: IntArray,
		faceB: IntArray,
		faceC: IntArray,
		colours: IntArray,
		blendedColours: IntArray?,
		materialIds: IntArray,
		textureScales: IntArray,
		waterTile: WaterTile?
	) {
		val length = colours!!.size
		val expandedOffsetsX = IntArray(length * 3)
		val expandedOffsetsZ = IntArray(length * 3)
		val expandedColours = IntArray(length * 3)
		val expandedBlendedColours = IntArray(length * 3)
		val expandedMaterialIds = IntArray(length * 3)
		val expandedTextureScales = IntArray(length * 3)
		// Optional per-vertex arrays stay null when not given, and addBlendedTile then records the
		// tile without heights or water depths.
		val expandedHeightOffsets = if (heightOffsets == null) null else IntArray(length * 3)
		val expandedWaterDepths = if (waterDepths == null) null else IntArray(length * 3)
		var n = 0

		for (i in 0 until length) {
			val vertexA = faceA!![i]
			val vertexB = faceB!![i]
			val vertexC = faceC!![i]

			expandedOffsetsX[n] = offsetsX!![vertexA]
			expandedOffsetsZ[n] = offsetsZ!![vertexA]
			expandedColours[n] = colours[i]
			expandedMaterialIds[n] = materialIds!![i]
			expandedTextureScales[n] = textureScales!![i]
			// Without blended colours the plain colour stands in, so the blended colour then
			// equals the colour and resetLight skips recomputing it.
			expandedBlendedColours[n] = if (blendedColours == null) colours[i] else blendedColours[i]

			if (heightOffsets != null) {
				expandedHeightOffsets?.set(n, heightOffsets[vertexA])
			}

			if (waterDepths != null) {
				expandedWaterDepths?.set(n, waterDepths[vertexA])
			}

			n++
			expandedOffsetsX[n] = offsetsX[vertexB]
			expandedOffsetsZ[n] = offsetsZ[vertexB]
			expandedColours[n] = colours[i]
			expandedMaterialIds[n] = materialIds[i]
			expandedTextureScales[n] = textureScales[i]
			expandedBlendedColours[n] = if (blendedColours == null) colours[i] else blendedColours[i]

			if (heightOffsets != null) {
				expandedHeightOffsets?.set(n, heightOffsets[vertexB])
			}

			if (waterDepths != null) {
				expandedWaterDepths?.set(n, waterDepths[vertexB])
			}

			n++
			expandedOffsetsX[n] = offsetsX[vertexC]
			expandedOffsetsZ[n] = offsetsZ[vertexC]
			expandedColours[n] = colours[i]
			expandedMaterialIds[n] = materialIds[i]
			expandedTextureScales[n] = textureScales[i]
			expandedBlendedColours[n] = if (blendedColours == null) colours[i] else blendedColours[i]

			if (heightOffsets != null) {
				expandedHeightOffsets?.set(n, heightOffsets[vertexC])
			}

			if (waterDepths != null) {
				expandedWaterDepths?.set(n, waterDepths[vertexC])
			}

			n++
		}

		// Passes hasShadow false, so tiles built this way never get tile flag bit 1, and
		// createShadowAt returns null for them.
		addBlendedTile(
			x,
			z,
			expandedOffsetsX,
			expandedHeightOffsets,
			expandedOffsetsZ,
			expandedWaterDepths,
			expandedColours,
			expandedBlendedColours,
			expandedMaterialIds,
			expandedTextureScales,
			waterTile,
			false
		)
	}

	// Called once every tile is in: builds the vertex, colour and index buffers of the whole ground.
	override fun resetLight() {
		if (totalTileVertexCount <= 0) {
			shadowMap = null
			waterShadowMap = null
		} else {
			// Smooths the recorded shadow levels with weights 1/8 for z+1 and x+1, 1/4 for z-1 and
			// x-1 and 1/2 for the centre, each term rounded down separately. A flat field of 64
			// becomes 8+16+8+16+32 = 80. Border rows and columns stay 0.
			val shadowLevelGrid = Array(width + 1) { ByteArray(length + 1) }

			for (x in 1 until width) {
				for (y in 1 until length) {
					var shadowLevel = shadowLevels!![x][y + 1].toInt() shr 3
					shadowLevel += shadowLevels!![x][y - 1].toInt() shr 2
					shadowLevel += shadowLevels!![x + 1][y].toInt() shr 3
					shadowLevel += shadowLevels!![x - 1][y].toInt() shr 2
					shadowLevel += shadowLevels!![x][y].toInt() shr 1
					shadowLevelGrid[x][y] = shadowLevel.toByte()
				}
			}

			// Copies every layer created during addBlendedTile out of the table; this array is
			// what the render passes iterate.
			layers = arrayOfNulls(layerTable!!.size())
			layerTable!!.toArray(layers as Array<Node<*>?>)

			for (layer in layers!!) {
				// Colour arrays are sized for the worst case before any vertex is shared, because
				// vertex indices are only handed out below.
				layer!!.initColours(totalTileVertexCount)
			}

			// 24 bytes cover 3 position floats, 4 colour bytes and 2 texture-coordinate floats. A
			// water-depth float adds 4 bytes when any tile had water depths, and three normal
			// floats add 12. The draw buffers built after the loop use the same offsets: colour at
			// 12, texture coordinates at 16 and normals at 24 or 28.
			var stride = 24

			if (tileWaterDepths != null) {
				stride += 4
			}

			if (featureFlags and 7 != 0) {
				stride += 12
			}

			var waterPlaneHeightSum = 0.0
			var waterPlaneHeightCount = 0
			var waterDepthMax = 0

			// Allocated for every corner unshared. Only buffer.written() bytes are uploaded later,
			// so unused space at the end is ignored.
			val huckleBuffer = glToolkit.nativeHeap!!.createBuffer(totalTileVertexCount * stride, false)
			val buffer = Stream(huckleBuffer as Buffer)
			val geometryLayers = arrayOfNulls<HdGroundLayer>(totalTileVertexCount)
			// Sizes the vertex lookup table from a quarter of the corner count, with a minimum of
			// 1 for very small grounds.
			var size = Utils.floorPowerOfTwo(totalTileVertexCount / 4)

			if (size < 1) {
				size = 1
			}

			val vertexLookupTable = IterableHashTable(size)
			// Per-tile scratch list of distinct layers; it shadows the field of the same name,
			// which is read through this.tileLayers.
			val tileLayers = arrayOfNulls<HdGroundLayer>(maxTileVertexCount)

			for (tileX in 0 until width) {
				for (tileZ in 0 until length) {
					// Tiles never passed to addBlendedTile are skipped and keep a null index
					// entry, so no draw path emits anything for them.
					if (tileColours!![tileX][tileZ] == null) {
						continue
					}

					val tileVertexLayers = this.tileLayers!![tileX][tileZ]
					val offsetsX = tileOffsetsX!![tileX][tileZ]
					val offsetsZ = tileOffsetsZ!![tileX][tileZ]
					val colours = tileColours!![tileX][tileZ]!!
					val blendedColours = tileBlendColours!![tileX][tileZ] ?: colours
					val heightOffsets = tileHeightOffsets?.get(tileX)?.get(tileZ)
					val waterDepths = tileWaterDepths?.get(tileX)?.get(tileZ)
					// The four corner normals and smoothed shadow levels of this tile. The suffix
					// gives the x and z step, so 01 is the corner at (x, z+1).
					val normalX00 = normalX!![tileX][tileZ]
					val normalY00 = normalY!![tileX][tileZ]
					val normalZ00 = normalZ!![tileX][tileZ]
					val normalX01 = normalX!![tileX][tileZ + 1]
					val normalY01 = normalY!![tileX][tileZ + 1]
					val normalZ01 = normalZ!![tileX][tileZ + 1]
					val normalX11 = normalX!![tileX + 1][tileZ + 1]
					val normalY11 = normalY!![tileX + 1][tileZ + 1]
					val normalZ11 = normalZ!![tileX + 1][tileZ + 1]
					val normalX10 = normalX!![tileX + 1][tileZ]
					val normalY10 = normalY!![tileX + 1][tileZ]
					val normalZ10 = normalZ!![tileX + 1][tileZ]
					val shadowLevel00 = shadowLevelGrid[tileX][tileZ].toInt() and 255
					val shadowLevel01 = shadowLevelGrid[tileX][tileZ + 1].toInt() and 255
					val shadowLevel11 = shadowLevelGrid[tileX + 1][tileZ + 1].toInt() and 255
					val shadowLevel10 = shadowLevelGrid[tileX + 1][tileZ].toInt() and 255
					var hdTileVertexLayerCount = 0
					var c = 0
					val count = colours.size

					// collect the distinct layers used by this tile
					while (c < count) {
						val glGroundLayer = tileVertexLayers!![c]
						var hdTileVertexLayerIndex = 0
						val max = hdTileVertexLayerCount

						while (hdTileVertexLayerIndex < max) {
							if (tileLayers[hdTileVertexLayerIndex] == glGroundLayer) {
								break
							}
							hdTileVertexLayerIndex++
						}

						if (hdTileVertexLayerIndex >= max) {
							tileLayers[hdTileVertexLayerCount++] = glGroundLayer
						}
						c++
					}

					val triangleVertices = ShortArray(colours.size)
					tileVertexIndices[width * tileZ + tileX] = triangleVertices
					val colourCount = colours.size

					for (tileVertex in 0 until colourCount) {
						// Tile origin plus corner offset gives the vertex position in ground
						// units; shifting by quarterTileScale turns it into quarter-tile grid
						// coordinates.
						val vertexX = (tileX shl tileScale) + offsetsX!![tileVertex]
						val vertexZ = (tileZ shl tileScale) + offsetsZ!![tileVertex]
						val gridX = vertexX shr quarterTileScale
						val gridZ = vertexZ shr quarterTileScale
						val colour = colours[tileVertex]
						val blendedColour = blendedColours[tileVertex]
						val heightOffset = heightOffsets?.get(tileVertex) ?: 0
						// Packs gridZ into the low 16 bits, gridX into bits 16-31, the colour into
						// bits 32-47 and the blended colour from bit 48. A vertex is reused only
						// when grid position and both colours match, so tiles with different
						// colours at a shared corner keep separate vertices.
						val vertexKey = (gridX shl 16).toLong() or
								(colour.toLong() shl 32) or
								(blendedColour.toLong() shl 48) or
								gridZ.toLong()

						val offsetX = offsetsX[tileVertex]
						val offsetZ = offsetsZ[tileVertex]
						// Lightness starts at 74 and loses the smoothed shadow level of the
						// corner, or of the interpolated position.
						val baseLightness = 74
						var rgb = 0
						var vertexNormalX = 0f
						var vertexNormalY = 0f
						var vertexNormalZ = 0f
						var lightness = 0

						// Exact tile corners take that corner's normal and shadow directly. Any
						// other point interpolates bilinearly: at offsetX half a tile and offsetZ
						// 0, fracX is 0.5 and fracZ is 0, which gives the midpoint of the 00 and
						// 10 normals.
						if (offsetX == 0 && offsetZ == 0) {
							vertexNormalY = normalY00
							vertexNormalX = normalX00
							lightness = baseLightness - shadowLevel00
							vertexNormalZ = normalZ00
						} else if (offsetX == 0 && offsetZ == tileUnits) {
							vertexNormalZ = normalZ01
							vertexNormalY = normalY01
							lightness = baseLightness - shadowLevel01
							vertexNormalX = normalX01
						} else if (tileUnits == offsetX && offsetZ == tileUnits) {
							vertexNormalX = normalX11
							vertexNormalY = normalY11
							vertexNormalZ = normalZ11
							lightness = baseLightness - shadowLevel11
						} else if (tileUnits == offsetX && offsetZ == 0) {
							vertexNormalY = normalY10
							vertexNormalZ = normalZ10
							vertexNormalX = normalX10
							lightness = baseLightness - shadowLevel10
						} else {
							val fracX = offsetX.toFloat() / tileUnits
							val fracZ = offsetZ.toFloat() / tileUnits
							val lerpNormalX0 = (normalX10 - normalX00) * fracX + normalX00
							val lerpNormalY0 = (normalY10 - normalY00) * fracX + normalY00
							val lerpNormalZ0 = (normalZ10 - normalZ00) * fracX + normalZ00
							val lerpNormalX1 = (normalX11 - normalX01) * fracX + normalX01
							val lerpNormalY1 = (normalY11 - normalY01) * fracX + normalY01
							val lerpNormalZ1 = (normalZ11 - normalZ01) * fracX + normalZ01

							vertexNormalY = lerpNormalY0 + (lerpNormalY1 - lerpNormalY0) * fracZ
							vertexNormalX = lerpNormalX0 + (lerpNormalX1 - lerpNormalX0) * fracZ
							vertexNormalZ = lerpNormalZ0 + (lerpNormalZ1 - lerpNormalZ0) * fracZ

							val lerpShadow0 = (shadowLevel10 - shadowLevel00) * offsetX shr tileScale
							val lerpShadow00 = lerpShadow0 + shadowLevel00
							val lerpShadow1 = (shadowLevel11 - shadowLevel01) * offsetX shr tileScale
							val lerpShadow11 = lerpShadow1 + shadowLevel01
							lightness = baseLightness - lerpShadow00 - ((lerpShadow11 - lerpShadow00) * offsetZ shr tileScale)
						}

						// Stays 1 when GL lighting handles the sun, meaning a low feature bit is
						// set, or when the corner has no colour.
						var lightIntensity = 1f

						// A colour of -1 marks an uncoloured corner: rgb stays 0 and the vertex
						// gets no owning layer.
						if (colour != -1) {
							// Colours are 16-bit HSL with lightness in the low 7 bits; 65408 keeps
							// the hue and saturation bits. Lightness 100 with 74 left after shadow
							// gives 100 * 74 >> 7 = 57, and results are clamped to 2..126 before
							// the table lookup.
							var adjustedLightness = (colour and 127) * lightness shr 7
							if (adjustedLightness < 2) {
								adjustedLightness = 2
							} else if (adjustedLightness > 126) {
								adjustedLightness = 126
							}

							if (featureFlags and 7 == 0) {
								// Lambert term: the dot product of the normal and sunDirection.
								// Lit faces scale it by sunColorIntensity and facing-away ones by
								// antiSunColorIntensity, and sunBrightness is added as ambient.
								lightIntensity = glToolkit.sunDirection[2] * vertexNormalZ + vertexNormalX * glToolkit.sunDirection[0] + vertexNormalY * glToolkit.sunDirection[1]
								lightIntensity = glToolkit.sunBrightness + (if (lightIntensity > 0f) glToolkit.sunColorIntensity else glToolkit.antiSunColorIntensity) * lightIntensity
							}

							rgb = ColorUtil.hslToRgb!![(colour and 65408) or adjustedLightness]
						}

						val node: Node<*>?
						var vertexIndex = 0

						// only vertices on the quarter-tile grid are shared between tiles
						if ((vertexX and quarterTileUnits - 1) == 0 && (vertexZ and quarterTileUnits - 1) == 0) {
							node = vertexLookupTable.get(vertexKey)
						} else {
							node = null
						}

						if (node == null) {
							// The blended colour feeds the vertex colour attribute. Without GL
							// lighting the sun term is baked into it per channel, clamped to
							// 0..255, while the unblended rgb and intensity go to the layers
							// through setVertexColour.
							var blendedRgb = 0

							if (colour == blendedColour) {
								blendedRgb = rgb
							} else {
								var blendedLightness = (blendedColour and 127) * lightness shr 7
								if (blendedLightness < 2) {
									blendedLightness = 2
								} else if (blendedLightness > 126) {
									blendedLightness = 126
								}
								blendedRgb = ColorUtil.hslToRgb!![(blendedColour and 65408) or blendedLightness]

								if (featureFlags and 7 == 0) {
									var blendedLightIntensity = glToolkit.sunDirection[0] * vertexNormalX + vertexNormalY * glToolkit.sunDirection[1] + vertexNormalZ * glToolkit.sunDirection[2]
									blendedLightIntensity = (if (blendedLightIntensity > 0f) glToolkit.sunColorIntensity else glToolkit.antiSunColorIntensity) * blendedLightIntensity
									blendedLightIntensity = blendedLightIntensity + glToolkit.sunBrightness
									var r = blendedRgb shr 16 and 255
									var g = blendedRgb shr 8 and 255
									var b = blendedRgb and 255
									r = (blendedLightIntensity * r).toInt()
									g = (blendedLightIntensity * g).toInt()

									if (r < 0) {
										r = 0
									} else if (r > 255) {
										r = 255
									}

									if (g < 0) {
										g = 0
									} else if (g > 255) {
										g = 255
									}

									b = (blendedLightIntensity * b).toInt()

									if (b < 0) {
										b = 0
									} else if (b > 255) {
										b = 255
									}

									blendedRgb = r shl 16 or (g shl 8) or b
								}
							}

							// Only new vertices with a depth above 1 count towards the water plane
							// average and maximum, so shared vertices are counted once.
							if (waterDepths != null && waterDepths[tileVertex] > 1) {
								waterPlaneHeightSum += (getAverageHeight(vertexX, vertexZ) + heightOffset).toDouble()
								waterPlaneHeightCount++
								if (waterDepths[tileVertex] > waterDepthMax) {
									waterDepthMax = waterDepths[tileVertex]
								}
							}

							// Both branches write the same fields in the same order. Only the
							// float byte order differs (big versus little endian), chosen to match
							// the toolkit's endianness.
							if (glToolkit.bigEndianess) {
								buffer.putFloatBigEndian(vertexX.toFloat())
								buffer.putFloatBigEndian((getAverageHeight(vertexX, vertexZ) + heightOffset).toFloat())
								buffer.putFloatBigEndian(vertexZ.toFloat())
								buffer.putByte(blendedRgb shr 16)
								buffer.putByte(blendedRgb shr 8)
								buffer.putByte(blendedRgb)
								buffer.putByte(-1)
								buffer.putFloatBigEndian(vertexX.toFloat())
								buffer.putFloatBigEndian(vertexZ.toFloat())

								// The depth is stored minus one. When some tiles had water depths
								// and this one did not, 0 is written, so the stride stays the same
								// for every vertex.
								if (tileWaterDepths != null) {
									buffer.putFloatBigEndian((if (waterDepths == null) 0 else waterDepths[tileVertex] - 1).toFloat())
								}

								if (featureFlags and 7 != 0) {
									buffer.putFloatBigEndian(vertexNormalX)
									buffer.putFloatBigEndian(vertexNormalY)
									buffer.putFloatBigEndian(vertexNormalZ)
								}
							} else {
								buffer.putFloatLittleEndian(vertexX.toFloat())
								buffer.putFloatLittleEndian((getAverageHeight(vertexX, vertexZ) + heightOffset).toFloat())
								buffer.putFloatLittleEndian(vertexZ.toFloat())
								buffer.putByte(blendedRgb shr 16)
								buffer.putByte(blendedRgb shr 8)
								buffer.putByte(blendedRgb)
								buffer.putByte(-1)
								buffer.putFloatLittleEndian(vertexX.toFloat())
								buffer.putFloatLittleEndian(vertexZ.toFloat())

								if (tileWaterDepths != null) {
									buffer.putFloatLittleEndian((if (waterDepths == null) 0 else waterDepths[tileVertex] - 1).toFloat())
								}

								if (featureFlags and 7 != 0) {
									buffer.putFloatLittleEndian(vertexNormalX)
									buffer.putFloatLittleEndian(vertexNormalY)
									buffer.putFloatLittleEndian(vertexNormalZ)
								}
							}

							// Buffer indices are stored as shorts and always read back masked with
							// 65535.
							vertexIndex = vertexCount++
							triangleVertices[tileVertex] = vertexIndex.toShort()

							// geometryLayers records the owning layer of each vertex; a later pass
							// marks those vertices opaque in it.
							if (colour != -1) {
								geometryLayers[vertexIndex] = tileVertexLayers!![tileVertex]
							}

							// Every new vertex is entered into the table, but only vertices on the
							// quarter grid are ever looked up, so the others are never matched.
							vertexLookupTable.put(vertexKey, ShortNode(triangleVertices[tileVertex]))
						} else {
							triangleVertices[tileVertex] = (node as ShortNode).value
							vertexIndex = triangleVertices[tileVertex].toInt() and 65535

							// When a shared vertex is reached again from another tile, ownership
							// moves to the layer with the lower key.
							if (colour != -1) {
								val glGroundLayer2 = geometryLayers[vertexIndex]
								val existingKey = glGroundLayer2!!.key
								val glGroundLayer3 = tileVertexLayers!![tileVertex]
								val tileLayerKey = glGroundLayer3!!.key
								if (existingKey > tileLayerKey) {
									geometryLayers[vertexIndex] = tileVertexLayers[tileVertex]
								}
							}
						}

						for (c3 in 0 until hdTileVertexLayerCount) {
							val hdTileVertexLayer2 = tileLayers[c3]
							hdTileVertexLayer2!!.setVertexColour(vertexIndex, lightness, rgb, lightIntensity)
						}

						// Counted per corner, whether or not the vertex was shared.
						indexCount++
					}
				}
			}

			// Each vertex is opaque in the one layer that owns it; uncoloured vertices have no
			// owner and are skipped.
			for (vertex in 0 until vertexCount) {
				geometryLayers[vertex]?.setVertexOpaque(vertex)
			}

			// The triangle pass reads the index lists stored above, three corners at a time.
			// triangleIndex counts from 0 within each tile, so layers address triangles by tile
			// and position.
			for (m in 0 until width) {
				for (z in 0 until length) {
					val triangleVertices = tileVertexIndices[z * width + m] ?: continue
					var triangleIndex = 0
					var n = 0

					while (triangleVertices.size > n) {
						val vertexA = triangleVertices[n++].toInt() and 65535
						val vertexB = triangleVertices[n++].toInt() and 65535
						val vertexC = triangleVertices[n++].toInt() and 65535
						val glGroundLayerA = geometryLayers[vertexA]
						val glGroundLayerB = geometryLayers[vertexB]
						val glGroundLayerC = geometryLayers[vertexC]
						var mostSignificantGroundLayer: HdGroundLayer? = null

						// Every layer owning a corner receives the triangle. The owner with the
						// lowest key also marks those owned corners opaque in itself and is handed
						// the triangle once more.
						if (glGroundLayerA != null) {
							glGroundLayerA.addTriangle(m, z, triangleIndex)
							mostSignificantGroundLayer = glGroundLayerA
						}

						if (glGroundLayerB != null) {
							glGroundLayerB.addTriangle(m, z, triangleIndex)
							if (mostSignificantGroundLayer == null || mostSignificantGroundLayer.key > glGroundLayerB.key) {
								mostSignificantGroundLayer = glGroundLayerB
							}
						}

						if (glGroundLayerC != null) {
							glGroundLayerC.addTriangle(m, z, triangleIndex)
							if (mostSignificantGroundLayer == null || glGroundLayerC.key < mostSignificantGroundLayer.key) {
								mostSignificantGroundLayer = glGroundLayerC
							}
						}

						if (mostSignificantGroundLayer != null) {
							if (glGroundLayerA != null) {
								mostSignificantGroundLayer.setVertexOpaque(vertexA)
							}

							if (glGroundLayerB != null) {
								mostSignificantGroundLayer.setVertexOpaque(vertexB)
							}

							if (glGroundLayerC != null) {
								mostSignificantGroundLayer.setVertexOpaque(vertexC)
							}

							mostSignificantGroundLayer.addTriangle(m, z, triangleIndex)
						}

						triangleIndex++
					}
				}
			}

			// Flushes pending writes so that written() reports the full byte count before the data
			// is uploaded.
			buffer.flush()
			dataArrayBuffer = glToolkit.createDataArrayBuffer(stride, huckleBuffer as Buffer, buffer.written())
			// 5126 is GL_FLOAT and 5121 is GL_UNSIGNED_BYTE: 3 position floats at offset 0 and 4
			// colour bytes at 12, all sharing one stride.
			vertexBuffer = OpenGlArrayDrawBuffer(dataArrayBuffer!!, 5126, 3, 0)
			colorBuffer = OpenGlArrayDrawBuffer(dataArrayBuffer!!, 5121, 4, 12)
			var normalsOffset = 0

			// Texture coordinates are 2 floats at 16, or 3 when the water depth rides along as a
			// third coordinate, which also pushes the normals from 24 to 28.
			if (tileWaterDepths == null) {
				normalsOffset = 24
				textureCoordinatesBuffer = OpenGlArrayDrawBuffer(dataArrayBuffer!!, 5126, 2, 16)
			} else {
				normalsOffset = 28
				textureCoordinatesBuffer = OpenGlArrayDrawBuffer(dataArrayBuffer!!, 5126, 3, 16)
				hdHasWaterDepths = true
			}

			if (featureFlags and 7 != 0) {
				normalsBuffer = OpenGlArrayDrawBuffer(dataArrayBuffer!!, 5126, 3, normalsOffset)
			}


			for (layerIndex in layers!!.indices) {
				val layer = layers!![layerIndex]!!
				// Finishes the colours with the real vertex count, which can be smaller than the
				// totalTileVertexCount used in initColours.
				layer.finishColours(vertexCount)
			}

			// Sorting by key fixes the order in which renderGroundLayers draws the layers.
			layers!!.sortBy { it!!.key }

			// Shadow tiles are initialised only after the geometry exists. The flag lets a water
			// shadow map created later by addShadow initialise at once.
			if (shadowMap != null) {
				shadowMap!!.initializeShadowTiles()
				waterShadowMap?.initializeShadowTiles()
				hdShadowTilesReady = true
			}

			hdWaterPlaneY = if (waterPlaneHeightCount > 0) (waterPlaneHeightSum / waterPlaneHeightCount).toFloat() else Float.NaN

			if (HdToolkit.DEBUG_MATERIALS != null) {
				val layerText = StringBuilder()
				for (layer in layers!!) {
					if (layer!!.waterDepth != 0 || layer.waterIntensity != 0) {
						layerText.append(' ').append(layer.materialId).append(":scale").append(layer.waterDepth).append("/intensity").append(layer.waterIntensity)
					}
				}
				println("HDDEBUG ground water: " + waterPlaneHeightCount + " vertices, depth up to " + waterDepthMax + ", plane y " + hdWaterPlaneY + ", layers" + layerText)
			}
		}

		// The per-tile build data is released after resetLight. Calling addBlendedTile, calculateBlockTiles,
		// setTileShadow or createShadowAt after this point would dereference null.
		tileHeightOffsets = null
		// tileVertexIndices, tileFlags and the GL buffers are kept, and they remain all that the
		// draw and shadow paths read afterwards.
		tileWaterDepths = null
		tileLayers = null
		tileColours = null
		tileBlendColours = null
		shadowLevels = null
		layerTable = null
		normalX = null
		normalY = null
		normalZ = null
		tileOffsetsZ = null
		tileOffsetsX = null
	}

	/**
	 * Scales the tile's corner offsets down to shadow-map resolution and fills each triangle into
	 * the shadow. It reuses the toolkit's scratch arrays, growing both when they are too short;
	 * the Y scratch array holds z values here.
	 */
	private fun projectShadow(tileX: Int, tileZ: Int, shadow: HdShadow) {
		val offsetsX = tileOffsetsX!![tileX][tileZ]!!
		val offsetsZ = tileOffsetsZ!![tileX][tileZ]
		val count = offsetsX.size

		if (glToolkit.scratchVerticesX.size < count) {
			glToolkit.scratchVerticesY = IntArray(count)
			glToolkit.scratchVerticesX = IntArray(count)
		}

		val projectedX = glToolkit.scratchVerticesX
		val projectedZ = glToolkit.scratchVerticesY

		for (i in 0 until count) {
			projectedX[i] = offsetsX[i] shr glToolkit.shadowScaleShift
			projectedZ[i] = offsetsZ!![i] shr glToolkit.shadowScaleShift
		}

		var index = 0

		while (index < count) {
			val xA = projectedX[index]
			val zA = projectedZ[index++]
			val xB = projectedX[index]
			val zB = projectedZ[index++]
			val xC = projectedX[index]
			val zC = projectedZ[index++]
			// Cross-product sign test: only triangles of one winding are filled. A(0,0), B(4,0),
			// C(0,4) gives (0-4)*(0-4) - (0-4)*(0-0) = 16, so that triangle is drawn.
			if ((xA - xB) * (zB - zC) - (xC - xB) * (zB - zA) > 0) {
				shadow.fillTriangle(xC, xA, zA, xB, zC, zB)
			}
		}
	}

	fun renderTile(x: Int, z: Int) {}

	/**
	 * Uses the same sun-slope offset as removeShadow. The water faces of an HdShadow go to a
	 * second shadow map that is created on first use.
	 */
	override fun addShadow(shadow: Shadow?, x: Int, heightOffset: Int, z: Int) {
		val shadowMap = shadowMap
		if (shadowMap == null || shadow == null) {
			return
		}
		val shadowX = (x - (heightOffset * glToolkit.sunSlopeX shr 8)) shr glToolkit.shadowScaleShift
		val shadowZ = (z - (heightOffset * glToolkit.sunSlopeZ shr 8)) shr glToolkit.shadowScaleShift
		shadowMap.addShadow(shadowX, shadowZ, shadow)
		val waterFaces = (shadow as? HdShadow)?.hdWaterFaces ?: return
		// The water shadow map is created lazily. If resetLight has already initialised the
		// shadow tiles, the new map initialises its own right away.
		if (waterShadowMap == null) {
			waterShadowMap = HdShadowMap(glToolkit, this)
			if (hdShadowTilesReady) {
				waterShadowMap!!.initializeShadowTiles()
			}
		}
		waterShadowMap!!.addShadow(shadowX, shadowZ, waterFaces)
	}

	/**
	 * Asks only the main shadow map; water faces are not consulted.
	 */
	override fun hasRenderingShadows(shadow: Shadow?, x: Int, heightOffset: Int, z: Int): Boolean {
		val shadowMap = shadowMap
		if (shadowMap == null || shadow == null) {
			return false
		}
		val shadowX = (x - (heightOffset * glToolkit.sunSlopeX shr 8)) shr glToolkit.shadowScaleShift
		val shadowZ = (z - (heightOffset * glToolkit.sunSlopeZ shr 8)) shr glToolkit.shadowScaleShift
		return shadowMap.shouldApplyShadow(shadowX, shadowZ, shadow)
	}

	/**
	 * Perspective draw, since -1 selects the perspective matrix in renderGroundLayers.
	 */
	fun renderTiles(x: Int, z: Int, radius: Int, visibility: Array<BooleanArray?>?, belowLowestPlane: Boolean, skipFlags: Int) {
		renderGround(-1, radius, belowLowestPlane, x, skipFlags, visibility, z)
	}

	/**
	 * Draws the visible tiles from above with an orthographic projection, no fog, depth test,
	 * lighting or texture. x1..x2 and y1..y2 are tile bounds, and visibility is indexed relative
	 * to x1 and y1.
	 */
	override fun renderMinimapFloor(centerOffsetX: Int, centerOffsetY: Int, x1: Int, y1: Int, x2: Int, y2: Int, visibility: Array<BooleanArray>) {
		// The map build runs off the GL thread: the ground's buffers are built from its tiles at its first draw.
		if (tileColours != null) uploadLight()
		if (totalTileVertexCount <= 0) {
			return
		}

		glToolkit.setOrthoMatrixMode()
		glToolkit.toggleFog(false)
		glToolkit.setLightingEnabled(false)
		glToolkit.toggleZbuffer(false)
		glToolkit.setDepthMask(false)
		glToolkit.setBlendMode(0)
		glToolkit.renderTexture(-2)
		glToolkit.setActiveTexture(null as HdTexture?)

		// Scale and translation map the tile range x1 and y2 onto the viewport. The 1024 / 128
		// factor is applied both to the scale and to the tile offsets.
		minimapMatrix[0] = 1.0f * 1024.0f / (glToolkit.viewportWidth.toFloat() * tileUnits * 128.0f)
		minimapMatrix[8] = 0.0f
		minimapMatrix[13] = 1.0f - ((y2 * 1024) / 128.0f + 0.0f) / glToolkit.viewportHeight
		minimapMatrix[7] = 0.0f
		minimapMatrix[6] = 0.0f
		minimapMatrix[5] = 1.0f * 1024.0f / (glToolkit.viewportHeight.toFloat() * tileUnits * 128.0f)
		minimapMatrix[1] = 0.0f
		minimapMatrix[4] = 0.0f
		minimapMatrix[14] = 0.0f
		minimapMatrix[12] = -((x1 * 1024) / 128.0f - 0.0f) / glToolkit.viewportWidth - 1.0f
		minimapMatrix[10] = 0.0f
		minimapMatrix[15] = 1.0f
		minimapMatrix[3] = 0.0f
		minimapMatrix[2] = 0.0f
		minimapMatrix[9] = 0.0f
		minimapMatrix[11] = 0.0f
		HdGl.glMatrixMode(5889)
		HdGl.glLoadMatrixf(minimapMatrix, 0)

		// Column-major modelview that swaps Y and Z (elements 6 and 9 are 1), so the ground's XZ
		// plane lands on the screen's XY plane.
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
		HdGl.glMatrixMode(5888)
		HdGl.glLoadMatrixf(minimapMatrix, 0)

		if (featureFlags and 7 == 0) {
			glToolkit.setLightingEnabled(false)
		} else {
			glToolkit.setLightingEnabled(true)
			glToolkit.setLightingSourceParams()
		}

		glToolkit.toggleDrawingClientstates(vertexBuffer, normalsBuffer, colorBuffer, textureCoordinatesBuffer)
		// The toolkit's texture buffer is reused as index scratch at 2 bytes per index. It is
		// replaced when too small and otherwise rewound to position 0.
		val expectedSize = indexCount * 2

		if (expectedSize > glToolkit.textureBuffer.buffer!!.size) {
			glToolkit.textureBuffer = GlBitBuffer(indexCount * 2)
		} else {
			glToolkit.textureBuffer.currentPosition = 0
		}

		var elementCount = 0
		val gpuPacket = glToolkit.textureBuffer

		// Both loops emit the same indices; only the short byte order differs, matching the
		// toolkit's endianness.
		if (glToolkit.bigEndianess) {
			for (z in y1 until y2) {
				var tileIndex = z * width + x1

				for (x in x1 until x2) {
					if (visibility!![x - x1]!![z - y1]) {
						val vertexIndices = tileVertexIndices[tileIndex]
						if (vertexIndices != null) {
							for (i in vertexIndices.indices) {
								gpuPacket.writeShort(vertexIndices[i].toInt() and 65535)
								++elementCount
							}
						}
					}

					++tileIndex
				}
			}
		} else {
			for (z in y1 until y2) {
				var tileIndex = x1 + z * width

				for (x in x1 until x2) {
					if (visibility!![x - x1]!![z - y1]) {
						val vertexIndices = tileVertexIndices[tileIndex]
						if (vertexIndices != null) {
							for (i in vertexIndices.indices) {
								gpuPacket.writeShortLE(vertexIndices[i].toInt() and 65535)
								++elementCount
							}
						}
					}

					++tileIndex
				}
			}
		}

		// 5123 is GL_UNSIGNED_SHORT, matching the 16-bit indices written above. Nothing is drawn
		// when no visible tile has geometry.
		if (elementCount > 0) {
			val indexBuffer: HdElementsArrayBuffer =
				HdElementsArrayBuffer(glToolkit, 5123, gpuPacket.buffer, gpuPacket.currentPosition)
			glToolkit.drawElements(elementCount, indexBuffer, 0)
		}
	}

	/**
	 * Returns null for tiles added without hasShadow. Otherwise it reuses the given shadow when it
	 * fits a square of tileUnits >> shadowScaleShift cells, else it makes a new one, and projects
	 * the tile's triangles into it.
	 */
	override fun createShadowAt(x: Int, z: Int, shadow: Shadow?): Shadow? {
		if ((tileFlags[x][z].toInt() and 1) == 0) {
			return null
		}

		val shadowSize = tileUnits shr glToolkit.shadowScaleShift
		val glShadow = (shadow as HdShadow?)
		val glShadow2: HdShadow

		if (glShadow != null && glShadow.fitsDimension(shadowSize, shadowSize)) {
			glShadow2 = glShadow
			glShadow.reset()
		} else {
			glShadow2 = HdShadow(glToolkit, shadowSize, shadowSize)
		}

		glShadow2.setDimension(shadowSize, shadowSize, 0, 0)
		projectShadow(x, z, glShadow2)
		return glShadow2
	}

	/**
	 * Perspective draw with no skip flags.
	 */
	override fun renderFloor(x: Int, z: Int, radius: Int, visibility: Array<BooleanArray>, belowLowestPlane: Boolean) {
		renderGround(-1, radius, belowLowestPlane, x, 0, visibility as Array<BooleanArray?>, z)
	}

	/**
	 * orthoZoom -1 draws in perspective; any other value sets that orthographic zoom.
	 */
	fun renderFloor(x: Int, z: Int, radius: Int, visibility: Array<BooleanArray?>?, belowLowestPlane: Boolean, orthoZoom: Int, skipFlags: Int) {
		renderGround(orthoZoom, radius, belowLowestPlane, x, skipFlags, visibility, z)
	}

	/**
	 * Lights are only appended and are drawn in insertion order during each ground render.
	 */
	override fun addLight(pointLight: PointLight, tileMask: IntArray) {
		lights.addLast(HdLight(glToolkit, this, pointLight, tileMask))
	}

	/**
	 * Records one tile's corner data, three entries per triangle, and maps each corner to a shared
	 * ground layer. Height and water arrays are created on the first tile that supplies them, so
	 * tiles added earlier keep null entries. Must run before resetLight.
	 */
	override fun addBlendedTile(
		x: Int,
		z: Int,
		offsetsX: IntArray?,
		heightOffsets: IntArray?,
		offsetsZ: IntArray?,
		waterDepths: IntArray?,
		colours: IntArray,
		blendedColours: IntArray?,
		materialIds: IntArray,
		textureScales: IntArray,
		waterTile: WaterTile?,
		hasShadow: Boolean
	) {
		// The water colour, depth scale and intensity key the ground layer.
		val waterColour = waterTile?.color ?: 0
		val waterDepth = waterTile?.scale ?: 0
		val waterBias = waterTile?.intensity ?: 0
		if (heightOffsets != null && tileHeightOffsets == null) {
			tileHeightOffsets = Array(width) { arrayOfNulls<IntArray>(length) }
		}
		val textureSource: MaterialProvider? = glToolkit.materialProvider
		if (waterDepths != null && tileWaterDepths == null) {
			tileWaterDepths = Array(width) { arrayOfNulls<IntArray>(length) }
		}

		tileOffsetsX!![x][z] = offsetsX
		tileOffsetsZ!![x][z] = offsetsZ
		tileColours!![x][z] = colours
		tileBlendColours!![x][z] = blendedColours

		if (tileWaterDepths != null) {
			tileWaterDepths!![x][z] = waterDepths
		}

		if (tileHeightOffsets != null) {
			tileHeightOffsets!![x][z] = heightOffsets
		}

		val groundLayers = arrayOfNulls<HdGroundLayer>(colours!!.size)
		tileLayers!![x][z] = groundLayers
		val colourLength = colours.size

		for (i in 0 until colourLength) {
			var materialId = materialIds!![i]
			var textureScale = textureScales!![i]
			// With feature bit 0x20, materials flagged detailsOnly are treated as untextured with
			// texture scale 128.
			if ((featureFlags and 0x20 != 0) && materialId != -1) {
				val metrics = textureSource!!.getMaterial(materialId)!!
				if (metrics.detailsOnly) {
					materialId = -1
					textureScale = 128
				}
			}
			// Packs materialId into the low 14 bits, textureScale from bit 14, water colour from
			// 28, depth from 42 and intensity from 48. Fields can overlap, so matches are
			// confirmed field by field. Material 5 at scale 128 without water gives (128 shl 14)
			// or 5 = 2097157.
			val layerKey = waterColour.toLong() shl 28 or
				(waterDepth.toLong() shl 42) or
				(waterBias.toLong() shl 48) or
				((textureScale shl 14) or materialId).toLong()
			var node = layerTable!!.get(layerKey)

			while (node != null) {
				val glGroundLayer = node as HdGroundLayer
				if (materialId == glGroundLayer.materialId &&
					glGroundLayer.textureScale == textureScale.toFloat() &&
					glGroundLayer.waterFogColour == waterColour &&
					waterDepth == glGroundLayer.waterDepth &&
					waterBias == glGroundLayer.waterIntensity
				) break
				// Walks the other entries stored under the same key until one matches every field.
				node = layerTable!!.nextWithKey()
			}

			if (node == null) {
				val newLayer = HdGroundLayer(this, materialId, textureScale, waterColour, waterDepth, waterBias)
				groundLayers[i] = newLayer
				layerTable!!.put(layerKey, newLayer)
			} else {
				groundLayers[i] = node as HdGroundLayer
			}
		}
		if (hasShadow) {
			tileFlags[x][z] = tileFlags[x][z].toInt().or(1).toByte()
		}

		if (maxTileVertexCount < colours.size) {
			maxTileVertexCount = colours.size
		}

		// Counted before sharing, so resetLight sizes its buffers for this worst case.
		totalTileVertexCount += colours.size
	}

	/**
	 * Edits textures and textureScales in place. When tallying is on it counts untextured entries
	 * on level 0 for each underlay/overlay pair. With world textures enabled, an override material
	 * replaces untextured entries, or every entry when replace is set. An override scale of 1.0
	 * becomes 128 * 4 = 512.
	 */
	fun hdRetexture(level: Int, x: Int, z: Int, underlayId: Int, overlayId: Int, textures: IntArray?, textureScales: IntArray?) {
		val tally = TALLY
		if (tally != null && textures != null && level == 0) {
			var untextured = 0
			for (t in textures) {
				if (t == -1) {
					untextured++
				}
			}

			if (untextured > 0) {
				val key = underlayId shl 8 or overlayId
				tally[key] = (tally[key] ?: 0) + untextured
				if (!TALLY_AT.containsKey(key)) {
					TALLY_AT[key] = (x + (Resource.mapRegion?.baseCoordinates?.x ?: 0)).toString() + "," + (z + (Resource.mapRegion?.baseCoordinates?.y ?: 0))
				}
			}
		}

		// world-override injection
		val worldOverrides = HdSettings.worldTextures
		if (worldOverrides && textures != null && textureScales != null) {
			val content = glToolkit.hdContent
			val override = content.tileOverrideFor(x + (Resource.mapRegion?.baseCoordinates?.x ?: 0), z + (Resource.mapRegion?.baseCoordinates?.y ?: 0), underlayId, overlayId)
			if (override != null && override.material >= 0) {
				val scale = (128.0f * 4.0f * override.scale).toInt()
				for (i in textures.indices) {
					if (textures[i] == -1 || override.replace) {
						textures[i] = override.material
						if (i < textureScales.size) {
							textureScales[i] = scale
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps the highest level set for a corner, compared as an unsigned byte.
	 */
	override fun setTileShadow(x: Int, z: Int, shadowLevel: Int) {
		if (shadowLevel > (shadowLevels!![x][z].toInt() and 255)) {
			shadowLevels!![x][z] = shadowLevel.toByte()
		}
	}

	/**
	 * Binds ground occlusion for the layer and overlay passes and clears it in finally, so a
	 * failed draw does not leave the binding or the stats category set.
	 */
	private fun renderGround(orthoZoom: Int, radius: Int, belowLowestPlane: Boolean, x: Int, skipFlags: Int, visibility: Array<BooleanArray?>?, z: Int) {
		// The map build runs off the GL thread: the ground's buffers are built from its tiles at its first draw.
		if (tileColours != null) uploadLight()
		if (layers == null) {
			return
		}

		RenderStats.category = 2
		HdGl.state.setHdGround(glToolkit.hdFeatures.shadows.bindGroundOcclusion(this, 1000000L))
		try {
			renderGroundLayers(orthoZoom, radius, belowLowestPlane, x, skipFlags, visibility, z)
		} finally {
			HdGl.state.setHdGround(0)
			RenderStats.category = 0
		}
	}

	private fun renderGroundLayers(orthoZoom: Int, radius: Int, belowLowestPlane: Boolean, x: Int, skipFlags: Int, visibility: Array<BooleanArray?>?, z: Int) {
		// Radius 25 gives a 51-tile square and room for 2601 visible indices.
		val diameter = radius + radius + 1
		val maxVisibleTiles = diameter * diameter

		if (glToolkit.visibleTileIndices.size < maxVisibleTiles) {
			glToolkit.visibleTileIndices = IntArray(maxVisibleTiles)
		}

		// Grows the shared index scratch so every corner of the ground fits as a 16-bit index.
		if ((glToolkit.textureBuffer.buffer!!.size) < indexCount * 2) {
			glToolkit.textureBuffer = GlBitBuffer(indexCount * 2)
		}

		// originX and originZ stay unclamped, because visibility is indexed from x - radius and z
		// - radius even when the square hangs off the ground's edge.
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
		val visibleTileIndices = glToolkit.visibleTileIndices

		for (i in minX..maxX) {
			val visibilityRow = visibility!![i - originX]

			for (tileZ in minZ..maxZ) {
				if (visibilityRow!![tileZ - originZ]) {
					// Visible tiles are collected as width * z + x, the same indexing as
					// tileVertexIndices.
					visibleTileIndices[visibleTileCount++] = i + tileZ * width
				}
			}
		}

		if (orthoZoom == -1) {
			glToolkit.setupMatrixRendering()
		} else {
			glToolkit.setOrthoZoom(orthoZoom)
			glToolkit.setupOrthoMatrixRendering()
		}

		glToolkit.setLightingEnabled(featureFlags and 7 != 0)

		// Layers draw in ascending key order, as sorted in resetLight.
		for (layer in layers!!) {
			layer!!.render(visibleTileCount, visibleTileIndices)
		}

		// Point lights draw as an extra pass with fog colour 0, no lighting, no depth writes and
		// the plain texture. The texture-combine and fog settings are set back once every light
		// mesh is drawn.
		if (!lights.isEmpty()) {
			val fogColour = glToolkit.fogColor
			val fogDensity = glToolkit.fogDensity
			glToolkit.setFog(0, fogDensity, glToolkit.fogOffset)
			glToolkit.setLightingEnabled(false)
			glToolkit.setDepthMask(false)
			glToolkit.setBlendMode(128)
			glToolkit.renderTexture(-2)
			glToolkit.setActiveTexture(glToolkit.plainTexture)
			glToolkit.loadTextureCombineMode(8448, 7681)
			glToolkit.setTexture(34166, 770, 0)
			glToolkit.setTextureTransparency(0, 34167)

			var node = lights.first()
			while (node != null) {
				val glGroundLight = node as HdLight
				glGroundLight.drawLightMesh(visibility, x, z, radius)
				node = lights.next()
			}

			glToolkit.setTexture(5890, 768, 0)
			glToolkit.setTextureTransparency(0, 5890)
			glToolkit.setActiveTexture(null as HdTexture?)
			glToolkit.setFog(fogColour, fogDensity, glToolkit.fogOffset)
		}

		// Shadow overlays need the main shadow map. The -1 Y shift moves them in the direction of
		// the flat-ground normal computed in init, putting them just off the terrain.
		val shadows = shadowMap ?: return
		val sunShadows = HdSettings.shadows != 0
		HdGl.glPushMatrix()
		HdGl.glTranslatef(0.0f, -1.0f, 0.0f)
		// Only positions and texture coordinates are enabled for the overlays; normals and colours
		// are switched off.
		glToolkit.toggleDrawingClientstates(vertexBuffer, null, textureCoordinatesBuffer, null)

		// With sun shadows off, only the main overlay is drawn. With them on, the main overlay
		// draws only when water depths exist, in blob-water mode 1. The water map draws in mode 2,
		// and the mode is reset to 0 after.
		if (!sunShadows) {
			shadows.renderShadowOverlay(belowLowestPlane, visibility, radius, z, x)
		} else {
			if (hdHasWaterDepths) {
				HdGl.state.setHdBlobWater(1)
				shadows.renderShadowOverlay(belowLowestPlane, visibility, radius, z, x)
			}

			if (waterShadowMap != null) {
				HdGl.state.setHdBlobWater(2)
				waterShadowMap!!.renderShadowOverlay(belowLowestPlane, visibility, radius, z, x)
			}

			HdGl.state.setHdBlobWater(0)
		}

		HdGl.glPopMatrix()
	}
}
