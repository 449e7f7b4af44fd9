package com.allabex.game.runetek5.client.input.camera

/**
 * Pointer access used by the look trackers; coordinates are absolute.
 */
interface PointerIO {
    /** Non-blocking pointer move. */
    fun moveAsync(x: Int, y: Int)

    /** Blocking pointer move. */
    fun moveNow(x: Int, y: Int)

    /** Writes the absolute X/Y into [out]; false if the position could not be read. */
    fun read(out: IntArray): Boolean
}
