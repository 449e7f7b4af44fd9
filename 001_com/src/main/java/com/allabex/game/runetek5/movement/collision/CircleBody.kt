package com.allabex.game.runetek5.movement.collision

import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * A circle of [RADIUS] world units that walks across a [FootprintGrid] in small sub-steps, sliding off and pushing out of occupied
 * squares, and refusing to cross into tiles that [TileCrossings] reports as closed while it starts a move buried.
 */
class CircleBody(var grid: FootprintGrid?, private val crossings: TileCrossings? = null) {

    /** The circle centre's world-unit position. */
    var x: Double = 0.0
    var z: Double = 0.0

    /** Whether the last [moveBy] met geometry the straight step couldn't cross as asked, slid off it, or had no right to cross at all. */
    var collided: Boolean = false
        private set

    /** Whether the circle started the last [moveBy] overlapping the grid: recovery (or sealed-door refusal) is in force this move. */
    var trapped: Boolean = false
        private set

    /** The sub-steps the last [moveBy] walked. */
    var substeps: Int = 0
        private set

    /** While trapped, the clearance measured at the start of this move. */
    private var entryClearance = RADIUS

    /** While trapped, the tile the seals were measured from and which of its neighbours are sealed. */
    private var sealTileX = 0
    private var sealTileZ = 0
    private var sealMask = 0

    /** Whether this move started buried and must not end further in among the shapes it was leaving. */
    private var excluding = false
    private var excludeX = 0.0
    private var excludeZ = 0.0

    /**
     * Place the circle at [x], [z] without any collision checks. The previous move's stats stay as they were.
     */
    fun place(x: Double, z: Double) {
        this.x = x
        this.z = z
    }

    fun moveBy(dx: Double, dz: Double) {
        collided = false
        substeps = 0

        // A circle starting buried is driven by how much each step changes its clearance rather than by plain overlap tests;
        // the entry clearance is measured once, before the walk moves the circle
        trapped = overlaps(x, z, TRAPPED_DEPTH)
        // Sealed neighbours are measured only when the circle starts buried, so a free circle
        // ignores the crossings.
        sealMask = if (trapped) sealedNeighbours(x, z) else 0
        entryClearance = if (trapped) clearance(x, z) else RADIUS
        // A circle already clear at its centre despite overlapping starts excluding immediately
        // from its start position.
        excluding = trapped && entryClearance > 0
        excludeX = x
        excludeZ = z

        // Walk the move in sub-steps of at most MAX_SUBSTEP, resolving collision after each one
        val length = hypot(dx, dz)
        // A zero move still refreshes trapped and the seal state before returning.
        if (length == 0.0) return
        // Each sub-step is at most 8 units; e.g. a move of 20 is walked as three steps of about
        // 6.67.
        val steps = ceil(length / MAX_SUBSTEP).toInt()
        val stepX = dx / steps
        val stepZ = dz / steps
        var buried = trapped
        var clearance = entryClearance
        for (i in 0 until steps) {
            val prevX = x
            val prevZ = z
            x += stepX
            z += stepZ
            substeps++
            if (buried) {
                keepOffSealedTiles(prevX, prevZ)
                // REFUSED and BEYOND_SEAL are both negative infinity, so a step ending in a sealed
                // tile always compares below the previous clearance and is slid or refused.
                clearance = escapeStep(prevX, prevZ, x - prevX, z - prevZ, clearance)
                // A refused sub-step rolls back to where it started and ends the whole move; the
                // remaining sub-steps are not walked.
                if (clearance == REFUSED) {
                    x = prevX
                    z = prevZ
                    return
                }
                // Once the circle overlaps by no more than TRAPPED_DEPTH it switches to ordinary
                // push-out for the rest of the move.
                buried = overlaps(x, z, TRAPPED_DEPTH)
            } else if (!depenetrate(prevX, prevZ, NO_EXCLUSION)) {
                x = prevX
                z = prevZ
                return
            }
        }
    }

    /** Whether the circle at (x, z) overlaps an occupied footprint square by more than [depth]. */
    fun overlaps(x: Double, z: Double, depth: Double = PENETRATION_SLOP): Boolean {
        val grid = this.grid ?: return false
        if (!grid.findNearest(x, z, RADIUS)) return false
        return sqrt(grid.nearestDistanceSquared) < RADIUS - depth
    }

