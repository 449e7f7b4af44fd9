package com.allabex.game.runetek5.sound.footsteps

/**
 * The terrain the footstep system reads, behind an interface so that it can be supplied by any source.
 */
interface TerrainData {
    /**
     * Tile counts of the area covered; per-plane arrays are expected to be at least this size.
     */
    val sizeX: Int
    val sizeY: Int
    val blendFloor: Boolean

    fun underlays(plane: Int): Array<ByteArray>
    fun overlays(plane: Int): Array<ByteArray>
    fun shapes(plane: Int): Array<ByteArray>
    fun rotations(plane: Int): Array<ByteArray>
    fun settings(plane: Int, x: Int, y: Int): Int
    fun vertexHeight(plane: Int, x: Int, y: Int): Int
    fun groundHeight(plane: Int, x: Int, z: Int): Int
}
