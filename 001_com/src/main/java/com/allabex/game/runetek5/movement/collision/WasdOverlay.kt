package com.allabex.game.runetek5.movement.collision

import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.scene.CollisionFlag
import com.allabex.game.runetek5.scene.CollisionMap

/**
 * Maintains `CollisionMap.wasdFlags`: adds and removes the blocking bits of object types that
 * [applies] accepts.
 */
object WasdOverlay {
    /** The `wasdBlocksMovement` value for which a ground decoration blocks its tile. */
    const val WALK_BLOCKING_DECORATION = 1

    fun add(map: CollisionMap?, type: ObjectType, tileX: Int, tileY: Int, shape: Int, rotation: Int) =
        write(map, type, tileX, tileY, shape, rotation, adding = true)

    fun remove(map: CollisionMap?, type: ObjectType, tileX: Int, tileY: Int, shape: Int, rotation: Int) =
        write(map, type, tileX, tileY, shape, rotation, adding = false)

    /** Whether [type] writes to the overlay at all. */
    fun applies(type: ObjectType): Boolean = type.ignoreClipOnAltRoute && type.wasdBlocksMovement != 0

    private fun write(
        map: CollisionMap?,
        type: ObjectType,
        tileX: Int,
        tileY: Int,
        shape: Int,
        rotation: Int,
        adding: Boolean,
    ) {
        // Maps without an overlay are skipped; remove repeats these checks, so it stays symmetric
        // with add as long as the type's fields stay the same.
        if (map == null || map.wasdFlags.isEmpty() || !applies(type)) return
        val edges = WallEdges.of(shape, rotation)
        when {
            // Wall-like shapes are handled first, before the ground decoration and size checks.
            edges != null ->
                for (k in edges.indices step WallEdges.ENTRY_SIZE) {
                    flag(map, tileX + edges[k], tileY + edges[k + 1], edges[k + 2], adding)
                }

            shape == ObjectShapes.GROUND_DECORATION.shape -> {
                // Other non-zero values mark the type as applying but leave decorations unblocked.
                if (type.wasdBlocksMovement == WALK_BLOCKING_DECORATION) {
                    flag(map, tileX, tileY, CollisionFlag.BLOCKED_DECO.flag, adding)
                }
            }

            // Every shape from WALL_INTERACT up is treated as a full sizeX by sizeY footprint
            // anchored at the given tile.
            shape >= ObjectShapes.WALL_INTERACT.shape -> {
                // A quarter turn swaps the footprint's sides.
                val quarters = rotation and 1 == 1
                val width = if (quarters) type.sizeY else type.sizeX
                val depth = if (quarters) type.sizeX else type.sizeY
                for (x in tileX until tileX + width) {
                    for (y in tileY until tileY + depth) {
                        flag(map, x, y, CollisionFlag.OBJ.flag, adding)
                    }
                }
            }
        }
    }

    private fun flag(map: CollisionMap, tileX: Int, tileY: Int, bits: Int, adding: Boolean) {
        val x = tileX - map.offsetX
        val y = tileY - map.offsetY
        // Tiles outside the overlay are ignored silently, so a footprint at the map edge is
        // clipped rather than failing.
        if (x < 0 || y < 0 || x >= map.wasdFlags.size || y >= map.wasdFlags[x].size) return
        // Set or clear only these bits, leaving the tile's others as they are.
        map.wasdFlags[x][y] = if (adding) map.wasdFlags[x][y] or bits else map.wasdFlags[x][y] and bits.inv()
    }
}
