package com.allabex.game.runetek5.plugin.api.events

/** A varp value changed. */
public class VarpChanged internal constructor(
    @JvmField public val id: Int,
    @JvmField public val value: Int,
)
