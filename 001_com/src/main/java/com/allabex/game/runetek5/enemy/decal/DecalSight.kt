/*
 * Builds a bitmask of the tiles around a decal shape that cannot be seen from the tiles the shape
 * occupies, using per-tile collision flags. The plane overload reads flags from the current map
 * region's collision map and passes a lookup to the flag-function overload. That overload scans
 * the shape's bounding tiles and skips occupied tiles and tiles too far outside the shape. It then
 * walks a fixed-point line from the occupied square to each remaining tile, and records each
 * hidden tile as one bit of a Mask that answers per-tile queries.
 */
package com.allabex.game.runetek5.enemy.decal

import com.allabex.game.runetek5.config.Resource
import kotlin.math.abs

// Works out which tiles under a decal are hidden from the decal's source tile.
object DecalSight {
    /**
     * Side of the square window the mask covers, so 16 × 16 = 256 tiles.
     */
    const val WINDOW_TILES = 16

    /**
     * 256 bits / 32 = 8 ints of storage per mask.
     */
    const val WORDS = WINDOW_TILES * WINDOW_TILES / Int.SIZE_BITS

    /**
     * Places the source tile at local (64, 64); blocked() adds the origin back, so flag lookups
     * still use world tiles.
     */
    private const val HALF_MAP = 64

    /**
     * Fractional bits of the 16.16 fixed-point line position.
     */
    private const val SCALE = 16

    // Half a tile in 16.16 fixed point.
    private const val HALF_TILE = 0x8000

    // Tiles whose centre lies further than this outside the shape are skipped.
    private const val TILE_HALF_DIAGONAL = 363.0

    /**
     * Checked only on the starting tile: if it is set there, nothing is visible.
     */
    private const val OBJECT = 256

    private const val WALL_NORTH_PROJECTILE_BLOCKER = 1024

    private const val WALL_EAST_PROJECTILE_BLOCKER = 4096

    private const val WALL_SOUTH_PROJECTILE_BLOCKER = 16384

    private const val WALL_WEST_PROJECTILE_BLOCKER = 65536

    private const val OBJECT_PROJECTILE_BLOCKER = 131072

    private const val BLOCK_PLAYERS = 1048576

    // Flags ignored on the destination tile itself.
    private const val LAST_TILE_EXCLUDED =
        OBJECT_PROJECTILE_BLOCKER or BLOCK_PLAYERS

    /**
     * Applied to a tile entered from its north side, which happens when the line moves south.
     */
    private const val SIGHT_BLOCKED_NORTH =
        WALL_NORTH_PROJECTILE_BLOCKER or
            BLOCK_PLAYERS or
            OBJECT_PROJECTILE_BLOCKER

    private const val SIGHT_BLOCKED_EAST =
        WALL_EAST_PROJECTILE_BLOCKER or
            BLOCK_PLAYERS or
            OBJECT_PROJECTILE_BLOCKER

    private const val SIGHT_BLOCKED_SOUTH =
        WALL_SOUTH_PROJECTILE_BLOCKER or
            BLOCK_PLAYERS or
            OBJECT_PROJECTILE_BLOCKER

    private const val SIGHT_BLOCKED_WEST =
        WALL_WEST_PROJECTILE_BLOCKER or
            BLOCK_PLAYERS or
            OBJECT_PROJECTILE_BLOCKER

    /**
     * Shapes outside this set get no mask from either overload.
     */
    fun needsSight(shape: Int): Boolean = shape == 0 || shape == 3 || shape == 4 || shape == 5

    /**
     * Returns null when the shape needs no sight, or when the region, its base coordinates or the
     * plane's collision map is missing.
     */
    fun mask(
        shape: DecalShape,
        plane: Int,
    ): Mask? {
        if (!needsSight(shape.shape)) {
            return null
        }

        val mapRegion = Resource.mapRegion ?: return null
        val baseCoordinates = mapRegion.baseCoordinates ?: return null
        val collisionMap = mapRegion.collisionMaps.getOrNull(plane) ?: return null
        val flags = collisionMap.collisionFlags

        return mask(shape) { tileX, tileY ->
            val localX = tileX - baseCoordinates.x - collisionMap.offsetX
            val localY = tileY - baseCoordinates.y - collisionMap.offsetY

            if (localX < 0 || localY < 0 || localX >= flags.size || localY >= flags[localX].size) {
                -1
            } else {
                flags[localX][localY]
            }
        }
    }

