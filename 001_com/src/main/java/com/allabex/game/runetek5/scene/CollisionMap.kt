package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.movement.collision.WallEdges

/**
 * Collision flags of one level of the map region, indexed [x - offsetX][y - offsetY] in scene
 * tiles. See [CollisionFlag] for the bits. [wasdFlags] holds the extra blocking bits that only
 * keyboard movement obeys (maintained by WasdOverlay).
 */
class CollisionMap(@JvmField val sizeX: Int, @JvmField val sizeY: Int) {

    @JvmField
    var offsetX = 0

    @JvmField
    var offsetY = 0

    @JvmField
    val collisionFlags: Array<IntArray> = Array(sizeX) { IntArray(sizeY) }

    @JvmField
    val wasdFlags: Array<IntArray> = Array(sizeX) { IntArray(sizeY) }

    init {
        reset()
    }

    /** Clears every cell; the outer ring of the map is walled off so routes stay inside it. */
    fun reset() {
        for (x in 0 until sizeX) {
            for (y in 0 until sizeY) {
                // BORDER is 0xffffff: every bit below 0x1000000. That is all OBJ and ALT bits,
                // BLOCKED_DECO, BLOCKED, and of the BOUND group only NW_BOUND and N_BOUND.
                collisionFlags[x][y] = if (x == 0 || y == 0 || x == sizeX - 1 || y == sizeY - 1) BORDER else 0
                wasdFlags[x][y] = 0
            }
        }
    }

    private fun add(x: Int, y: Int, bits: Int) {
        // Scene tiles outside the map are dropped without error, so locs hanging over the edge
        // flag only their inside tiles.
        val lx = x - offsetX
        val ly = y - offsetY
        if (lx in 0 until sizeX && ly in 0 until sizeY) {
            collisionFlags[lx][ly] = collisionFlags[lx][ly] or bits
        }
    }

    private fun remove(x: Int, y: Int, bits: Int) {
        val lx = x - offsetX
        val ly = y - offsetY
        if (lx in 0 until sizeX && ly in 0 until sizeY) {
            collisionFlags[lx][ly] = collisionFlags[lx][ly] and bits.inv()
        }
    }

    /** The flags at a scene tile; tiles outside the map read as fully blocked. */
    fun flagsAt(x: Int, y: Int): Int {
        val lx = x - offsetX
        val ly = y - offsetY
        // Out-of-range tiles read as the border value, so a reach test that looks off the map
        // meets walls on every side.
        return if (lx in 0 until sizeX && ly in 0 until sizeY) collisionFlags[lx][ly] else BORDER
    }

    /**
     * A wall's bits widened to the projectile (ALT) and route (BOUND) groups as the loc asks.
     */
    private fun widen(bits: Int, blocksProjectiles: Boolean, blocksRoutes: Boolean): Int {
        var result = bits
        // Example: E_OBJ 0x8 widens to 0x8 | 0x1000 (E_ALT_OBJ) | 0x2000000 (E_BOUND).
        if (blocksProjectiles) result = result or (bits shl 9)
        if (blocksRoutes) result = result or (bits shl 22)
        return result
    }

    private fun boundary(x: Int, y: Int, shape: Int, rotation: Int, blocksProjectiles: Boolean, blocksRoutes: Boolean, adding: Boolean) {
        // Unknown shape and rotation pairs flag nothing. Each entry holds dx, dy and the wall bits
        // at i, i + 1 and i + 2.
        val pieces = WallEdges.of(shape, rotation) ?: return
        for (i in pieces.indices step WallEdges.ENTRY_SIZE) {
            val bits = widen(pieces[i + 2], blocksProjectiles, blocksRoutes)
            if (adding) add(x + pieces[i], y + pieces[i + 1], bits) else remove(x + pieces[i], y + pieces[i + 1], bits)
        }
    }

    fun flagBoundary(x: Int, y: Int, shape: Int, rotation: Int, blocksProjectiles: Boolean, blocksRoutes: Boolean) {
        boundary(x, y, shape, rotation, blocksProjectiles, blocksRoutes, true)
    }

    /**
     * This clears exactly the bits flagBoundary set for the same arguments, even where another loc
     * on the tile set the same bit.
     */
    fun unflagBoundary(x: Int, y: Int, shape: Int, rotation: Int, blocksProjectiles: Boolean, blocksRoutes: Boolean) {
        boundary(x, y, shape, rotation, blocksProjectiles, blocksRoutes, false)
    }

