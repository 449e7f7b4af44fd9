package com.allabex.game.runetek5.plugin.api.events

/** A projectile was spawned. */
public class ProjectileSpawned internal constructor(
    @JvmField public val id: Int,
    @JvmField public val level: Int,
    @JvmField public val startX: Int,
    @JvmField public val startY: Int,
    @JvmField public val endX: Int,
    @JvmField public val endY: Int,
    @JvmField public val startCycle: Int,
    @JvmField public val endCycle: Int,
    @JvmField public val sourceIndex: Int,
    @JvmField public val targetIndex: Int,
)
