package com.obnoria.onboarding.mossfists

import com.allabex.game.runetek5.client.input.camera.ThirdPersonCamera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.scene.CollisionFlag
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * Keeps the orbit camera's reach off standing walls during the scripted fight,
 * by installing itself as the engine's
 * [com.allabex.game.runetek5.client.input.camera.ThirdPersonCamera.reachLimit].
 *
 * It reads the tile collision flags and writes no camera state itself; the reach
 * it hands back is smoothed through [SteadyReach].
 */
object FightFraming : ThirdPersonCamera.ReachLimit {

    /** Air between the lens and the nearest wall it is steering away from, in world units. */
    private const val WALL_MARGIN = 96.0

    private const val NANOS_PER_MS = 1_000_000L

    private val EAST_WALL = CollisionFlag.E_OBJ.flag or CollisionFlag.E_BOUND.flag
    private val WEST_WALL = CollisionFlag.W_OBJ.flag or CollisionFlag.W_BOUND.flag
    private val NORTH_WALL = CollisionFlag.N_OBJ.flag or CollisionFlag.N_BOUND.flag
    private val SOUTH_WALL = CollisionFlag.S_OBJ.flag or CollisionFlag.S_BOUND.flag
    private val steady = SteadyReach()

    /**
     * Installs the reach limit.
     */
    fun start() {
        // The smoothing is cleared before installing so a new fight does not ease out of the last
        // one's reach.
        steady.reset()
        ThirdPersonCamera.reachLimit = this
    }

    /**
     * Removes the reach limit if it is still this one and resets the smoothing. Safe to call twice.
     */
    fun stop() {
        // The identity check leaves in place any other limit installed since.
        if (ThirdPersonCamera.reachLimit === this) ThirdPersonCamera.reachLimit = null
        steady.reset()
    }

    /**
     * The [ThirdPersonCamera.ReachLimit] seam. Reads the collision flags of [plane]
     * and shrinks the reach along the lens direction so the lens stops short of
     * the first wall between it and the focus. Returns [reach] unchanged outside
     * a loaded region or a loaded plane.
     */
    override fun limit(
        focusX: Double,
        focusY: Double,
        awayX: Double,
        awayY: Double,
        reach: Double,
        plane: Int,
    ): Double {
        val region = Resource.mapRegion ?: return reach
        val maps = region.collisionMaps ?: return reach
        val map = maps.getOrNull(plane) ?: return reach
        val flags = map.collisionFlags
        // The focus comes in world units and is turned into tiles, 512 units each; the direction
        // is passed as is because only its ratio and length matter.
        val nearest = reachInside(focusX / 512.0, focusY / 512.0, awayX, awayY, reach) { lx, ly ->
            // Tiles outside the loaded map read as open.
            val fx = lx - map.offsetX
            val fy = ly - map.offsetY
            if (fx < 0 || fy < 0 || fx >= flags.size || fy >= flags[fx].size) 0 else flags[fx][fy]
        }
        // The raw limit jumps as the ray crosses tile edges, so it goes through the smoothing,
        // timed in milliseconds of wall time.
        return steady.next(nearest, reach, System.nanoTime() / NANOS_PER_MS)
    }

    /**
     * Reduces the reach of the lens along [`(awayX, awayY)`] from [reach] to keep it
     * off the first wall between the focus and itself. Walks the tiles under the ray
     * with a grid DDA; the walk stops once it passes [reach] plus the wall margin.
     *
     * @param x the ray origin in tile units
     * @param y the ray origin in tile units
     * @param awayX the ground-plane direction the lens walks out along
     * @param awayY the ground-plane direction the lens walks out along
     * @param reach the desired distance in world units
     * @param flagsAt collision flags by X and Y tile coordinate
     * @return the reach kept clear of walls, in world units
     */
    fun reachInside(
        x: Double,
        y: Double,
        awayX: Double,
        awayY: Double,
        reach: Double,
        flagsAt: (Int, Int) -> Int,
    ): Double {
        // The direction need not be unit length; a zero-length direction has no ray to walk, so
        // the reach is returned as is.
        val length = hypot(awayX, awayY)
        if (length < 1e-6) return reach
        val ux = awayX / length
        val uy = awayY / length
        // The walk runs in tile units along the unit ray, so the reach is scaled by the
        // direction's length and 512 units per tile. Reach 400, length 1 and margin 96 give (400 +
        // 96) / 512 ≈ 0.97 tiles.
        val limit = (reach * length + WALL_MARGIN) / 512.0
        var tx = floor(x).toInt()
        var ty = floor(y).toInt()
        val stepX = if (ux > 0.0) 1 else -1
        val stepY = if (uy > 0.0) 1 else -1
        // A zero axis component never crosses that axis, so its crossing distance stays infinite
        // and the other axis always steps.
        val deltaX = if (ux == 0.0) Double.POSITIVE_INFINITY else 1.0 / abs(ux)
        val deltaY = if (uy == 0.0) Double.POSITIVE_INFINITY else 1.0 / abs(uy)
        var nextX = when {
            // Ray distance to the first vertical edge: from x = 3.25 going east with ux = 1, it is
            // (4 − 3.25) × 1 = 0.75 tiles.
            ux > 0.0 -> (tx + 1 - x) * deltaX
            ux < 0.0 -> (x - tx) * deltaX
            else -> Double.POSITIVE_INFINITY
        }
        var nextY = when {
            uy > 0.0 -> (ty + 1 - y) * deltaY
            uy < 0.0 -> (y - ty) * deltaY
            else -> Double.POSITIVE_INFINITY
        }
        while (min(nextX, nextY) <= limit) {
            // On a tie the X edge is tested first, so a diagonal corner step checks the east or
            // west wall before the north or south one.
            if (nextX <= nextY) {
                val crossing = nextX
                val nx = tx + stepX
                val blocked = if (stepX > 0) {
                    // A wall between two tiles may be flagged on either side, so the current
                    // tile's facing side and the next tile's opposite side are both checked.
                    blocks(flagsAt(tx, ty), EAST_WALL, flagsAt(nx, ty), WEST_WALL)
                } else {
                    blocks(flagsAt(tx, ty), WEST_WALL, flagsAt(nx, ty), EAST_WALL)
                }
                if (blocked) return within(crossing, length, reach)
                tx = nx
                nextX += deltaX
            } else {
                val crossing = nextY
                val ny = ty + stepY
                val blocked = if (stepY > 0) {
                    blocks(flagsAt(tx, ty), NORTH_WALL, flagsAt(tx, ny), SOUTH_WALL)
                } else {
                    blocks(flagsAt(tx, ty), SOUTH_WALL, flagsAt(tx, ny), NORTH_WALL)
                }
                if (blocked) return within(crossing, length, reach)
                ty = ny
                nextY += deltaY
            }
        }
        return reach
    }

    // A wall on either tile's facing side blocks the step.
    private fun blocks(
        from: Int,
        fromSide: Int,
        to: Int,
        toSide: Int,
    ): Boolean = (from and fromSide) != 0 || (to and toSide) != 0

    // The reach that stops the lens the wall margin short of the crossed edge,
    // clamped to [0, reach].
    private fun within(
        crossingTiles: Double,
        length: Double,
        reach: Double,
    ): Double = ((crossingTiles * 512.0 - WALL_MARGIN) / length).coerceIn(0.0, reach)
}
