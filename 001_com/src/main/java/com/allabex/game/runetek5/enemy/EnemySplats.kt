package com.allabex.game.runetek5.enemy

/**
 * The local player's hitsplats that the client drew ahead of the server's player update. No part of
 * the client draws the local player's splats early (the early reveal, StrikeReveal, paints only npc
 * splats), so no server splat was drawn before and each one is applied.
 */
object EnemySplats {
    /** Whether this server splat was already drawn early; none is. */
    @JvmStatic
    fun drawnEarly(hitsplatId: Int, hitText: Int, soakHitsplatId: Int, soakText: Int): Boolean = false
}