    fun mask(
        shape: DecalShape,
        flagsAt: (Int, Int) -> Int,
    ): Mask? {
        if (!needsSight(shape.shape)) {
            return null
        }

        val bounds = shape.bounds()
        // Bounds are in world units of 512 per tile; floor keeps negative coordinates rounding
        // down, e.g. 1000 → tile 1, -100 → tile -1.
        val minX = Math.floor(bounds[0] / 512).toInt()
        val minY = Math.floor(bounds[1] / 512).toInt()
        val maxX = Math.floor(bounds[2] / 512).toInt()
        val maxY = Math.floor(bounds[3] / 512).toInt()
        // Centre the window on the bounds when they span more than WINDOW_TILES.
        val windowX = if (maxX - minX < WINDOW_TILES) minX else (minX + maxX) / 2 - WINDOW_TILES / 2
        val windowY = if (maxY - minY < WINDOW_TILES) minY else (minY + maxY) / 2 - WINDOW_TILES / 2
        // Offsets the origin by half the shape's width, size × 256 = size × 512 / 2; origin 1280
        // with size 2 gives (1280 - 512) / 512 = 1, so tiles 1 and 2 are occupied.
        val occupiedStartX = Math.floorDiv(shape.originX - shape.size * 256, 512)
        val occupiedStartY = Math.floorDiv(shape.originY - shape.size * 256, 512)
        val words = IntArray(WORDS)

        // Scans only tiles inside both the bounds and the window; for minX = 0 and maxX = 40 the
        // window starts at 20 - 8 = 12, so columns 12 to 27 are checked.
        for (tileY in maxOf(minY, windowY) .. minOf(maxY, windowY + WINDOW_TILES - 1)) {
            for (tileX in maxOf(minX, windowX) .. minOf(maxX, windowX + WINDOW_TILES - 1)) {
                // Occupied tiles are never marked hidden.
                val occupiesTile =
                    tileX - occupiedStartX in 0 until shape.size &&
                        tileY - occupiedStartY in 0 until shape.size

                if (!occupiesTile) {
                    val centreX = (tileX + 0.5) * 512
                    val centreY = (tileY + 0.5) * 512
                    val distance = shape.signedDistance(centreX, centreY)

                    if (distance > TILE_HALF_DIAGONAL) {
                        continue
                    }

                    if (!hasLineOfSight(flagsAt, occupiedStartX, occupiedStartY, tileX, tileY, shape.size)) {
                        // Row-major bit index: local (3, 2) gives bit 35, stored in word 1 at bit
                        // 3.
                        val bit = (tileY - windowY) * WINDOW_TILES + (tileX - windowX)
                        words[bit ushr 5] = words[bit ushr 5] or (1 shl (bit and 31))
                    }
                }
            }
        }

        // Null when no tile is hidden, so callers can skip a mask with no effect.
        return Mask(windowX, windowY, words).takeIf { it.any() }
    }

