package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.config.flo.FloTypeList
import com.allabex.game.runetek5.config.flu.FluTypeList
import com.allabex.game.runetek5.entity.gameobject.GameObject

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
    // sampler reads them; the terrain tile format that fills them is not in the tree.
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
