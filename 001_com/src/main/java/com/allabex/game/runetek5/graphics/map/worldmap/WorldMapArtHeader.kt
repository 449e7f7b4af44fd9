package com.allabex.game.runetek5.graphics.map.worldmap

/** Immutable world-map art pack header. Pixel (0, 0) is the world's NW corner. */
data class WorldMapArtHeader(
    val originX: Int,
    val originY: Int,
    val tilesX: Int,
    val tilesY: Int,
    val scale: Int,
    val chunk: Int,
    val width: Int,
    val height: Int,
    val columns: Int,
    val rows: Int,
)
