package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginDescriptor

import kotlin.jvm.JvmField

/**
 * One plugin's registration and live state.
 */
public class PluginRegistration(
    @JvmField public val descriptor: PluginDescriptor,
    @JvmField public var plugin: Plugin?,
    /** Whether the plugin is built into the client rather than loaded from an external jar. */
    @JvmField public val builtIn: Boolean,
    /** Where the plugin was loaded from. */
    @JvmField public val source: String,
) {
    public companion object {
        public const val LOADED: Int = 0
        public const val STARTED: Int = 1
        public const val STOPPED: Int = 2
        public const val FAILED: Int = 3
    }
    /**
     * One of LOADED, STARTED, STOPPED or FAILED; any other value shows as "?" in stateName.
     */
    @JvmField
    public var state: Int = LOADED
    /** Creates the plugin instance; null when it is created some other way. */
    @JvmField
    public var factory: PluginFactory? = null
    /** Why the last start failed, for the ::plugin command to show; null otherwise. */
    @JvmField
    public var error: String? = null
    /** The plugin's private context; null until built. */
    @JvmField
    public var context: PluginContextImpl? = null
    /** The class loader an external plugin was loaded with; null for a built-in. */
    @JvmField
    public var loader: Any? = null
    /** The plugin's icon; null when there is none or it would not decode. */
    @JvmField
    public var icon: PluginIcon? = null

    /** Whether this plugin can be started again: it has an instance or a factory. */
    public fun loadable(): Boolean = plugin != null || factory != null

    /**
     * These strings are shown to the user, and STARTED and STOPPED read as "on" and "off".
     */
    public fun stateName(): String =
        when (state) {
            LOADED -> "loaded"
            STARTED -> "on"
            STOPPED -> "off"
            FAILED -> "failed"
            else -> "?"
        }
}
