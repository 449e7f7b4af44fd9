package com.allabex.game.runetek5.client.features

/** Categories for location-based Discord Rich Presence updates. */
enum class DiscordAreaType {
    /**
     * Each event's areaType selects one of these categories.
     */
    BOSSES,
    CITIES,
    DUNGEONS,
    MINIGAMES,
    REGIONS,
}
