package com.allabex.game.runetek5.plugin.api

/**
 * A width and height in pixels. Overlays and panel children reuse one instance and fill it in
 * with [set] each frame.
 */
class Size(@JvmField var width: Int = 0, @JvmField var height: Int = 0) {
    /** Stores both dimensions and returns this instance. */
    fun set(width: Int, height: Int): Size {
        // Returning this lets a caller fill the shared instance and pass it on in one expression.
        this.width = width
        this.height = height
        return this
    }
}
