/*
 * Contract shared by every display: activate with reload, deactivate with setDepthStencilSurface,
 * report its size and free it with cleanup.
 */
package com.allabex.game.runetek5.imageproducer

abstract class AbstractDisplay {
    abstract fun reload(): Boolean

    abstract fun setDepthStencilSurface(): Boolean

    abstract fun getWidth(): Int

    abstract fun getHeight(): Int

    abstract fun cleanup()
}
