package com.allabex.game.runetek5.graphics.modern.debug

/**
 * Pure geometry for holding range and strafing around a mob. Every direction is unit
 * `[east, north]`; coordinates are world units, where one tile is [TILE]. This object does
 * no IO, reads no static state and mutates nothing.
 */
object CombatSteering {

    /** One tile, in world units. */
    const val TILE = 512.0

    /** The smallest radius [strafeRadius] holds when no tile count is given. */
    const val MIN_STRAFE_RADIUS = TILE * 1.5

    /** The largest radius [strafeRadius] holds when no tile count is given. */
    const val MAX_STRAFE_RADIUS = TILE * 5.0

    /**
     * A heading in world units. [east] is `x`, [north] is `z`, both unit length.
     */
    class Heading(val east: Double, val north: Double)

    /**
     * Straight away from the mob, in world horizontal coordinates. `null` when the player
     * is standing on it, which has no "away".
     */
    fun away(playerX: Double, playerZ: Double, npcX: Double, npcZ: Double): Heading? {
        val deltaX = playerX - npcX
        val deltaZ = playerZ - npcZ
        val distance = Math.hypot(deltaX, deltaZ)
        /**
         * Under one world unit the direction is too unstable to normalise, so it counts as
         * standing on the mob.
         */
        if (distance < 1.0) {
            return null
        }
        return Heading(deltaX / distance, deltaZ / distance)
    }

    /**
     * The heading for orbiting the mob at [radius] world units, clockwise or, with [left],
     * counter-clockwise. The tangent is bent outward when the player is inside [radius] and
     * inward when outside, by at most as much as the tangent itself once the error reaches
     * one tile. `null` when the player is standing on the mob.
     */
    fun strafe(
        playerX: Double,
        playerZ: Double,
        npcX: Double,
        npcZ: Double,
        radius: Double,
        left: Boolean
    ): Heading? {
        val outward = away(playerX, playerZ, npcX, npcZ) ?: return null

        val side = if (left) -1.0 else 1.0
        // Positive when inside the radius, pushing outward; one tile or more of error gives full
        // weight, so a player 256 units inside gets pull 0.5.
        val pull = ((radius - Math.hypot(playerX - npcX, playerZ - npcZ)) / TILE).coerceIn(-1.0, 1.0)
        // Rotating outward by 90° gives the tangent; side flips the orbit direction.
        val east = -outward.north * side + outward.east * pull
        val north = outward.east * side + outward.north * pull
        // Never zero: the tangent and outward parts are perpendicular and the tangent has length
        // one.
        val length = Math.hypot(east, north)
        return Heading(east / length, north / length)
    }

    /**
     * The orbit radius in world units: [tiles] tiles when positive, otherwise [distance]
     * held to [MIN_STRAFE_RADIUS] and [MAX_STRAFE_RADIUS].
     */
    fun strafeRadius(tiles: Double, distance: Double): Double {
        return if (tiles > 0.0) {
            tiles * TILE
        } else {
            distance.coerceIn(MIN_STRAFE_RADIUS, MAX_STRAFE_RADIUS)
        }
    }

    /**
     * Whether to keep backing off from the mob, with hysteresis: while already [backing],
     * until [gap] reaches [far]; otherwise once [gap] drops below [near].
     */
    fun backOff(gap: Double, backing: Boolean, near: Double, far: Double): Boolean {
        return if (backing) {
            // Separate near and far thresholds stop the player toggling between backing off and
            // closing in at a single distance.
            gap < far
        } else {
            gap < near
        }
    }
}