    /**
     * Signed distance to the grid: the gap to the nearest occupied square while the centre is clear, the negated distance to the
     * nearest free square once it sits on occupied space.
     */
    fun clearance(x: Double, z: Double): Double {
        val grid = this.grid ?: return RADIUS
        // A sealed tile reads as infinitely deep, so no step may end in it
        if (inSealedTile(x, z)) return BEYOND_SEAL
        if (!grid.occupiedAt(x, z)) {
            // Past RADIUS the gap is reported as RADIUS, so clearance in free space tops out at
            // 80.
            return if (grid.findNearestSquare(x, z, RADIUS, false)) sqrt(grid.nearestDistanceSquared) else RADIUS
        }
        // On occupied space the search for a way out skips the sealed neighbours
        return if (grid.findNearestSquare(x, z, RADIUS, true, sealTileX, sealTileZ, sealMask)) {
            -sqrt(grid.nearestDistanceSquared)
        } else {
            -RADIUS
        }
    }

    /** Whether (x, z) lies in a neighbour tile this move is barred from. */
    private fun inSealedTile(x: Double, z: Double): Boolean {
        if (sealMask == 0) return false
        val dx = tileOf(x) - sealTileX
        val dz = tileOf(z) - sealTileZ
        // Only the eight direct neighbours of the seal tile can be sealed; tiles further away
        // never read as sealed.
        return dx in -1..1 && dz in -1..1 && sealMask and FootprintGrid.sealBit(dx, dz) != 0
    }

    /**
     * Keep the sub-step out of sealed tiles: an axis that crossed into a new tile is held just inside its previous tile.
     * Holding Z alone is tried first, then X alone; both are held only when neither alone clears the seal.
     */
    private fun keepOffSealedTiles(prevX: Double, prevZ: Double) {
        if (!inSealedTile(x, z)) return
        val prevTileX = tileOf(prevX)
        val prevTileZ = tileOf(prevZ)
        val heldX = if (tileOf(x) == prevTileX) x else insideTile(prevTileX, x - prevX)
        val heldZ = if (tileOf(z) == prevTileZ) z else insideTile(prevTileZ, z - prevZ)
        when {
            // Holding one axis keeps more of the step than holding both, so a single axis is tried
            // before both are held.
            !inSealedTile(x, heldZ) -> z = heldZ
            !inSealedTile(heldX, z) -> x = heldX
            else -> {
                x = heldX
                z = heldZ
            }
        }
    }

    /** The coordinate just inside [tile] on the side the step was heading towards (tiles are 512 world units). */
    private fun insideTile(tile: Int, step: Double): Double =
        if (step > 0) (tile + 1) * 512 - SEAL_CLEARANCE else tile * 512 + SEAL_CLEARANCE

    /** Which of the eight neighbours of the tile at (x, z) are closed according to the crossings. */
    private fun sealedNeighbours(x: Double, z: Double): Int {
        val crossings = this.crossings ?: return 0
        sealTileX = tileOf(x)
        sealTileZ = tileOf(z)
        var mask = 0
        for (dx in -1..1) for (dz in -1..1) {
            // The centre tile is never checked, so the circle can always move within the tile it
            // started in.
            if ((dx != 0 || dz != 0) && !crossings.open(sealTileX, sealTileZ, dx, dz)) mask = mask or FootprintGrid.sealBit(dx, dz)
        }
        return mask
    }

    /**
     * Whether the circle may *end* a move at (x, z). Free positions always may; a trapped circle only where it is no deeper than at
     * the start of the move and, while excluding, clear of the other shapes.
     */
    fun mayEndAt(x: Double, z: Double): Boolean {
        if (!overlaps(x, z)) return true
        // A trapped circle may end deeper than plain overlap allows, but never with less clearance
        // than it had when the move began.
        if (!trapped || clearance(x, z) < entryClearance - CLEARANCE_TOLERANCE) return false
        return !excluding || !overlapsOthers(x, z)
    }

    /** Commit one trapped sub-step: the clearance must not shrink, otherwise the step is slid off the geometry or refused. */
    private fun escapeStep(prevX: Double, prevZ: Double, dx: Double, dz: Double, before: Double): Double {
        var candidate = clearance(x, z)
        if (candidate < before - CLEARANCE_TOLERANCE) {
            collided = true
            if (!slideOff(prevX, prevZ, dx, dz)) return REFUSED
            keepOffSealedTiles(prevX, prevZ)
            candidate = clearance(x, z)
            if (candidate < before - CLEARANCE_TOLERANCE) return REFUSED
        }
        // The exclusion point is fixed at the first position where the centre reads clear; later
        // push-outs ignore shapes near it.
        if (!excluding && candidate > 0) {
            // Once clear, exclude the shapes around this point from the push-out
            excluding = true
            excludeX = x
            excludeZ = z
        }
        if (excluding) {
            if (!depenetrate(prevX, prevZ, EXCLUSION_RADIUS)) return REFUSED
            candidate = clearance(x, z)
        }
        // A push-out that drove the circle back into deeper overlap refuses the step, so trapped
        // clearance never shrinks within a move.
        return if (candidate >= before - CLEARANCE_TOLERANCE) candidate else REFUSED
    }

