package com.allabex.game.runetek5.plugin.api.events

/** A plugin's setting changed. */
public class SettingChanged internal constructor(
    @JvmField public val pluginId: String,
    @JvmField public val key: String,
)
