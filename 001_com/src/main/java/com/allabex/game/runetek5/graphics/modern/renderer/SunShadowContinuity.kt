package com.allabex.game.runetek5.graphics.modern.renderer

import kotlin.math.sqrt

/**
 * Per-frame decision for the sun shadow map: whether to re-present the previous frame's map
 * instead of capturing a new one, based on how far the player and camera moved since the last
 * casting frame.
 *
 * Pure logic with two mutation points ([onOriginShift], [shouldHold]); callers read the decision
 * via the public vals and [lastReason]. Distances are in render units (512 per tile). A jump is a
 * move of more than 2048 units by both player and camera; a jump is held unless it points forward
 * (cosine of at least 0.5 against the given direction) and stays within 8192 units.
 */
class SunShadowContinuity(
    mode: String? = System.getProperty("tex.hold"),
    legacyCarry: String? = System.getProperty("render.shadowcarry"),
) {
    /**
     * Either property set to "off" disables everything; the check is case-insensitive and ignores
     * surrounding spaces, and an unset property counts as on.
     */
    val carry = mode?.trim()?.lowercase() != "off" && legacyCarry?.trim()?.lowercase() != "off"
    /**
     * "carry" keeps carrying enabled but turns off jump holding, so shouldHold then always returns
     * false.
     */
    val holdJumps = carry && mode?.trim()?.lowercase() != "carry"
    /**
     * NaN marks "no previous casting frame"; havePrev stays false until a casting frame has stored
     * real positions.
     */
    private var lastPlayerX = Float.NaN
    private var lastPlayerZ = Float.NaN
    private var lastCameraX = Float.NaN
    private var lastCameraZ = Float.NaN
    private var arrivalPending = false
    private var heldLastFrame = false
    var lastJumpTiles = 0f
        private set
    var lastForward = 0f
        private set
    var lastReason = ""
        private set

    /**
     * The origin shift just applied (render units), so the trackers stay in the current origin's
     * frame instead of reading the shift as movement. [arrival] flags an origin re-seed: the next
     * frame holds if the map isn't readable.
     */
    fun onOriginShift(dxUnits: Float, dzUnits: Float, arrival: Boolean) {
        // Subtracting the shift keeps the old position in the new origin's frame. Example: player
        // at x=1000 and a shift of 512 leaves the stored x at 488, so a player who did not move
        // measures zero movement.
        lastPlayerX -= dxUnits
        lastPlayerZ -= dzUnits
        lastCameraX -= dxUnits
        lastCameraZ -= dzUnits
        // Only ever set here, never cleared, so the flag survives until the next shouldHold call
        // consumes it.
        if (arrival) arrivalPending = true
    }

    /**
     * True when this frame should re-present the previous map. [casting] false means no caster is
     * live - trackers reset. The tracked positions are only updated on casting frames, so a dark
     * stretch doesn't turn the next shadow frame into a huge "jump". [mapReadable] tells whether
     * the previous map can be read: an arrival holds only when it can't, a jump only when it can.
     */
    fun shouldHold(
        playerX: Float, playerZ: Float,
        cameraX: Float, cameraZ: Float,
        forwardX: Float, forwardZ: Float,
        casting: Boolean,
        mapReadable: Boolean,
    ): Boolean {
        // Reset every call so the diagnostics describe this frame only, even when no branch below
        // sets them.
        lastReason = ""
        lastJumpTiles = 0f
        lastForward = 0f
        // Checks only the X coordinates; a NaN Z slips through and makes the distances NaN, which
        // fails every "> JUMP_UNITS" test.
        val havePrev = !lastPlayerX.isNaN() && !playerX.isNaN()
                && !lastCameraX.isNaN() && !cameraX.isNaN()
        val jumpUnits = if (!havePrev) 0f
        else {
            val dx = playerX - lastPlayerX
            val dz = playerZ - lastPlayerZ
            sqrt(dx * dx + dz * dz)
        }
        val camUnits = if (!havePrev) 0f
        else {
            val cdx = cameraX - lastCameraX
            val cdz = cameraZ - lastCameraZ
            sqrt(cdx * cdx + cdz * cdz)
        }
        if (holdJumps && casting && havePrev) {
            // Example: a move of 3072 units reports 6 tiles.
            lastJumpTiles = jumpUnits / TILE_UNITS
            if (jumpUnits > JUMP_UNITS && camUnits > JUMP_UNITS) {
                // Cosine between the player's move and the forward direction.
                val dx = playerX - lastPlayerX
                val dz = playerZ - lastPlayerZ
                // Dividing the dot product by the move length gives the cosine only when the
                // forward vector has unit length; jumpUnits is over 2048 here, so the division is
                // never by zero.
                lastForward = (dx * forwardX + dz * forwardZ) / jumpUnits
            }
        }
        val shouldHold = when {
            !holdJumps || !casting || !havePrev -> false
            // Chain the hold only one held frame deep.
            heldLastFrame -> {
                if (jumpUnits > JUMP_UNITS) lastReason = "presented (the previous frame was held)"
                false
            }
            arrivalPending && !mapReadable -> {
                lastReason = "arrival"
                true
            }
            mapReadable && jumpUnits > JUMP_UNITS && camUnits > JUMP_UNITS
                    && (lastForward < FORWARD_COS || jumpUnits > FORWARD_MAX_UNITS) -> {
                lastReason = "jump"
                true
            }
            // Name the frames the forward gate kept capturing.
            mapReadable && jumpUnits > JUMP_UNITS && camUnits > JUMP_UNITS -> {
                lastReason = "presented (forward)"
                false
            }
            else -> false
        }
        // Consumed on every call, so an arrival holds at most the first frame after it, and only
        // if that frame casts and has a previous position.
        arrivalPending = false
        heldLastFrame = shouldHold
        // Positions are stored on casting frames, held or not, so the next frame measures against
        // this frame.
        if (casting) {
            lastPlayerX = playerX
            lastPlayerZ = playerZ
            lastCameraX = cameraX
            lastCameraZ = cameraZ
        } else {
            // Non-casting frames drop the tracked history.
            forget()
        }
        return shouldHold
    }

    /**
     * Clear the tracked positions, the pending arrival and the held-frame flag.
     */
    fun forget() {
        lastPlayerX = Float.NaN
        lastPlayerZ = Float.NaN
        lastCameraX = Float.NaN
        lastCameraZ = Float.NaN
        arrivalPending = false
        heldLastFrame = false
    }

    companion object {
        // One tile in render units.
        const val TILE_UNITS = 512f

        // Minimum player and camera move that counts as a jump.
        const val JUMP_UNITS = 2048f

        // Forward jumps longer than this are held anyway.
        const val FORWARD_MAX_UNITS = 8192f

        // ~60 degrees: jumps pointing less forward than this are held.
        const val FORWARD_COS = 0.5f
    }
}
