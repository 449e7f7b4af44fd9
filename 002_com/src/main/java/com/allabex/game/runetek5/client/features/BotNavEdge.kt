package com.allabex.game.runetek5.client.features

/**
 * One edge of a nav file, with its current state and edit flags.
 */
class BotNavEdge(
    @JvmField val file: BotNavFile,
    state: BotNavEdgeState,
) {
    @JvmField
    var state: BotNavEdgeState = state
    @JvmField
    var source: BotNavToml.EdgeSource? = null

    /**
     * The flags start false for an edge as read.
     */
    @JvmField
    var changed = false
    @JvmField
    var removed = false
}
