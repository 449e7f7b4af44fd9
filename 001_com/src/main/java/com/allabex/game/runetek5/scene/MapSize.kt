/*
 * Pairs each map size id with its tile grid dimension, holding seven fixed sizes with ids 0 to 6
 * and looking one up by id.
 */
package com.allabex.game.runetek5.scene

/**
 * Identifies a map size by its id, together with its tile grid dimension.
 */
data class MapSize(
    @JvmField val id: Int,
    @JvmField val size: Int,
) {
    companion object {
        @JvmField val MAPSIZE_104_DEFAULT = MapSize(0, 104)
        @JvmField val MAPSIZE_120_EXT1 = MapSize(1, 120)
        @JvmField val MAPSIZE_136_EXT2 = MapSize(2, 136)
        @JvmField val MAPSIZE_168_EXT3 = MapSize(3, 168)
        @JvmField val MAPSIZE_72_MINI_CS = MapSize(4, 72)
        @JvmField val MAPSIZE_216_FAR = MapSize(5, 216)
        @JvmField val MAPSIZE_264_FARTHEST = MapSize(6, 264)

        /**
         * Each call builds a new array, and its order does not follow id order.
         */
        @JvmStatic
        fun allMapsizes(): Array<MapSize> = arrayOf(
            MAPSIZE_136_EXT2,
            MAPSIZE_168_EXT3,
            MAPSIZE_72_MINI_CS,
            MAPSIZE_120_EXT1,
            MAPSIZE_104_DEFAULT,
            MAPSIZE_216_FAR,
            MAPSIZE_264_FARTHEST,
        )

        /**
         * Scans linearly for a matching id: get(3) gives the 168 size, while get(7) or get(-1)
         * gives null.
         */
        @JvmStatic
        fun get(mapsizeId: Int): MapSize? = allMapsizes().firstOrNull { mapsizeId == it.id }
    }
}
