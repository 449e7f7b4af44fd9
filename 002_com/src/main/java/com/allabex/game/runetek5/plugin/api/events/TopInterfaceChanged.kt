package com.allabex.game.runetek5.plugin.api.events

/** The top game interface changed. */
public class TopInterfaceChanged internal constructor(
    @JvmField public val previous: Int,
    @JvmField public val interfaceId: Int,
)
