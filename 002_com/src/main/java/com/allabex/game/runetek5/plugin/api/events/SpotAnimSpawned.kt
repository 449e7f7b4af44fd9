package com.allabex.game.runetek5.plugin.api.events

/** A spot animation played somewhere. */
public class SpotAnimSpawned internal constructor(
    @JvmField public val id: Int,
    @JvmField public val sceneX: Int,
    @JvmField public val sceneY: Int,
    @JvmField public val level: Int,
)
