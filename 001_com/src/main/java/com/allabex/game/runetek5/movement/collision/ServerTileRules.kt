package com.allabex.game.runetek5.movement.collision

import com.allabex.game.runetek5.scene.CollisionFlag
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/**
 * Tile collision rules for a moving position: clamps a step at the walls it crosses and tracks the
 * tile reported as stood on.
 */
class ServerTileRules(
    private val flags: TileFlags,
) : TileCrossings {
    /** The current position, clamped in place. */
    var x = 0.0

    /**
     * The z axis of the position pairs with the tile y axis; tileOf(z) gives the reported y.
     */
    var z = 0.0

    /** The tile reported as stood on. */
    var reportedX = 0

    var reportedY = 0

    /**
     * Clamp the move from `(fromX, fromZ)` to `(this.x, this.z)` at the walls between their tiles. An axis
     * stopped by a wall is kept just inside the starting tile.
     */
    fun clampCrossing(fromX: Double, fromZ: Double) {
        // Both ends are compared as whole tiles, so moves inside one tile never touch a wall
        // check.
        val fromTileX = tileOf(fromX)
        val fromTileZ = tileOf(fromZ)
        val dx = tileOf(x) - fromTileX
        val dz = tileOf(z) - fromTileZ
        if (dx == 0 && dz == 0) return
        // More than one tile away: go back to the start.
        if (abs(dx) > 1 || abs(dz) > 1) {
            x = fromX
            z = fromZ
            return
        }
        if (wallsOpen(fromTileX, fromTileZ, dx, dz)) return

        // For a blocked diagonal, keep the open axis and stop the other one, so the position
        // slides along the wall instead of stopping dead.
        if (dx != 0 && dz != 0) {
            if (wallsOpen(fromTileX, fromTileZ, dx, 0)) {
                z = inside(fromTileZ, dz)
                return
            } else if (wallsOpen(fromTileX, fromTileZ, 0, dz)) {
                x = inside(fromTileX, dx)
                return
            }
        }

        // Reached when both single-axis steps are blocked too, or the move was straight: every
        // moving axis stops at the start tile's edge.
        if (dx != 0) x = inside(fromTileX, dx)
        if (dz != 0) z = inside(fromTileZ, dz)
    }

    /**
     * Move the reported tile to the position's tile when it is reachable from it, otherwise toward the
     * nearest reachable neighbour. Returns false when no neighbour is reachable.
     */
    fun chooseReported(): Boolean {
        val tileX = tileOf(x)
        val tileY = tileOf(z)
        if (tileX == reportedX && tileY == reportedY) return true
        if (reachable(reportedX, reportedY, tileX, tileY)) {
            reportedX = tileX
            reportedY = tileY
            return true
        }

        // Not reachable directly: find the neighbour of the position nearest to it that is reachable.
        var top = Double.POSITIVE_INFINITY
        var bestX = 0
        var bestY = 0
        // Distance from the position to the current reported tile, kept only when that tile is one
        // of the eight neighbours; otherwise it stays infinite and any reachable neighbour wins.
        var held = Double.POSITIVE_INFINITY
        for (candidateY in tileY - 1..tileY + 1) {
            for (candidateX in tileX - 1..tileX + 1) {
                if (candidateX == tileX && candidateY == tileY) continue
                // The reported tile itself always counts.
                val adjacent = candidateX == reportedX && candidateY == reportedY
                if (!adjacent && !reachable(reportedX, reportedY, candidateX, candidateY)) continue
                val distance = hypot(x - tileCentre(candidateX), z - tileCentre(candidateY))
                if (adjacent) held = distance
                if (distance < top) {
                    top = distance
                    bestX = candidateX
                    bestY = candidateY
                }
            }
        }
        if (top == Double.POSITIVE_INFINITY) return false

        // Only move when the nearest tile beats staying by more than the hysteresis.
        if (held > top + REPORT_HYSTERESIS) {
            reportedX = bestX
            reportedY = bestY
        }

        // On a walkable tile the position is pulled back into the reported tile, so it never
        // drifts ahead of the report; on a blocked tile it is left where it is.
        if (walkable(tileX, tileY)) pullInto(reportedX, reportedY)
        return true
    }

    /** Pull the position just inside the given tile on each axis where it lies outside it. */
    private fun pullInto(tileX: Int, tileY: Int) {
        // These hold tile indices, not centre coordinates.
        val centreX = tileOf(x)
        val centreY = tileOf(z)
        if (centreX != tileX) x = inside(tileX, centreX - tileX)
        if (centreY != tileY) z = inside(tileY, centreY - tileY)
    }

    /** Seed the reported tile from a position; when that tile is blocked, take the nearest walkable one around it. */
    fun settleOn(centreX: Double, centreZ: Double) {
        val tileX = tileOf(centreX)
        val tileY = tileOf(centreZ)
        reportedX = tileX
        reportedY = tileY
        // When no neighbour is walkable either, the blocked tile stays reported.
        if (walkable(tileX, tileY)) return
        var top = Double.POSITIVE_INFINITY
        for (candidateY in tileY - 1..tileY + 1) {
            for (candidateX in tileX - 1..tileX + 1) {
                if (walkable(candidateX, candidateY)) {
                    val distance = hypot(centreX - tileCentre(candidateX), centreZ - tileCentre(candidateY))
                    if (distance < top) {
                        top = distance
                        reportedX = candidateX
                        reportedY = candidateY
                    }
                }
            }
        }
    }

    fun walkable(tileX: Int, tileY: Int) = (flags.at(tileX, tileY) and STAND_BLOCKERS) == 0

    /** Whether a step by (dx, dy) from the tile crosses no wall and lands on no blocker, diagonals checking both sides. */
    fun canStep(tileX: Int, tileY: Int, dx: Int, dy: Int): Boolean {
        // The destination is checked for both the entering wall and stand blockers, unlike
        // wallsOpen, which looks at walls only.
        if ((flags.at(tileX + dx, tileY + dy) and (wallsInto(dx, dy) or STAND_BLOCKERS)) != 0) return false

        if (dx != 0 && dy != 0) {
            return (flags.at(tileX + dx, tileY) and (wallsInto(dx, 0) or STAND_BLOCKERS)) == 0 &&
                (flags.at(tileX, tileY + dy) and (wallsInto(0, dy) or STAND_BLOCKERS)) == 0
        }

        return true
    }

    /** Whether the destination can be walked to from the start within [MAX_REPORT_STEPS] steps. */
    fun reachable(fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        val distance = maxOf(abs(toX - fromX), abs(toY - fromY))
        if (distance == 0) return true
        // With MAX_REPORT_STEPS of 2, only a straight step or one intermediate tile is ever tried.
        if (distance > MAX_REPORT_STEPS) return false
        if (distance == 1 && canStep(fromX, fromY, toX - fromX, toY - fromY)) return true

        // A distance-1 target that failed the direct step is retried here through a neighbour, so
        // a corner blocked diagonally can be walked round in two steps.
        for (midY in fromY - 1..fromY + 1) {
            for (midX in fromX - 1..fromX + 1) {
                // Only tiles exactly one step from the destination route onward.
                if (max(abs(toX - midX), abs(toY - midY)) != 1) continue
                if (midX == fromX && midY == fromY) continue
                if (!canStep(fromX, fromY, midX - fromX, midY - fromY)) continue
                if (canStep(midX, midY, toX - midX, toY - midY)) return true
            }
        }

        return false
    }

    override fun open(tileX: Int, tileY: Int, dx: Int, dy: Int) = wallsOpen(tileX, tileY, dx, dy)

    /** Whether a step by (dx, dy) from the tile crosses no wall. */
    private fun wallsOpen(tileX: Int, tileY: Int, dx: Int, dy: Int): Boolean {
        // Only the destination tile's edge flags are read; a wall is seen from the side being
        // entered.
        if ((flags.at(tileX + dx, tileY + dy) and wallsInto(dx, dy)) != 0) return false

        if (dx != 0 && dy != 0) {
            // Diagonal: the steps along each axis must be open too.
            return (flags.at(tileX + dx, tileY) and wallsInto(dx, 0)) == 0 &&
                (flags.at(tileX, tileY + dy) and wallsInto(0, dy)) == 0
        }

        return true
    }

    /** A coordinate just inside [tile], on the side [step] points to. */
    private fun inside(tile: Int, step: Int) = if (step > 0) (tile + 1) * 512 - CLEARANCE else tile * 512 + CLEARANCE

    companion object {
        /** Flags that keep a tile from being stood on. */
        @JvmField
        val STAND_BLOCKERS = CollisionFlag.OBJ.flag or CollisionFlag.BLOCKED_DECO.flag or CollisionFlag.BLOCKED.flag

        /** The most steps the reported tile may move across at once. */
        const val MAX_REPORT_STEPS = 2

        /** How much nearer another tile must be than the reported one before the report moves. */
        const val REPORT_HYSTERESIS = 32.0

        /**
         * Keeps a clamped coordinate strictly within its tile, so tileOf rounds it to that tile
         * and not the next.
         */
        private const val CLEARANCE = 1.0 / 100.0

        /** The wall flags on the destination tile that block entering it by a step of (dx, dy). */
        @JvmStatic
        fun wallsInto(dx: Int, dy: Int): Int = when {
            // Entering diagonally north-east hits the target's south and west edges or its
            // south-west corner.
            dx > 0 && dy > 0 -> CollisionFlag.S_OBJ.flag or CollisionFlag.SW_OBJ.flag or CollisionFlag.W_OBJ.flag
            dx < 0 && dy > 0 -> CollisionFlag.E_OBJ.flag or CollisionFlag.SE_OBJ.flag or CollisionFlag.S_OBJ.flag
            dx < 0 && dy < 0 -> CollisionFlag.N_OBJ.flag or CollisionFlag.NE_OBJ.flag or CollisionFlag.E_OBJ.flag
            dx > 0 && dy < 0 -> CollisionFlag.NW_OBJ.flag or CollisionFlag.N_OBJ.flag or CollisionFlag.W_OBJ.flag
            dx > 0 -> CollisionFlag.W_OBJ.flag
            dx < 0 -> CollisionFlag.E_OBJ.flag
            dy > 0 -> CollisionFlag.S_OBJ.flag
            dy < 0 -> CollisionFlag.N_OBJ.flag
            else -> 0
        }
    }
}
