package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.Client
import kotlin.jvm.JvmStatic

/** The scene layer of each loc shape. */
public object LocLayer {
    /** By loc shape: 0 wall, 1 wall decoration, 2 loc, 3 ground decoration; it is [Client.OBJECT_TYPE_SLOTS]. */
    @JvmStatic
    public val OBJECT_TYPE_SLOTS: IntArray
        get() = Client.OBJECT_TYPE_SLOTS
}
