package com.allabex.game.runetek5.client.features

/**
 * Default client properties, set by the launcher when they are not set already.
 */
object LauncherDefaults {
    fun apply(screenHeight: Int) {
        setDefault("client.fps", "144")
        setDefault("client.renderDistance", "2")
        setDefault("client.zoom", "true")
        setDefault("client.console", "true")
        setDefault("client.shiftDrop", "true")
        // A screen height of 1080 gives "1.5", 2160 or more gives "2.0", anything lower "1.0".
        setDefault("client.scale", scaleFor(screenHeight))
    }

    /** Interface scale for the given screen height. */
    fun scaleFor(screenHeight: Int): String = when {
        screenHeight >= 2160 -> "2.0"
        screenHeight >= 1080 -> "1.5"
        else -> "1.0"
    }

    /**
     * Sets the property only if it is unset, and marks it with a
     * "<name>.default" property so a written default can be told apart
     * from a value set by the user.
     */
    private fun setDefault(name: String, value: String) {
        // An existing value, even one set by the user, is never replaced.
        if (lang.getProperty(name) == null) {
            lang.setProperty(name, value)
            lang.setProperty("$name.default", "true")
        }
    }
}
