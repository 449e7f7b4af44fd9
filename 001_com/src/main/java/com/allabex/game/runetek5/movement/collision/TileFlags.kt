package com.allabex.game.runetek5.movement.collision

/** One tile's collision flags. */
fun interface TileFlags {
    /**
     * Called with tiles outside the start tile's bounds as well, up to two tiles away, and in
     * diagonal corners.
     */
    fun at(tileX: Int, tileY: Int): Int
}
