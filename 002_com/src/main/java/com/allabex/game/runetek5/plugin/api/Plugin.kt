package com.allabex.game.runetek5.plugin.api

/**
 * The lifecycle interface every plugin implements. The client calls [start]
 * with the plugin's [PluginContext] and [stop] when the plugin is stopped.
 */
interface Plugin {
    /** Called to start the plugin. */
    fun start(context: PluginContext)

    /** Called when the plugin is stopped. */
    fun stop() {}
}
