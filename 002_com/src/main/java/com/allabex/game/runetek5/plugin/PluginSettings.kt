package com.allabex.game.runetek5.plugin

import java.io.File

import kotlin.jvm.JvmStatic

/**
 * The enabled/disabled switchboard, read from and written back to [PluginPaths.settingsFile].
 *
 * The file holds one `id=off` line per plugin turned off. A plugin not named in it is on, so an absent file means
 * all on.
 */
public object PluginSettings {

    /** Ids of the plugins turned off. Loaded on first use. */
    private val disabled: ArrayList<String> = ArrayList()

    private var loaded: Boolean = false

    /** Read the switchboard off disk into [disabled]. Called lazily from [isEnabled] and [setEnabled]. */
    @JvmStatic
    public fun load() {
        // The list is cleared and marked loaded before any early return, so a missing home or
        // unreadable file means all plugins are on, and it is not retried.
        disabled.clear()
        loaded = true
        val file = PluginPaths.settingsFile() ?: return
        val lines = PluginPaths.readLines(file) ?: return
        for (line in lines) {
            val at = line.indexOf('=')
            // Needs a non-empty id before '=' and a value of "off" in any case; comments and other
            // values are ignored. A line like "a=off" adds "a".
            if (at > 0 && !line.startsWith("#") && line.substring(at + 1).trim().equals("off", ignoreCase = true)) {
                disabled.add(line.substring(0, at).trim())
            }
        }
    }

    /**
     * Whether the plugin with [id] is switched on. Reads the file on the first call.
     */
    @JvmStatic
    public fun isEnabled(id: String): Boolean {
        if (!loaded) {
            load()
        }
        return id !in disabled
    }

    /**
     * Set whether [id] is switched on, in memory and on disk, writing the whole switchboard back to the file.
     * Returns whether the write happened.
     */
    @JvmStatic
    public fun setEnabled(id: String, enabled: Boolean): Boolean {
        if (!loaded) {
            load()
        }
        if (enabled) {
            disabled.remove(id)
        } else if (id !in disabled) {
            disabled.add(id)
        }

        // The in-memory change stays in effect even when there is no home or the write fails.
        val file = PluginPaths.settingsFile() ?: return false
        val out = StringBuilder("# Plugins turned off with ::plugin <id> off; a plugin not listed is on\n")
        for (i in disabled.indices) {
            out.append(disabled[i]).append("=off\n")
        }
        return PluginPaths.writeText(file, out.toString())
    }

    /** Drop the in-memory switchboard, forcing the next read from disk. */
    @JvmStatic
    public fun reset() {
        disabled.clear()
        loaded = false
    }
}
