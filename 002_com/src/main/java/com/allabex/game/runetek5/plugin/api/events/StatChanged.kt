package com.allabex.game.runetek5.plugin.api.events

/** A skill's experience changed. */
public class StatChanged internal constructor(
    @JvmField public val skill: Int,
    @JvmField public val oldXp: Int,
    @JvmField public val newXp: Int,
    @JvmField public val level: Int,
)
