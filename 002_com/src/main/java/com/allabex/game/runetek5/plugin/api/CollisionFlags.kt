package com.allabex.game.runetek5.plugin.api

/**
 * Bitflags for one tile's map collision.
 */
object CollisionFlags {
    /**
     * Each wall gets its own bit, so several walls on one tile combine with or.
     */
    const val WALL_NORTH: Int = 0x2
    const val WALL_EAST: Int = 0x8
    const val WALL_SOUTH: Int = 0x20
    const val WALL_WEST: Int = 0x80

    const val LOCATION: Int = 0x100 // object occupying the tile

    const val FLOOR_DECORATION: Int = 0x40000

    const val FLOOR: Int = 0x200000

    /**
     * Any of these bits blocks movement onto the tile; walls are left out because they block only
     * one edge.
     */
    const val BLOCKED: Int = LOCATION or
        FLOOR_DECORATION or FLOOR
}
