package com.allabex.game.runetek5.plugin.loader

import com.allabex.game.runetek5.plugin.api.PluginDescriptor

/**
 * A finding that refuses one plugin before a single instance of it has been created.
 *
 * [descriptor] may be null for a jar that failed before yielding one; the caller then names the entry
 * with what it already holds.
 */
public class PluginLoadException(
    message: String,
    @JvmField public val descriptor: PluginDescriptor? = null,
) : Exception(message)
