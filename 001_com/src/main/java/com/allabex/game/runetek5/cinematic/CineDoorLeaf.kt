package com.allabex.game.runetek5.cinematic

/** A single door leaf: its world tile. */
class CineDoorLeaf(
    val tileX: Int,
    val tileY: Int,
)
