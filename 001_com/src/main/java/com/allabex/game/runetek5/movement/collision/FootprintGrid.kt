/*
 * Keeps a bitmask of occupied cells for a grid of tiles and answers nearest-cell searches over it.
 * Each tile is 64 by 64 cells, stored as one 64-bit word per cell row. A tile whose rows are all
 * clear or all set is recorded only as EMPTY or FULL. A mixed tile copies its rows into one of
 * capacity slots, and when the slots run out, the slot of the tile farthest from
 * focusTileX/focusTileZ is invalidated to make room. Unbuilt tiles and cells off the grid read as
 * clear. The search methods write their hit to nearestX, nearestZ and nearestDistanceSquared, and
 * leave those untouched when nothing is found.
 */
package com.allabex.game.runetek5.movement.collision

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class FootprintGrid(val tilesX: Int, val tilesZ: Int, private val capacity: Int = DEFAULT_CAPACITY) {
    // Per tile: UNBUILT, EMPTY, FULL, or the slot holding its 64 row words.
    private val states = IntArray(tilesX * tilesZ) { UNBUILT }
    /**
     * Marks tiles stored with standIn set. Such tiles count as built but not final until they are
     * stored again without it.
     */
    private val standIns = BooleanArray(tilesX * tilesZ)
    /**
     * Slot s owns words s*64 until s*64+64, and word r is row r of its tile.
     */
    private val rows = LongArray(capacity * 64)
    /**
     * Tile index held by each slot, or NO_TILE when the slot is free; eviction reads it to map a
     * slot back to its tile.
     */
    private val slotTiles = IntArray(capacity) { NO_TILE }
    private var usedSlots = 0
    /**
     * Where claimSlot starts its circular scan for a free slot.
     */
    private var freeSlotHint = 0

    /**
     * Tile that eviction measures distance from, so tiles near it keep their slots longest.
     */
    var focusTileX = 0
    var focusTileZ = 0

    var nearestX = 0.0
        private set
    var nearestZ = 0.0
        private set
    var nearestDistanceSquared = 0.0
        private set

    var builtTiles = 0
        private set

    fun contains(tileX: Int, tileZ: Int): Boolean = tileX in 0 until tilesX && tileZ in 0 until tilesZ

    /**
     * Tiles off the grid count as built, so callers never try to build them.
     */
    fun isBuilt(tileX: Int, tileZ: Int): Boolean = !contains(tileX, tileZ) || states[tileX * tilesZ + tileZ] != UNBUILT

    fun isFinal(tileX: Int, tileZ: Int): Boolean {
        if (!contains(tileX, tileZ)) return true
        val index = tileX * tilesZ + tileZ
        return states[index] != UNBUILT && !standIns[index]
    }

    fun invalidate(tileX: Int, tileZ: Int) {
        if (!contains(tileX, tileZ)) return
        val index = tileX * tilesZ + tileZ
        val state = states[index]
        if (state == UNBUILT) return
        // Only a non-negative state is a slot, so EMPTY and FULL tiles free nothing.
        if (state >= 0) releaseSlot(state)
        states[index] = UNBUILT
        standIns[index] = false
        builtTiles--
    }

    fun invalidateAll() {
        states.fill(UNBUILT)
        standIns.fill(false)
        slotTiles.fill(NO_TILE)
        usedSlots = 0
        freeSlotHint = 0
        builtTiles = 0
    }

    /**
     * Replaces whatever the tile held. The invalidate call frees any old slot first, and its
     * builtTiles decrement is undone below, so a rebuilt tile is counted once. tileRows needs at
     * least 64 words.
     */
    fun store(tileX: Int, tileZ: Int, tileRows: LongArray, standIn: Boolean = false) {
        if (!contains(tileX, tileZ)) return
        invalidate(tileX, tileZ)
        val index = tileX * tilesZ + tileZ
        var any = 0L
        // any ends zero only if every row is clear, and all ends -1 only if every bit of every row
        // is set.
        var all = -1L
        for (row in 0 until 64) {
            any = any or tileRows[row]
            all = all and tileRows[row]
        }
        builtTiles++
        standIns[index] = standIn
        // Uniform tiles are kept as a state only and use no slot.
        if (any == 0L) {
            states[index] = EMPTY
        } else if (all == -1L) {
            states[index] = FULL
        } else {
            val slot = claimSlot()
            slotTiles[slot] = index
            System.arraycopy(tileRows, 0, rows, slot * 64, 64)
            states[index] = slot
        }
    }

    /**
     * Reads row 0..63 of a tile; a slot tile's word sits at slot*64 + row.
     */
    fun rowWord(tileX: Int, tileZ: Int, row: Int): Long {
        if (!contains(tileX, tileZ)) return 0L
        return when (val state = states[tileX * tilesZ + tileZ]) {
            EMPTY, UNBUILT -> 0L
            FULL -> -1L
            else -> rows[state * 64 + row]
        }
    }

    fun occupied(cellX: Int, cellZ: Int): Boolean {
        // A cell's tile is its coordinate shifted right by 6, and its place in the tile is the low
        // 6 bits. The Z place picks the row word and the X place picks the bit, so cell (70, 130)
        // reads bit 6 of row 2 of tile (1, 2).
        val word = rowWord(cellX shr 6, cellZ shr 6, cellZ and 63)
        return word and (1L shl (cellX and 63)) != 0L
    }

    fun occupiedAt(x: Double, z: Double): Boolean = occupied(cellOf(x), cellOf(z))

    fun findNearest(x: Double, z: Double, radius: Double): Boolean {
        return findNearest(x, z, radius, 0.0, 0.0, 0.0)
    }

    fun findNearest(
        x: Double, z: Double, radius: Double,
        excludeX: Double, excludeZ: Double, excludeRadius: Double,
    ): Boolean {
        // Only cells strictly closer than radius can win. best shrinks with each hit and then
        // prunes later rows and candidates.
        var best = radius * radius
        var found = false
        val firstColumn = cellOf(x - radius)
        val lastColumn = cellOf(x + radius)
        val homeColumn = cellOf(x)
        val excludeSquared = excludeRadius * excludeRadius
        for (row in cellOf(z - radius)..cellOf(z + radius)) {
            val centreZ = cellCentre(row)
            val offsetZ = centreZ - z
            val rowDistance = offsetZ * offsetZ
            // Every cell in this row is at least this far away, so no cell here can beat best.
            if (rowDistance >= best) continue
            // Columns whose centres lie inside the excluded circle on this row are skipped.
            var skipFrom = NO_SKIP_FROM
            var skipTo = NO_SKIP_TO
            val excludeOffsetZ = centreZ - excludeZ
            val excludeHalfSquared = excludeSquared - excludeOffsetZ * excludeOffsetZ
            if (excludeHalfSquared > 0.0) {
                val half = sqrt(excludeHalfSquared)
                // The range is the columns c with c*8 + HALF_CELL strictly inside excludeX ± half;
                // with excludeX 20 and half 10 it is 1..3. With excludeRadius 0,
                // excludeHalfSquared is never positive, so nothing is skipped.
                skipFrom = floor((excludeX - half - HALF_CELL) / 8).toInt() + 1
                skipTo = ceil((excludeX + half - HALF_CELL) / 8).toInt() - 1
            }
            // The first hit going east from the home column, and the first hit going west from the
            // column below it, are the nearest on their side of this row, since distance only
            // grows with column distance.
            val east = nextOccupied(row, max(homeColumn, firstColumn), lastColumn, skipFrom, skipTo, KEEP_WORD)
            if (east != NO_CELL) {
                val offsetX = cellCentre(east) - x
                val distance = offsetX * offsetX + rowDistance
                if (distance < best) {
                    best = distance
                    nearestX = cellCentre(east)
                    nearestZ = centreZ
                    found = true
                }
            }
            val west = previousOccupied(row, min(homeColumn - 1, lastColumn), firstColumn, skipFrom, skipTo, KEEP_WORD)
            if (west != NO_CELL) {
                val offsetX = cellCentre(west) - x
                val distance = offsetX * offsetX + rowDistance
                if (distance < best) {
                    best = distance
                    nearestX = cellCentre(west)
                    nearestZ = centreZ
                    found = true
                }
            }
        }
        if (found) nearestDistanceSquared = best
        return found
    }

    fun findNearestSquare(
        x: Double, z: Double, radius: Double, free: Boolean,
        sealTileX: Int = 0, sealTileZ: Int = 0, sealMask: Int = NO_SEAL,
    ): Boolean {
        // The seal fields are read by searchWord only during this call, and a seal applies only to
        // free searches.
        this.sealTileX = sealTileX
        this.sealTileZ = sealTileZ
        this.sealMask = if (free) sealMask else NO_SEAL
        try {
            return searchSquare(x, z, radius, free)
        } finally {
            // Clearing the mask in finally keeps a seal from leaking into later searches, even if
            // the search throws.
            this.sealMask = NO_SEAL
        }
    }

    private var sealTileX = 0
    private var sealTileZ = 0
    private var sealMask = NO_SEAL

    // A sealed tile, one of the 3x3 around the seal tile with its bit set, counts as having no free cells.
    private fun sealed(tileX: Int, tileZ: Int): Boolean {
        val mask = sealMask
        if (mask == NO_SEAL) return false
        val dx = tileX - sealTileX
        val dz = tileZ - sealTileZ
        // Tests bit (dx+1)*3 + (dz+1) of the mask, the same layout sealBit builds.
        return dx in -1..1 && dz in -1..1 && mask and sealBit(dx, dz) != 0
    }

    // Looks for the nearest point of an occupied cell, or of a free one when free is set.
    private fun searchSquare(x: Double, z: Double, radius: Double, free: Boolean): Boolean {
        // XOR with -1 inverts each row word, so the bit scans find free cells; cells off the grid
        // then read as free.
        val flip = if (free) -1L else 0L
        var best = radius * radius
        var found = false
        val firstColumn = cellOf(x - radius)
        val lastColumn = cellOf(x + radius)
        val homeColumn = cellOf(x)
        val homeRow = cellOf(z)
        for (row in cellOf(z - radius)..cellOf(z + radius)) {
            // Distance along Z to the nearest edge of the row. A row below the home row is
            // measured to its upper edge and one above to its lower edge, while the home row
            // contains z.
            val offsetZ = when {
                row < homeRow -> z - cellEdge(row + 1)
                row > homeRow -> cellEdge(row) - z
                else -> 0.0
            }
            val rowDistance = offsetZ * offsetZ
            if (rowDistance >= best) continue
            val pointZ = z.coerceIn(cellEdge(row), cellEdge(row + 1))

            val east = nextOccupied(row, homeColumn, lastColumn, NO_SKIP_FROM, NO_SKIP_TO, flip)
            if (east != NO_CELL) {
                // In the home column x lies inside the cell, so the distance along X is zero;
                // farther east the nearest point is the cell's west edge.
                val pointX = max(x, cellEdge(east))
                val offsetX = pointX - x
                val distance = offsetX * offsetX + rowDistance
                if (distance < best) {
                    best = distance
                    nearestX = pointX
                    nearestZ = pointZ
                    found = true
                }
            }
            val west = previousOccupied(row, homeColumn - 1, firstColumn, NO_SKIP_FROM, NO_SKIP_TO, flip)
            if (west != NO_CELL) {
                // A west cell's nearest point is its east edge, which is the west edge of the next
                // column.
                val pointX = cellEdge(west + 1)
                val offsetX = x - pointX
                val distance = offsetX * offsetX + rowDistance
                if (distance < best) {
                    best = distance
                    nearestX = pointX
                    nearestZ = pointZ
                    found = true
                }
            }
        }
        if (found) nearestDistanceSquared = best
        return found
    }

    private fun nextOccupied(row: Int, from: Int, to: Int, skipFrom: Int, skipTo: Int, flip: Long): Int {
        val found = scanEast(row, from, to, flip)
        // When the first hit lies in the skipped range, the scan resumes just past it. Any hit
        // from there lies outside the range, so one rescan is enough.
        return if (found != NO_CELL && found in skipFrom..skipTo) scanEast(row, skipTo + 1, to, flip) else found
    }

    private fun previousOccupied(row: Int, from: Int, to: Int, skipFrom: Int, skipTo: Int, flip: Long): Int {
        val found = scanWest(row, from, to, flip)
        return if (found != NO_CELL && found in skipFrom..skipTo) scanWest(row, skipFrom - 1, to, flip) else found
    }

    /**
     * In a free search, sealed tiles read as 0, hiding all their free cells. Otherwise the word is
     * the row, flipped when searching for free cells.
     */
    private fun searchWord(tileX: Int, tileZ: Int, rowInTile: Int, flip: Long): Long =
        if (flip == FLIP_WORD && sealed(tileX, tileZ)) 0L else rowWord(tileX, tileZ, rowInTile) xor flip

    private fun scanEast(row: Int, from: Int, to: Int, flip: Long): Int {
        val tileZ = row shr 6
        val rowInTile = row and 63
        var cell = from
        while (cell <= to) {
            val tileX = cell shr 6
            // Masks off bits below the starting cell. From cell 70, bits 0..5 of tile 1 are
            // dropped, and a set bit 9 gives cell 64 + 9 = 73.
            val word = searchWord(tileX, tileZ, rowInTile, flip) and (-1L shl (cell and 63))
            if (word != 0L) {
                val found = (tileX shl 6) + word.countTrailingZeroBits()
                // A hit past to ends the scan, since later tiles only hold farther cells.
                return if (found <= to) found else NO_CELL
            }
            // Jumps to the first cell of the next tile.
            cell = (tileX + 1) shl 6
        }
        return NO_CELL
    }

    private fun scanWest(row: Int, from: Int, to: Int, flip: Long): Int {
        val tileZ = row shr 6
        val rowInTile = row and 63
        var cell = from
        while (cell >= to) {
            val tileX = cell shr 6
            // Keeps bits 0 through the starting cell's bit, so the highest set bit is the nearest
            // cell going west.
            val word = searchWord(tileX, tileZ, rowInTile, flip) and (-1L ushr (63 - (cell and 63)))
            if (word != 0L) {
                val found = (tileX shl 6) + 63 - word.countLeadingZeroBits()
                return if (found >= to) found else NO_CELL
            }
            // Jumps to the last cell of the previous tile.
            cell = (tileX shl 6) - 1
        }
        return NO_CELL
    }

    private fun claimSlot(): Int {
        // When every slot is taken, eviction frees one, so the loop below always finds a free
        // slot.
        if (usedSlots == capacity) evictFarthest()
        var slot = freeSlotHint
        while (slotTiles[slot] != NO_TILE) slot = if (slot + 1 == capacity) 0 else slot + 1
        freeSlotHint = if (slot + 1 == capacity) 0 else slot + 1
        usedSlots++
        return slot
    }

    /**
     * Setting the hint to the freed slot lets the next claim take it without scanning.
     */
    private fun releaseSlot(slot: Int) {
        slotTiles[slot] = NO_TILE
        usedSlots--
        freeSlotHint = slot
    }

    // Frees the slot of the tile farthest (Chebyshev distance) from the focus tile.
    private fun evictFarthest() {
        var farthest = 0
        var farthestDistance = -1
        for (slot in 0 until capacity) {
            val index = slotTiles[slot]
            // A tile index splits into tileX (index / tilesZ) and tileZ (index % tilesZ). On a
            // tie, the lowest slot is kept.
            val distance = max(abs(index / tilesZ - focusTileX), abs(index % tilesZ - focusTileZ))
            if (distance > farthestDistance) {
                farthestDistance = distance
                farthest = slot
            }
        }
        val index = slotTiles[farthest]
        invalidate(index / tilesZ, index % tilesZ)
    }

    companion object {
        const val DEFAULT_CAPACITY = 256

        private const val UNBUILT = -1
        private const val EMPTY = -2
        private const val FULL = -3
        private const val NO_TILE = -1
        private const val NO_CELL = Int.MIN_VALUE
        private const val HALF_CELL = 4.0
        private const val NO_SKIP_FROM = Int.MAX_VALUE
        private const val NO_SKIP_TO = Int.MIN_VALUE
        private const val KEEP_WORD = 0L
        private const val FLIP_WORD = -1L

        const val NO_SEAL = 0

        /**
         * Maps dx and dz in -1..1 to bits 0..8; for example, dx 1 and dz -1 give bit 6, which is
         * mask 64.
         */
        fun sealBit(dx: Int, dz: Int): Int = 1 shl ((dx + 1) * 3 + dz + 1)
    }
}
