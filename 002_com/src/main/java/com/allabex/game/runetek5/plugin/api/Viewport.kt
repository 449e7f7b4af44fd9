package com.allabex.game.runetek5.plugin.api

/** The game's draw area, handed to overlays when they draw. */
class Viewport {
    /**
     * Position and size of the draw area in pixels.
     */
    @JvmField var x = 0
    @JvmField var y = 0
    @JvmField var width = 0
    @JvmField var height = 0
}
