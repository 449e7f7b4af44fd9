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

    companion object {

        /** Static shadows are baked for low detail (set from the graphics preferences). */
        @JvmField
        var lowDetailShadows = false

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
