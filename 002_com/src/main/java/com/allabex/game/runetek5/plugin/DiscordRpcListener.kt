package com.allabex.game.runetek5.plugin

/**
 * Something to be told what the connection to Discord is doing.
 *
 * Called on the thread [DiscordRpc] works on; the same message is not passed on twice in a row.
 */
fun interface DiscordRpcListener {
    /**
     * Called on the Discord thread, so work here delays that thread's next poll.
     */
    fun event(message: String)
}
