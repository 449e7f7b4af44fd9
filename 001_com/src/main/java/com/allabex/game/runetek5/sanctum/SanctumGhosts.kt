package com.allabex.game.runetek5.sanctum

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.graphics.model.Model

/**
 * The Sanctum's ghosts: a translucent recolour of the stock NPC models for NPCs standing
 * inside the Sanctum, except the NPC types listed in [SOLID].
 */
object SanctumGhosts {
    /** Arguments passed to `Model.ghost`. */
    private const val HUE = 38
    private const val SATURATION = 1
    private const val TRANSPARENCY = 131

    private val SOLID = 15700..15703

    /**
     * True when [npc] is not one of the [SOLID] types and stands inside the Sanctum's
     * square of the map. False when no map region is loaded.
     */
    fun haunts(npc: NpcEntity): Boolean {
        val type = npc.definitions?.type
        // An NPC with no definitions is never treated as SOLID and is judged by position alone.
        if (type != null && type in SOLID) return false
        val base = Resource.mapRegion?.baseCoordinates ?: return false
        // Only the first movement entry is used, offset by the region base, to get the absolute
        // position.
        val x = base.x + npc.movementBaseX[0]
        val y = base.y + npc.movementBaseY[0]
        // The area is a half-open square 256 units on a side. The upper bound 11776 is outside it.
        return x in 11520 until 11776 && y in 11520 until 11776
    }

    /** Mutate [model] in place to the Sanctum ghost look. */
    fun apply(model: Model) {
        // This changes the passed model itself, so only give it a model not shared with non-ghost
        // NPCs.
        model.ghost(HUE, SATURATION, TRANSPARENCY)
    }
}