    fun hasLineOfSight(
        flagsAt: (Int, Int) -> Int,
        srcX: Int,
        srcY: Int,
        destX: Int,
        destY: Int,
        srcSize: Int,
        destWidth: Int = 1,
        destHeight: Int = 1,
    ): Boolean {
        val originX = srcX - HALF_MAP
        val originY = srcY - HALF_MAP

        fun blocked(tileX: Int, tileY: Int, exclusion: Int): Boolean =
            flagsAt(originX + tileX, originY + tileY) and exclusion != 0

        val localSourceX = srcX - originX
        val localSourceY = srcY - originY
        val localDestX = destX - originX
        val localDestY = destY - originY
        // Picks the tile of the source square nearest the destination, and the reverse for the end
        // point.
        val startX = coordinate(localSourceX, localDestX, srcSize)
        val startY = coordinate(localSourceY, localDestY, srcSize)

        if (blocked(startX, startY, OBJECT)) {
            return false
        }

        val finalX = coordinate(localDestX, localSourceX, destWidth)
        val finalY = coordinate(localDestY, localSourceY, destHeight)

        // Start and end on the same tile count as visible.
        if (startX == finalX && startY == finalY) {
            return true
        }

        val deltaX = finalX - startX
        val deltaY = finalY - startY
        val movingEast = deltaX >= 0
        val movingNorth = deltaY >= 0
        // Moving east enters each tile through its west side, so that tile's west wall and its
        // object and player blockers stop the line.
        var horizontalExclusion = if (movingEast) SIGHT_BLOCKED_WEST else SIGHT_BLOCKED_EAST
        var verticalExclusion = if (movingNorth) SIGHT_BLOCKED_SOUTH else SIGHT_BLOCKED_NORTH

        // X is the major axis here: x moves one tile per step while y advances by slope in 16.16
        // fixed point.
        if (abs(deltaX) > abs(deltaY)) {
            val stepX = if (movingEast) 1 else -1
            val stepY = if (movingNorth) 0 else -1
            // Starts at the tile centre; the extra -1 when moving south makes boundaries count
            // symmetrically. From y = 5, going 1 south over 2 east, the slope is -32768 and y goes
            // 360447 → 327679, reading as tile 4. Going north gives 360448 → 393216, tile 6.
            var currentY = shiftLeft(startY) + HALF_TILE + stepY
            val slope = shiftLeft(deltaY) / abs(deltaX)
            var currentX = startX

            while (currentX != finalX) {
                currentX += stepX

                // The tile is first checked as entered horizontally at the old row; if y crosses a
                // row, the new row's tile is then checked as entered vertically.
                val previousY = shiftRight(currentY)
                currentY += slope
                val nextY = shiftRight(currentY)

                // On the destination tile the object and player blockers are dropped, so only its
                // walls can stop the line.
                if (currentX == finalX && previousY == finalY) {
                    horizontalExclusion = horizontalExclusion and LAST_TILE_EXCLUDED.inv()
                }
                if (blocked(currentX, previousY, horizontalExclusion)) {
                    return false
                }

                if (currentX == finalX && nextY == finalY) {
                    verticalExclusion = verticalExclusion and LAST_TILE_EXCLUDED.inv()
                }
                if (nextY != previousY && blocked(currentX, nextY, verticalExclusion)) {
                    return false
                }
            }
        } else {
            // Same walk with the axes swapped, y being the major axis.
            val stepX = if (movingEast) 0 else -1
            val stepY = if (movingNorth) 1 else -1
            var currentX = shiftLeft(startX) + HALF_TILE + stepX
            val slope = shiftLeft(deltaX) / abs(deltaY)
            var currentY = startY

            while (currentY != finalY) {
                currentY += stepY

                val previousX = shiftRight(currentX)
                currentX += slope
                val nextX = shiftRight(currentX)

                if (previousX == finalX && currentY == finalY) {
                    verticalExclusion = verticalExclusion and LAST_TILE_EXCLUDED.inv()
                }
                if (blocked(previousX, currentY, verticalExclusion)) {
                    return false
                }

                if (nextX == finalX && currentY == finalY) {
                    horizontalExclusion = horizontalExclusion and LAST_TILE_EXCLUDED.inv()
                }
                if (nextX != previousX && blocked(nextX, currentY, horizontalExclusion)) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * Clamps second into first..first + size - 1: with first 10 and size 3, second 20 gives 12, 11
     * gives 11 and 5 gives 10.
     */
    private fun coordinate(first: Int, second: Int, size: Int): Int =
        when {
            first >= second -> first
            first + size - 1 <= second -> first + size - 1
            else -> second
        }

    private fun shiftLeft(value: Int): Int = value shl SCALE

    private fun shiftRight(value: Int): Int = value ushr SCALE

    /**
     * Hidden tiles as 256 bits over a 16 × 16 window whose south-west tile is (windowX, windowY).
     */
    class Mask(
        val windowX: Int,
        val windowY: Int,
        val words: IntArray,
    ) {
        fun blocked(tileX: Int, tileY: Int): Boolean {
            val localX = tileX - windowX
            val localY = tileY - windowY

            // Tiles outside the window are never reported as blocked.
            if (localX !in 0 until WINDOW_TILES || localY !in 0 until WINDOW_TILES) {
                return false
            }

            val bit = localY * WINDOW_TILES + localX
            return words[bit ushr 5].ushr(bit and 31) and 1 != 0
        }

        fun any(): Boolean = words.any { it != 0 }
    }
}
