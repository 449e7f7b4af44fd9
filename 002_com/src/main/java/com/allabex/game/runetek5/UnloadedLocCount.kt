package com.allabex.game.runetek5

import kotlin.jvm.JvmField

/** How many locs of the map being built still wait for their models. */
public object UnloadedLocCount {
    /**
     * Zero at startup; nothing in this object changes it.
     */
    @JvmField
    public var unloadedLocCount: Int = 0
}
