package com.allabex.game.runetek5.plugin.api.events

import com.allabex.game.runetek5.plugin.api.Actor

/** An actor began showing overhead text. */
public class OverheadTextChanged internal constructor(
    @JvmField public val actor: Actor,
    @JvmField public val text: String,
)
