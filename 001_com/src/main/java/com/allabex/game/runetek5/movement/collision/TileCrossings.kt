package com.allabex.game.runetek5.movement.collision

/** A check for whether a step between tiles is open. */
fun interface TileCrossings {
    /** Whether the boundary between the tiles has nothing standing in it. */
    fun open(tileX: Int, tileY: Int, dx: Int, dy: Int): Boolean
}
