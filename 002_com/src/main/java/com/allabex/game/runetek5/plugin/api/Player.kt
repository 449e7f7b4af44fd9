package com.allabex.game.runetek5.plugin.api

/** A player character in the game world. */
interface Player : Actor {
    /**
     * Both name and display name may be null.
     */
    fun name(): String?

    fun displayName(): String?

    fun combatLevel(): Int

    fun index(): Int

    fun isLocalPlayer(): Boolean

    fun prayerIcon(): Int

    fun skullIcon(): Int

    fun isAttackable(): Boolean

    fun teamId(): Int
}
