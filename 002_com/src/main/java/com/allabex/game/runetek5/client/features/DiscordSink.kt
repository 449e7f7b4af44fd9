package com.allabex.game.runetek5.client.features

/**
 * The seam between the presence engine ([DiscordState]) and the transport that pushes it to Discord
 * ([DiscordRpc]).
 */
public fun interface DiscordSink {
    /** Push [activity] as the current presence; it may be null. */
    public fun update(activity: DiscordActivity?)
}