    private fun objectBits(blocksProjectiles: Boolean, blocksRoutes: Boolean): Int {
        var bits = CollisionFlag.OBJ.flag
        if (blocksProjectiles) bits = bits or CollisionFlag.ALT_OBJ.flag
        if (blocksRoutes) bits = bits or CollisionFlag.OBJ_BOUND.flag
        return bits
    }

    /**
     * The footprint is taken as given here. unflagBlocked instead swaps the sizes for odd
     * rotations, so it must get the unrotated sizes and the rotation.
     */
    fun flagBlockedObject(x: Int, y: Int, sizeX: Int, sizeY: Int, blocksProjectiles: Boolean, blocksRoutes: Boolean) {
        val bits = objectBits(blocksProjectiles, blocksRoutes)
        for (tx in x until x + sizeX) {
            for (ty in y until y + sizeY) {
                add(tx, ty, bits)
            }
        }
    }

    fun unflagBlocked(x: Int, y: Int, sizeX: Int, sizeY: Int, rotation: Int, blocksProjectiles: Boolean, blocksRoutes: Boolean) {
        // Rotations 1 and 3 swap the axes: a 2x3 loc at rotation 1 clears 3 tiles wide by 2 deep.
        val width = if (rotation and 1 == 1) sizeY else sizeX
        val depth = if (rotation and 1 == 1) sizeX else sizeY
        val bits = objectBits(blocksProjectiles, blocksRoutes)
        for (tx in x until x + width) {
            for (ty in y until y + depth) {
                remove(tx, ty, bits)
            }
        }
    }

    fun flagBlockedDecoration(x: Int, y: Int) {
        add(x, y, CollisionFlag.BLOCKED_DECO.flag)
    }

    /** A tile the terrain marks blocked (settings bit 1). */
    fun flagFloor(x: Int, y: Int) {
        add(x, y, CollisionFlag.BLOCKED.flag)
    }

    fun unflagFloorDecoration(x: Int, y: Int) {
        remove(x, y, CollisionFlag.BLOCKED_DECO.flag)
    }

    /**
     * True when a mover of sizeX by sizeY at x, y overlaps the destination rectangle or stands
     * beside one of its sides with no wall between. accessBlock bits 1, 2, 4 and 8 close the
     * destination's north, east, south and west sides.
     */
    fun walkable(x: Int, y: Int, sizeX: Int, sizeY: Int, destX: Int, destY: Int, destSizeX: Int, destSizeY: Int, accessBlock: Int): Boolean {
        val srcEndX = x + sizeX
        val srcEndY = y + sizeY
        val destEndX = destX + destSizeX
        val destEndY = destY + destSizeY
        // Overlapping the destination counts as reached whatever the walls.
        if (x < destEndX && srcEndX > destX && y < destEndY && srcEndY > destY) {
            return true
        }
        val rowsOverlap = y < destEndY && srcEndY > destY
        val colsOverlap = x < destEndX && srcEndX > destX
        // The mover's east edge touches the destination's west side (bit 8 closes that side). One
        // shared row whose tile has no east wall is enough.
        if (rowsOverlap && srcEndX == destX && accessBlock and 8 == 0) {
            for (row in maxOf(y, destY) until minOf(srcEndY, destEndY)) {
                if (flagsAt(srcEndX - 1, row) and CollisionFlag.E_OBJ.flag == 0) return true
            }
        }
        // The mover stands east of the destination; its west column must lack a west wall on some
        // shared row.
        if (rowsOverlap && x == destEndX && accessBlock and 2 == 0) {
            for (row in maxOf(y, destY) until minOf(srcEndY, destEndY)) {
                if (flagsAt(x, row) and CollisionFlag.W_OBJ.flag == 0) return true
            }
        }
        // The mover stands south; some shared column of its north row must lack a north wall.
        if (colsOverlap && srcEndY == destY && accessBlock and 4 == 0) {
            for (col in maxOf(x, destX) until minOf(srcEndX, destEndX)) {
                if (flagsAt(col, srcEndY - 1) and CollisionFlag.N_OBJ.flag == 0) return true
            }
        }
        // The mover stands north; some shared column of its south row must lack a south wall. A
        // mover that touches only at a corner matches no case and returns false.
        if (colsOverlap && y == destEndY && accessBlock and 1 == 0) {
            for (col in maxOf(x, destX) until minOf(srcEndX, destEndX)) {
                if (flagsAt(col, y) and CollisionFlag.S_OBJ.flag == 0) return true
            }
        }
        return false
    }

