/*
 * Software render target that owns a color array and a depth array sized width by height and hands
 * them to the toolkit with bind. reload binds the arrays and raises the bind flag, and
 * setDepthStencilSurface lowers it. While the flag is up, initialize rebinds the fresh arrays, so
 * a resize of the active target reaches the toolkit at once. Both arrays stay null until
 * initialize runs, which subclasses trigger.
 */
package com.allabex.game.runetek5.imageproducer

import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import java.awt.Canvas

abstract class AbstractImageProducerSM(
    @JvmField val toolkit: SafeModeToolkit,
    @JvmField val canvas: Canvas,
    @JvmField var width: Int,
    @JvmField var height: Int,
) : DelegatingDisplay() {

    @JvmField
    var bind = false
    @JvmField
    var colorBuffer: IntArray? = null
    @JvmField
    var depthBuffer: FloatArray? = null

    override fun reload(): Boolean {
        toolkit.bind(width, height, colorBuffer, depthBuffer)
        bind = true
        return true
    }

    /**
     * Reallocates only on a real change: resizing an 800x600 producer to 800x600 keeps the current
     * arrays.
     */
    override fun resize(width: Int, height: Int) {
        if (this.width != width || height != this.height) {
            this.width = width
            this.height = height
            initialize()
        }
    }

    override fun getWidth(): Int {
        return width
    }

    override fun getHeight(): Int {
        return height
    }

    override fun setDepthStencilSurface(): Boolean {
        bind = false
        return true
    }

    /**
     * Each call replaces both arrays with zeroed ones of height*width entries, for example 765x503
     * gives 384,795, so earlier contents are lost.
     */
    open fun initialize() {
        colorBuffer = IntArray(height * width)
        depthBuffer = FloatArray(height * width)
        // Rebind immediately only while this producer is the active target
        if (bind) {
            toolkit.bind(width, height, colorBuffer, depthBuffer)
        }
    }
}
