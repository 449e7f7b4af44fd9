package com.allabex.game.runetek5.plugin.api

/**
 * A unit of work your plugin hands to the client, for example through
 * [PluginContext.invokeLater] or [PluginContext.startThread].
 */
fun interface Task {
    /**
     * Runs on whichever thread the client calls it from.
     */
    fun run()
}