    /** NPCs are reached from beside them, like any rectangle, by a square mover. */
    fun canReachNpc(x: Int, y: Int, size: Int, destX: Int, destY: Int, destSizeX: Int, destSizeY: Int, accessBlock: Int): Boolean =
        walkable(x, y, size, size, destX, destY, destSizeX, destSizeY, accessBlock)

    /**
     * True when a mover at x, y can use the loc of the given shape and rotation at destX, destY:
     * walls from either side of their open edges, wall decorations from the tiles their face
     * looks onto, and any other loc from beside its tile.
     */
    fun canReachLoc(x: Int, y: Int, size: Int, destX: Int, destY: Int, shape: Int, rotation: Int): Boolean {
        // Larger movers treat every loc as an open 1x1 rectangle, ignoring its shape, rotation and
        // walls.
        if (size != 1) {
            return walkable(x, y, size, size, destX, destY, 1, 1, 0)
        }
        if (x == destX && y == destY) {
            return true
        }
        val flags = flagsAt(x, y)
        val r = rotation and 3
        val west = x == destX - 1 && y == destY
        val east = x == destX + 1 && y == destY
        val south = x == destX && y == destY - 1
        val north = x == destX && y == destY + 1
        // The walk* checks also fail when the mover's own tile is OBJ or BLOCKED; the open* checks
        // look only at the wall bit.
        val walkN = flags and (BLOCK or CollisionFlag.N_OBJ.flag) == 0
        val walkE = flags and (BLOCK or CollisionFlag.E_OBJ.flag) == 0
        val walkS = flags and (BLOCK or CollisionFlag.S_OBJ.flag) == 0
        val walkW = flags and (BLOCK or CollisionFlag.W_OBJ.flag) == 0
        val openN = flags and CollisionFlag.N_OBJ.flag == 0
        val openE = flags and CollisionFlag.E_OBJ.flag == 0
        val openS = flags and CollisionFlag.S_OBJ.flag == 0
        val openW = flags and CollisionFlag.W_OBJ.flag == 0
        when (shape) {
            // Straight walls: the tile on the wall's side is reached outright, and the two tiles
            // along the wall need no wall on the side facing the loc tile.
            0 -> when (r) {
                0 -> return west || north && walkS || south && walkN
                1 -> return north || west && walkE || east && walkW
                2 -> return east || north && walkS || south && walkN
                else -> return south || west && walkE || east && walkW
            }
            2 -> when (r) {
                0 -> return west || north || east && walkW || south && walkN
                1 -> return west && walkE || north || east || south && walkN
                2 -> return west && walkE || north && walkS || east || south
                else -> return west || north && walkS || east && walkW || south
            }
            // These shapes are used from any orthogonal neighbour that has no wall on the side
            // facing the loc tile.
            1, 3, 9 -> return north && openS || south && openN || west && openE || east && openW
            4, 5, 8 -> return north && openS || south && openN || west && openE || east && openW
            6, 7 -> {
                // Shape 7 uses shape 6's table turned half a turn: rotation 1 reads face 3.
                val face = if (shape == 7) (r + 2) and 3 else r
                return when (face) {
                    0 -> east && openW || south && openN
                    1 -> west && openE || south && openN
                    2 -> west && openE || north && openS
                    else -> east && openW || north && openS
                }
            }
            else -> return walkable(x, y, 1, 1, destX, destY, 1, 1, 0)
        }
    }

    companion object {
        /** Bits that keep a tile from being entered at all. */
        @JvmField
        val BLOCK = CollisionFlag.OBJ.flag or CollisionFlag.BLOCKED.flag

        /** The value of the walled-off outer ring. */
        private const val BORDER = 0xffffff

        @JvmStatic
        fun create(sizeX: Int, sizeY: Int): CollisionMap = CollisionMap(sizeX, sizeY)

        /** True when the flag value has none of the given bits. */
        @JvmStatic
        fun notFlagged(value: Int, flags: Array<CollisionFlag>): Boolean {
            for (flag in flags) {
                // An empty flags array gives true.
                if (value and flag.flag != 0) return false
            }
            return true
        }

        /** True when the mover's rectangle overlaps the destination rectangle. */
        @JvmStatic
        fun canReach(x: Int, y: Int, sizeX: Int, sizeY: Int, destX: Int, destY: Int, destSizeX: Int, destSizeY: Int): Boolean =
            x < destX + destSizeX && x + sizeX > destX && y < destY + destSizeY && y + sizeY > destY
    }
}
