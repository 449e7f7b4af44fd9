package com.allabex.game.runetek5.movement.motion

import com.allabex.game.runetek5.config.Resource

/**
 * Map-SWAP position continuity: when the map base changes, positions are
 * rebased onto the new base so the avatar is not measured as jumping.
 */
object SwapContinuity {

    /**
     * Kill switch: -Ddarkan.swapcontinuity=off disables it; any other value,
     * or none, leaves it on.
     */
    @JvmField
    val ON: Boolean = System.getProperty("obnoria.swapcontinuity", "on") != "off"

    /**
     * A missing map region reads as base 0, matching RunAnimTrace's fallback.
     */
    @JvmStatic
    fun baseX(): Int = Resource.mapRegion?.baseCoordinates?.x ?: 0

    @JvmStatic
    fun baseY(): Int = Resource.mapRegion?.baseCoordinates?.y ?: 0
}
