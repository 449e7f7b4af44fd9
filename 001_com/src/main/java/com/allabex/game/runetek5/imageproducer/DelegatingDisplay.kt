/*
 * Extends the display contract with resizing and with draw calls that present a frame, either in
 * place or at an offset.
 */
package com.allabex.game.runetek5.imageproducer

abstract class DelegatingDisplay : AbstractDisplay() {
    abstract fun resize(width: Int, height: Int)

    abstract fun draw(): Int

    abstract fun draw(x: Int, y: Int): Int
}
