package com.allabex.game.runetek5.client.features

/** A game event with the Discord text, image and behaviour it drives. */
class DiscordGameEvent(
    @JvmField val name: String,
    @JvmField val state: String?,
    @JvmField val details: String?,
    @JvmField val imageKey: String?,
    @JvmField val priority: Int,
    @JvmField val shouldClear: Boolean,
    @JvmField val shouldTimeout: Boolean,
    @JvmField val shouldRestart: Boolean,
    @JvmField val shouldBeCleared: Boolean,
    @JvmField val areaType: DiscordAreaType?,
    @JvmField val regionIds: IntArray?,
) {
    /**
     * Returns only the name, so logs and lists show the event by name.
     */
    override fun toString(): String = name
}
