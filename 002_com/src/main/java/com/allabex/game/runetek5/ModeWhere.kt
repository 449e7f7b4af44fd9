package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.ServerEnvironment
import kotlin.jvm.JvmStatic

/** The server environment the client runs against; it is [ServerEnvironment.SERVER_ENVIRONMENT]. */
public object ModeWhere {
    /**
     * WTRC and serverEnvironment read the same field, so they always agree.
     */
    @JvmStatic
    public val WTRC: ServerEnvironment?
        get() = ServerEnvironment.SERVER_ENVIRONMENT

    @JvmStatic
    public val serverEnvironment: ServerEnvironment?
        get() = ServerEnvironment.SERVER_ENVIRONMENT
}
