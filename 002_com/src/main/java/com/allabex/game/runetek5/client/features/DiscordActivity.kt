package com.allabex.game.runetek5.client.features

/** Describes the Discord Rich Presence update to display. */
data class DiscordActivity(
    @JvmField val state: String,
    @JvmField val details: String,
    @JvmField val largeImageText: String,
    @JvmField val smallImageKey: String?,
    @JvmField val startTimestamp: Long,
)
