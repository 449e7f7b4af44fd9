package com.allabex.game.runetek5.movement.collision

import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.scene.CollisionFlag

/** Which tile edges a wall-like object's shape occupies. */
object WallEdges {
    private val NW = CollisionFlag.NW_OBJ.flag
    private val N = CollisionFlag.N_OBJ.flag
    private val NE = CollisionFlag.NE_OBJ.flag
    private val E = CollisionFlag.E_OBJ.flag
    private val SE = CollisionFlag.SE_OBJ.flag
    private val S = CollisionFlag.S_OBJ.flag
    private val SW = CollisionFlag.SW_OBJ.flag
    private val W = CollisionFlag.W_OBJ.flag

    /** Entries are read in triples. */
    const val ENTRY_SIZE = 3

    // (local x, local y, flag) triples per rotation.
    private val STRAIGHT = arrayOf(
        intArrayOf(0, 0, W, -1, 0, E),
        intArrayOf(0, 0, N, 0, 1, S),
        intArrayOf(0, 0, E, 1, 0, W),
        intArrayOf(0, 0, S, 0, -1, N),
    )

    private val CORNER = arrayOf(
        intArrayOf(0, 0, NW, -1, 1, SE),
        intArrayOf(0, 0, NE, 1, 1, SW),
        intArrayOf(0, 0, SE, 1, -1, NW),
        intArrayOf(0, 0, SW, -1, -1, NE),
    )

    /**
     * A whole corner fills two edges of its own tile, so it has two neighbours with a mirrored bit
     * each.
     */
    private val WHOLE_CORNER = arrayOf(
        intArrayOf(0, 0, N or W, -1, 0, E, 0, 1, S),
        intArrayOf(0, 0, N or E, 0, 1, S, 1, 0, W),
        intArrayOf(0, 0, E or S, 1, 0, W, 0, -1, N),
        intArrayOf(0, 0, S or W, 0, -1, N, -1, 0, E),
    )

    /** Every wall edge bit. */
    val ALL_WALLS = NW or N or NE or E or SE or S or SW or W

    fun of(shape: Int, rotation: Int): IntArray? {
        // Only the low two bits count, so rotation 5 behaves as 1.
        val quarters = rotation and 3
        return when {
            shape == ObjectShapes.WALL_STRAIGHT.shape -> STRAIGHT[quarters]
            // Both corner shapes give the same single-corner edges.
            shape == ObjectShapes.WALL_DIAGONAL_CORNER.shape ||
                shape == ObjectShapes.WALL_STRAIGHT_CORNER.shape -> CORNER[quarters]

            shape == ObjectShapes.WALL_WHOLE_CORNER.shape -> WHOLE_CORNER[quarters]

            else -> null
        }
    }

    /**
     * The edge bits a wall of [shape] at ([wallX], [wallY]) puts on the tile [tileX], [tileY]; zero when
     * it does not reach that tile or the shape is not wall-like.
     */
    fun bitsOn(shape: Int, rotation: Int, wallX: Int, wallY: Int, tileX: Int, tileY: Int): Int {
        val edges = of(shape, rotation) ?: return 0
        var bits = 0
        // A tile can match more than one triple, so the bits are or-ed together.
        for (k in edges.indices step ENTRY_SIZE) {
            if (wallX + edges[k] == tileX && wallY + edges[k + 1] == tileY) bits = bits or edges[k + 2]
        }
        return bits
    }
}
