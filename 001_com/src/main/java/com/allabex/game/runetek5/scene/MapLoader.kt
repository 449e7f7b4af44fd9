package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.flo.FloTypeList
import com.allabex.game.runetek5.config.flu.FluTypeList
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.utils.ColorUtil

/**
 * The base of a region being built into a [Scene]: its size in levels and tiles, the floor type
 * lists, the per-tile settings bits and the working grids the loc and effect decoders fill —
 * [tileHeights] (per level, one more entry than tiles on each axis so every tile has four
 * corners), [lighting] (per level, created by the first lighting block) and [cullingsMap]
 * (per-tile culling flags, released once culling clusters are built).
 */
abstract class MapLoader(
    @JvmField val scene: Scene,
    @JvmField val regionSizeZ: Int,
    @JvmField val regionSizeX: Int,
    @JvmField val regionSizeY: Int,
    @JvmField val overlayHidden: Boolean,
    @JvmField val floTypeList: FloTypeList,
    @JvmField val fluTypeList: FluTypeList,
    @JvmField val regionMap: SettingsBits,
) {
    @JvmField
    val tileHeights: Array<Array<IntArray>> = Array(regionSizeZ) { Array(regionSizeX + 1) { IntArray(regionSizeY + 1) } }

    @JvmField
    var lighting: Array<Array<ByteArray>?>? = null

    @JvmField
    var cullingsMap: Array<Array<ByteArray>>? = Array(regionSizeZ) { Array(regionSizeX + 1) { ByteArray(regionSizeY + 1) } }

    // Per-tile floor ids, overlay shapes and rotations, and whether floors blend, as the footstep
    // sampler reads them; [decodeTerrain] fills them (floors are not blended: blendFloor stays false).
    @JvmField
    val underlayIds: Array<Array<ByteArray>> = Array(regionSizeZ) { Array(regionSizeX + 1) { ByteArray(regionSizeY + 1) } }

    @JvmField
    val overlayIds: Array<Array<ByteArray>> = Array(regionSizeZ) { Array(regionSizeX + 1) { ByteArray(regionSizeY + 1) } }

    @JvmField
    val overlayPathShapes: Array<Array<ByteArray>> = Array(regionSizeZ) { Array(regionSizeX + 1) { ByteArray(regionSizeY + 1) } }

    @JvmField
    val overlayRotations: Array<Array<ByteArray>> = Array(regionSizeZ) { Array(regionSizeX + 1) { ByteArray(regionSizeY + 1) } }

    @JvmField
    var blendFloor = false

    /**
     * Reads a map square's terrain, the "m" file of the maps archive, into the tiles that fall
     * inside the region; ([offsetX], [offsetY]) is the scene tile of the square's south-west corner.
     *
     * Layout: for plane 0..3, x 0..63, y 0..63 (y innermost), each tile a list of opcodes that a 0
     * ends (so a file of 4 * 64 * 64 zeros is flat terrain with no floors):
     * - 1, height (2 bytes, signed): the height of the tile's south-west corner in world units,
     *   up negative. A tile without one stands 240 above the plane below (0 on plane 0).
     * - 2, overlay id (1 byte), shape shl 2 or rotation (1 byte): the overlay, id n the FLO type n - 1.
     * - 3, settings (1 byte): the tile's settings bits (1 blocked, 2 bridge, 4 roof, ...).
     * - 4, underlay id (1 byte): id n the FLU type n - 1.
     * The chunk effects (decodeEffectsClient / decodeEffectsServer) follow in the same file.
     */
    fun decodeTerrain(buffer: Packet, offsetX: Int, offsetY: Int) {
        // The opcode lists have variable length, so all 4 * 64 * 64 tiles are parsed in order,
        // even those that fall outside the region.
        for (plane in 0 until 4) {
            for (x in 0 until 64) {
                for (y in 0 until 64) {
                    readTerrainTile(buffer, plane, x + offsetX, y + offsetY, 0)
                }
            }
        }
    }

    /**
     * Constructed regions: reads a whole square's terrain but keeps only the tiles of
     * [sourcePlane] inside the 8x8 chunk at ([chunkX], [chunkY]) of the square, turned [rotation]
     * quarter turns onto the region's chunk at ([sceneX], [sceneY]) of [plane].
     */
    fun decodeTerrainChunk(buffer: Packet, plane: Int, sceneX: Int, sceneY: Int, sourcePlane: Int, chunkX: Int, chunkY: Int, rotation: Int) {
        for (z in 0 until 4) {
            for (x in 0 until 64) {
                for (y in 0 until 64) {
                    // The whole square is still parsed to keep the buffer in step; only the chosen
                    // chunk of the source plane is kept.
                    if (z == sourcePlane && x >= chunkX && x < chunkX + 8 && y >= chunkY && y < chunkY + 8) {
                        val tileX = sceneX + EnvironmentManager.rotateTerrainBlockX(x and 7, y and 7, rotation)
                        val tileY = sceneY + EnvironmentManager.rotateTerrainBlockY(x and 7, y and 7, rotation)
                        readTerrainTile(buffer, plane, tileX, tileY, rotation)
                    } else {
                        // Plane -1 fails the region check, so the tile is read and thrown away.
                        readTerrainTile(buffer, -1, 0, 0, 0)
                    }
                }
            }
        }
    }

    /** Reads one tile's opcodes; they are kept when (plane, x, y) lies in the region. */
    private fun readTerrainTile(buffer: Packet, plane: Int, x: Int, y: Int, rotation: Int) {
        var height = 0
        var heightGiven = false
        var overlay = 0
        var shape = 0
        var settings = 0
        var underlay = 0
        while (true) {
            when (val opcode = buffer.readUByte()) {
                0 -> break
                1 -> {
                    height = buffer.readShort()
                    heightGiven = true
                }
                2 -> {
                    overlay = buffer.readUByte()
                    shape = buffer.readUByte()
                }
                3 -> settings = buffer.readUByte()
                4 -> underlay = buffer.readUByte()
                else -> throw IllegalStateException("terrain opcode $opcode")
            }
        }
        // This check comes after the opcodes, so tiles outside the region are still consumed from
        // the buffer.
        if (plane < 0 || plane >= regionSizeZ || x < 0 || y < 0 || x >= regionSizeX || y >= regionSizeY) return
        // The default depends on the plane below being written first, since planes are read lowest
        // first. Example: plane 0 at -100 puts a bare plane 1 tile at -340.
        tileHeights[plane][x][y] = if (heightGiven) height else if (plane == 0) 0 else tileHeights[plane - 1][x][y] - 240
        overlayIds[plane][x][y] = overlay.toByte()
        // The byte is shape shl 2 or rotation: 0x0B is shape 2, rotation 3.
        overlayPathShapes[plane][x][y] = (shape shr 2).toByte()
        // The + binds before and, so this is (byte + rotation) and 3. Byte 0x0B with a chunk
        // rotation of 2 stores rotation 1.
        overlayRotations[plane][x][y] = (shape + rotation and 3).toByte()
        underlayIds[plane][x][y] = underlay.toByte()
        regionMap.tileFunctionMasks[plane][x][y] = settings.toByte()
    }

    /**
     * After every square is read: the heights one past the region's last row and column copy the
     * last tile's, and each blocked tile (settings bit 1) blocks the floor in the collision map of
     * its plane, one plane lower under a bridge (plane-1 bit 2), as the locs' collision does.
     */
    fun applyTerrain(collisionMaps: Array<CollisionMap>) {
        for (plane in 0 until regionSizeZ) {
            // The extra row and column copy their neighbours. With 104 tiles, row 104 copies row
            // 103, and minOf clamps the corner entry (104, 104) to tile (103, 103).
            for (x in 0..regionSizeX) tileHeights[plane][x][regionSizeY] = tileHeights[plane][minOf(x, regionSizeX - 1)][regionSizeY - 1]
            for (y in 0..regionSizeY) tileHeights[plane][regionSizeX][y] = tileHeights[plane][regionSizeX - 1][minOf(y, regionSizeY - 1)]
        }
        // overlayHidden skips only the floor collision; the height edges above are always filled.
        if (overlayHidden) return
        val masks = regionMap.tileFunctionMasks
        for (plane in 0 until regionSizeZ) {
            for (x in 0 until regionSizeX) {
                for (y in 0 until regionSizeY) {
                    if ((masks[plane][x][y].toInt() and 1) == 0) continue
                    // Every plane reads plane 1's bridge bit. A blocked tile on plane 0 under a
                    // bridge maps to plane -1 and flags nothing.
                    val collisionPlane = if ((masks[1][x][y].toInt() and 2) == 2) plane - 1 else plane
                    if (collisionPlane >= 0) collisionMaps[collisionPlane].flagFloor(x, y)
                }
            }
        }
    }

    /**
     * Adds each tile with a floor to its plane's ground in the scene (after the locs, whose
     * shadows darken it): one square of the overlay's colour and texture where the overlay covers
     * the whole tile (shape 0; the other shapes' triangles are not in the tree, so those tiles
     * show their underlay, or the whole overlay where there is none), else of the underlay's
     * colour; an overlay's own minimap colour goes with it. Holes (no colour, minimap colour or
     * texture) add none.
     */
    fun addGroundTiles() {
        for (plane in 0 until regionSizeZ) {
            val ground = scene.localHeightmap[plane] ?: continue
            for (x in 0 until regionSizeX) {
                for (y in 0 until regionSizeY) {
                    // The and 0xff undoes the byte's sign, so id 200, stored as -56, reads back as
                    // 200.
                    val overlay = overlayIds[plane][x][y].toInt() and 0xff
                    val underlay = underlayIds[plane][x][y].toInt() and 0xff
                    // Ids are 1-based, so 0 means no floor of that kind.
                    if (overlay == 0 && underlay == 0) continue
                    var colour = -1
                    var minimapColour = -1
                    var material = -1
                    // An underlay type's own scale replaces this 512; with neither floor type the
                    // tile was skipped above.
                    var scale = 512
                    // A partial overlay shape only wins when there is no underlay to show instead.
                    if (overlay != 0 && (overlayPathShapes[plane][x][y].toInt() == 0 || underlay == 0)) {
                        val type = floTypeList.list(overlay - 1)
                        colour = type.tileColorHsl
                        minimapColour = type.minimapColorHsl
                        material = type.texture
                        scale = type.textureScale
                    } else if (underlay != 0) {
                        val type = fluTypeList.list(underlay - 1)
                        colour = ColorUtil.rgbToHsl24(type.rgb)
                        scale = type.textureScale
                    }
                    // loadTiles runs before the hole test, so holes still get their scene tile.
                    scene.loadTiles(plane, x, y)
                    // The underlay branch sets no minimap colour or texture, so an underlay with a
                    // negative colour is a hole.
                    if (colour < 0 && minimapColour < 0 && material < 0) continue
                    ground.calculateBlockTiles(
                        x, y, TILE_CORNERS_X, null, TILE_CORNERS_Y, null, TILE_FACE_A, TILE_FACE_B, TILE_FACE_C,
                        intArrayOf(colour, colour), if (minimapColour >= 0) intArrayOf(minimapColour, minimapColour) else null,
                        intArrayOf(material, material), intArrayOf(scale, scale), null,
                    )
                }
            }
        }
    }

    companion object {

        /** Static shadows are baked for low detail (set from the graphics preferences). */
        @JvmField
        var lowDetailShadows = false

        /**
         * Tile-local offsets (0..512) of the shape vertex positions: 0, 2, 4, 6 are the corners
         * (south-west, south-east, north-east, north-west, as RenderedTile's corner slots and
         * underlay corners place them) and 1, 3, 5, 7 the mid-edges between them. Interior
         * positions (8 and up) come with the shape tables below and are not in the tree.
         */
        @JvmField
        val tileSizeDeltasX = intArrayOf(0, 256, 512, 512, 512, 256, 0, 0)

        @JvmField
        val tileSizeDeltasY = intArrayOf(0, 0, 0, 256, 512, 512, 512, 256)

        /**
         * A whole tile as the grounds take it: corners south-west, south-east, north-east,
         * north-west (tile units of 512), faced as the plain tile draws (SW, SE, NW) and (NE, NW, SE).
         */
        private val TILE_CORNERS_X = intArrayOf(0, 512, 512, 0)
        private val TILE_CORNERS_Y = intArrayOf(0, 0, 512, 512)
        /**
         * With A, B and C taken per face, face 0 is corners (0, 1, 3) = SW, SE, NW and face 1 is
         * (2, 3, 1) = NE, NW, SE.
         */
        private val TILE_FACE_A = intArrayOf(0, 2)
        private val TILE_FACE_B = intArrayOf(1, 3)
        private val TILE_FACE_C = intArrayOf(3, 1)

        // Per-shape tables (edge blending, covered positions, face counts, face vertices): the
        // tile format that fills them is not in the tree, so they hold no shapes.
        @JvmField val pathBlendings: Array<BooleanArray> = arrayOf()
        @JvmField val pathSquares: Array<BooleanArray> = arrayOf()
        @JvmField val OVERLAY_SHAPE_SUPPORTS_HEIGHT: Array<BooleanArray> = arrayOf()
        @JvmField val OVERLAY_FACE_COUNT = IntArray(0)
        @JvmField val UNDERLAY_FACE_COUNT = IntArray(0)
        @JvmField val OVERLAY_FACE_COUNT_BLENDED = IntArray(0)
        @JvmField val UNDERLAY_FACE_COUNT_BLENDED = IntArray(0)
        @JvmField val OVERLAY_FACE_COUNTS = IntArray(0)
        @JvmField val UNDERLAY_FACE_COUNTS = IntArray(0)
        @JvmField val SHAPE_VERTEX_A: Array<IntArray> = arrayOf()
        @JvmField val SHAPE_VERTEX_B: Array<IntArray> = arrayOf()
        @JvmField val SHAPE_VERTEX_C: Array<IntArray> = arrayOf()
        @JvmField val BLENDING_SHAPE_VERTEX_A: Array<IntArray> = arrayOf()
        @JvmField val BLENDING_SHAPE_VERTEX_B: Array<IntArray> = arrayOf()
        @JvmField val BLENDING_SHAPE_VERTEX_C: Array<IntArray> = arrayOf()
        @JvmField val BLENDING_FACE_MAPPING: Array<IntArray> = arrayOf()
        @JvmField val BLENDED_SHAPE_VERTEX_A: Array<IntArray> = arrayOf()
        @JvmField val BLENDED_SHAPE_VERTEX_B: Array<IntArray> = arrayOf()
        @JvmField val BLENDED_SHAPE_VERTEX_C: Array<IntArray> = arrayOf()
        @JvmField val BLENDED_FACE_MAPPING: Array<IntArray> = arrayOf()

        /**
         * The menu uid of a loc at scene tile (x, z): its id in the high 32 bits, then the shape
         * in bits 16-20, the rotation in bits 14-15 and the tile in the low 14 bits (z in 7-13,
         * x in 0-6). RouteFinder.routeToSceneobject reads shape and rotation back from it.
         */
        @JvmStatic
        fun calculateLocUid(gameObject: GameObject, x: Int, z: Int): Long =
            (gameObject.id.toLong() shl 32) or
                ((gameObject.shape and 0x1f).toLong() shl 16) or
                ((gameObject.getRotation() and 3).toLong() shl 14) or
                ((z and 0x7f).toLong() shl 7) or
                (x and 0x7f).toLong()

        /** [calculateLocUid] with the tile given z first, as the viewport picking passes it. */
        @JvmStatic
        fun getLocMenuUid(gameObject: GameObject, z: Int, x: Int): Long = calculateLocUid(gameObject, x, z)
    }
}
