package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.plugin.api.Plugin

/**
 * Instantiates a plugin on the client.
 */
public fun interface PluginFactory {
    /**
     * Called once for each start, so a plugin that was stopped can be started again with a fresh
     * instance.
     */
    public fun create(): Plugin
}
