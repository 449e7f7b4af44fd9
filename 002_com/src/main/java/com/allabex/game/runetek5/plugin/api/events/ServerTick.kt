package com.allabex.game.runetek5.plugin.api.events

/** One server tick passed. */
public class ServerTick internal constructor() {

    /** The server's tick number. */
    @JvmField
    public var tick: Int = 0
}
