package com.allabex.game.runetek5.plugin.api

/** The plugin API version. */
object PluginApi {
    /**
     * Compared against a descriptor's apiVersion.
     */
    const val VERSION = 40
}
