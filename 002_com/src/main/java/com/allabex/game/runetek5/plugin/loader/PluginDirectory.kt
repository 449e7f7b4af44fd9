package com.allabex.game.runetek5.plugin.loader

import com.allabex.game.runetek5.plugin.PluginPaths
import java.io.File
import kotlin.jvm.JvmStatic

/** Where plugins come from on disk. */
public object PluginDirectory {

    /**
     * The folder to load plugins from, made if it does not exist.
     *
     * The system property `client.plugins` overrides the location. An empty or `none` value disables
     * plugins entirely.
     *
     * Null disables loading: the property said none or was empty, there is no configured folder, or it
     * could not be made.
     */
    @JvmStatic
    public fun resolve(): File? {
        // An override is taken as given: unlike the configured folder, it is neither checked nor
        // created here.
        val override = System.getProperty("client.plugins")
        if (override != null) {
            // The check is on the raw property, before `~` expansion, so only an exact empty or
            // `none` value disables.
            if (override.isEmpty() || override.equals("none", ignoreCase = true)) return null

            return File(expandHome(override))
        }

        val configured = PluginPaths.pluginsDirectory() ?: return null
        val directory = File(configured)
        // An existing folder is returned as is, even if it is not a directory; `load` reports that
        // case.
        if (!directory.exists() && !directory.mkdirs()) {
            System.err.println("Plugins: cannot make ${directory.path}")

            return null
        }
        return directory
    }

    /** Expands a leading `~` the way a shell would. */
    @JvmStatic
    public fun expandHome(path: String): String =
        if (path == "~" || path.startsWith("~/")) System.getProperty("user.home") + path.substring(1) else path
}