    /**
     * Slide a rejected sub-step along the blocking geometry: the component driving into the nearest square is removed and the rest
     * kept. Returns false when no square is found or the step doesn't drive into it.
     */
    private fun slideOff(prevX: Double, prevZ: Double, dx: Double, dz: Double): Boolean {
        val grid = this.grid ?: return false
        val onGeometry = grid.occupiedAt(prevX, prevZ)
        if (!grid.findNearestSquare(prevX, prevZ, RADIUS, onGeometry, sealTileX, sealTileZ, sealMask)) return false
        // On occupied space the outward normal points towards the nearest free square; in free
        // space it points away from the nearest occupied one.
        val nx = if (onGeometry) grid.nearestX - prevX else prevX - grid.nearestX
        val nz = if (onGeometry) grid.nearestZ - prevZ else prevZ - grid.nearestZ
        val n = hypot(nx, nz)
        if (n == 0.0) return false
        val ux = nx / n
        val uz = nz / n
        val into = dx * ux + dz * uz
        // A step already moving away from or along the geometry has nothing to remove, so sliding
        // cannot help it.
        if (into >= 0.0) return false
        // Removes only the into-geometry component; e.g. step (8, 0) against normal (-1, 0) leaves
        // (0, 0).
        x = prevX + dx - into * ux
        z = prevZ + dz - into * uz
        return true
    }

    /**
     * Push the circle out of the nearest occupied square for up to [DEPENETRATION_PASSES] passes, ignoring shapes within
     * [excludeRadius] of the exclusion point. Returns whether the circle ends clear within [PENETRATION_SLOP].
     */
    private fun depenetrate(prevX: Double, prevZ: Double, excludeRadius: Double): Boolean {
        val grid = this.grid ?: return true
        // With an exclusion zone the pass stops once the nearest shape is 79.5 away rather than
        // 80, matching the tolerance overlapsOthers uses.
        val margin = if (excludeRadius > 0) EXCLUSION_RADIUS else RADIUS
        repeat(DEPENETRATION_PASSES) {
            // The search reaches RADIUS + SEARCH_MARGIN so a shape just outside the circle is
            // still found after a push moves the centre.
            if (!grid.findNearest(x, z, RADIUS + SEARCH_MARGIN, excludeX, excludeZ, excludeRadius)) return true
            val distance = sqrt(grid.nearestDistanceSquared)
            if (distance >= margin) return true
            collided = true
            if (distance == 0.0) {
                // No direction to push in: fall back to where the sub-step started
                x = prevX
                z = prevZ
            } else {
                // Moves the centre along the line from the nearest point until that point sits
                // exactly RADIUS away; e.g. at distance 60 the push is 20/60, adding a third of
                // the offset.
                val push = (RADIUS - distance) / distance
                x += (x - grid.nearestX) * push
                z += (z - grid.nearestZ) * push
            }
        }
        // After the last pass a shape may still be too close; only an overlap deeper than
        // PENETRATION_SLOP counts as failure.
        if (!grid.findNearest(x, z, RADIUS, excludeX, excludeZ, excludeRadius)) return true
        return sqrt(grid.nearestDistanceSquared) >= RADIUS - PENETRATION_SLOP
    }

    /** Whether the circle at (x, z) overlaps shapes outside the exclusion zone. */
    private fun overlapsOthers(x: Double, z: Double): Boolean {
        val grid = this.grid ?: return false
        if (!grid.findNearest(x, z, RADIUS, excludeX, excludeZ, EXCLUSION_RADIUS)) return false
        return sqrt(grid.nearestDistanceSquared) < EXCLUSION_RADIUS
    }

    companion object {
        /** The radius of the collision circle in world units. */
        const val RADIUS = 80.0
        const val MAX_SUBSTEP = 8.0
        const val DEPENETRATION_PASSES = 4
        const val SEARCH_MARGIN = 4.0
        const val QUERY_REACH = 116.0
        const val PENETRATION_SLOP = 0.5
        const val TRAPPED_DEPTH = 2.0
        private const val EXCLUSION_RADIUS = 79.5
        private const val NO_EXCLUSION = 0.0
        private const val BEYOND_SEAL = Double.NEGATIVE_INFINITY
        private const val SEAL_CLEARANCE = 0.01
        private const val CLEARANCE_TOLERANCE = 1e-6
        private const val REFUSED = Double.NEGATIVE_INFINITY
    }
}
