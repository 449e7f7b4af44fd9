package com.allabex.game.runetek5.config.`object`

import com.allabex.game.runetek5.config.Identifiable

/**
 * The shapes a location (map object) can take. [shape] is the number the map files and packets
 * carry: 0 to 3 are walls, 4 to 8 wall decorations, 9 the diagonal wall, 10 and 11 scenery,
 * 12 to 17 roofs, 18 to 21 roof edges and 22 ground decoration.
 */
enum class ObjectShapes(@JvmField val shape: Int) : Identifiable {
    WALL_STRAIGHT(0),
    WALL_DIAGONAL_CORNER(1),
    WALL_WHOLE_CORNER(2),
    WALL_STRAIGHT_CORNER(3),
    STRAIGHT_INSIDE_WALL_DEC(4),
    STRAIGHT_OUSIDE_WALL_DEC(5),
    DIAGONAL_OUTSIDE_WALL_DEC(6),
    DIAGONAL_INSIDE_WALL_DEC(7),
    DIAGONAL_INWALL_DEC(8),
    WALL_INTERACT(9),
    SCENERY_INTERACT(10),
    GROUND_INTERACT(11),
    STRAIGHT_SLOPE_ROOF(12),
    DIAGONAL_SLOPE_ROOF(13),
    DIAGONAL_SLOPE_CONNECT_ROOF(14),
    STRAIGHT_SLOPE_CORNER_CONNECT_ROOF(15),
    STRAIGHT_SLOPE_CORNER_ROOF(16),
    STRAIGHT_FLAT_ROOF(17),
    STRAIGHT_BOTTOM_EDGE_ROOF(18),
    DIAGONAL_BOTTOM_EDGE_CONNECT_ROOF(19),
    STRAIGHT_BOTTOM_EDGE_CONNECT_ROOF(20),
    STRAIGHT_BOTTOM_EDGE_CONNECT_CORNER_ROOF(21),
    GROUND_DECORATION(22);

    override val value: Int
        get() = shape

    /**
     * The scene layer the shape is placed in: 0 walls, 1 wall decorations, 2 interactive
     * scenery (the diagonal wall, scenery and roofs), 3 ground decoration.
     */
    val group: Int
        get() = when {
            isWall(shape) -> 0
            isWallDecoration(shape) -> 1
            // Checked after the wall and decoration ranges. Every shape in none of the three
            // tests, including roof edges and any unknown number, lands in group 2.
            shape == GROUND_DECORATION.shape -> 3
            else -> 2
        }

    companion object {
        /** Culling sides of a straight wall edge, by rotation: west, north, east, south. */
        private val EDGE_CULL = intArrayOf(1, 2, 4, 8)

        /** Culling quadrant of a corner piece, by rotation. */
        private val QUADRANT_CULL = intArrayOf(16, 32, 64, 128)

        @JvmStatic
        fun isWall(shape: Int): Boolean = shape >= WALL_STRAIGHT.shape && shape <= WALL_STRAIGHT_CORNER.shape

        @JvmStatic
        fun isWallDecoration(shape: Int): Boolean =
            shape >= STRAIGHT_INSIDE_WALL_DEC.shape && shape <= DIAGONAL_INWALL_DEC.shape

        @JvmStatic
        fun isRoof(shape: Int): Boolean = shape >= STRAIGHT_SLOPE_ROOF.shape && shape <= STRAIGHT_FLAT_ROOF.shape

        @JvmStatic
        fun isRoofEdge(shape: Int): Boolean =
            shape >= STRAIGHT_BOTTOM_EDGE_ROOF.shape && shape <= STRAIGHT_BOTTOM_EDGE_CONNECT_CORNER_ROOF.shape

        /**
         * The culling type of a wall: a full tile edge (1, 2, 4, 8) for a straight wall, both
         * edges for a whole corner, a quarter tile box (16 to 128) for the corner pieces, and 0
         * (no wall occluder) for every other shape.
         */
        @JvmStatic
        fun getWallCullType(shape: Int, rotation: Int): Int {
            // Masking keeps any rotation inside the four-entry tables: a rotation of 5 uses entry
            // 1.
            val r = rotation and 3
            return when (shape) {
                WALL_STRAIGHT.shape -> EDGE_CULL[r]
                // A whole corner covers its rotation's edge plus the next one: r = 3 gives south
                // (8) or west (1) = 9.
                WALL_WHOLE_CORNER.shape -> EDGE_CULL[r] or EDGE_CULL[(r + 1) and 3]
                WALL_DIAGONAL_CORNER.shape, WALL_STRAIGHT_CORNER.shape -> QUADRANT_CULL[r]
                else -> 0
            }
        }

        /**
         * The diagonal flag an interactive keeps for light displacement: 0 for square scenery,
         * 1 or 2 for diagonal scenery depending on which way it runs.
         */
        @JvmStatic
        fun getWallInteractByte(shape: Int, rotation: Int): Byte =
            if (shape == GROUND_INTERACT.shape) ((rotation and 1) + 1).toByte() else 0

        @JvmStatic
        fun getRotatedWall(shape: Int, rotation: Int): Byte = getWallInteractByte(shape, rotation)
    }
}
