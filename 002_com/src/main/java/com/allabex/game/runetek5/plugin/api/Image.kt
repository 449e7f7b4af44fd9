package com.allabex.game.runetek5.plugin.api

/** a drawable image handle. */
interface Image {
    /**
     * Sizes are in pixels.
     */
    fun width(): Int

    fun height(): Int
}
