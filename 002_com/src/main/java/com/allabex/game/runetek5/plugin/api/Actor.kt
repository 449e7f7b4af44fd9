package com.allabex.game.runetek5.plugin.api

/**
 * Read-only view of an actor in the scene.
 */
interface Actor {
    fun x(): Int

    fun z(): Int

    fun level(): Int
    fun sizeInTiles(): Int

    // world-projection anchor
    fun overheadHeight(): Int

    fun overheadTop(): Int

    // ui state
    fun healthRatio(): Int

    fun isDrawnThisFrame(): Boolean

    fun animationId(): Int
    fun spotAnimationId(): Int
    fun interacting(): Actor?
    fun orientation(): Int
    fun isRunning(): Boolean

    fun overheadText(): String?
    fun setOverheadText(text: String?) {}

    fun hitsplatSlots(): Int

    /**
     * Slot is expected in the range from 0 to below hitsplatSlots().
     */
    fun hitsplatType(slot: Int): Int

    fun hitsplatDamage(slot: Int): Int

    fun hitsplatEndCycle(slot: Int): Int

    // current tile position
    fun tileX(): Int

    /**
     * Pairs with tileX(); both may lag serverTileX()/serverTileY() while the actor is still
     * moving.
     */
    fun tileY(): Int

    // tile position as last sent by the server
    fun serverTileX(): Int

    fun serverTileY(): Int

    fun isDying(): Boolean

    fun healthScale(): Int
}
