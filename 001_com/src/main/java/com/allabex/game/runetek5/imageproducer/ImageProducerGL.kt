/*
 * Display backed by a native OpenGL surface created for an AWT canvas. The secondary constructor
 * prepares the surface from the toolkit's active OpenGL instance, and init records the canvas
 * size. reload makes the surface current and resets the toolkit's display state, draw swaps its
 * buffers, and resize re-reads the canvas size. After cleanup releases the surface, the isDisposed
 * flag makes each later draw, reload, resize or cleanup throw IllegalStateException.
 */
package com.allabex.game.runetek5.imageproducer

import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import prinevio.OpenGL
import java.awt.Canvas

class ImageProducerGL(
    toolkit: OpenGlToolkit,
    canvasParam: Canvas,
    handle: Long,
) : DelegatingDisplay() {

    @JvmField
    var isDisposed = false
    @JvmField
    val openGlToolkit: OpenGlToolkit = toolkit
    @JvmField
    val canvas: Canvas = canvasParam
    /**
     * Taken once at construction and throws if the toolkit has no active instance at that moment.
     */
    @JvmField
    val openGL: OpenGL = toolkit.activeOpenglInstance!!
    @JvmField
    val surfaceHandle: Long = handle
    @JvmField
    var displayHeight = 0
    @JvmField
    var displayWidth = 0

    /** The canvas's size in game pixels, which the client's scale (`--scale`) enlarges on screen. */
    override fun getWidth(): Int {
        return ClientFeatures.unscale(displayWidth)
    }

    override fun getHeight(): Int {
        return ClientFeatures.unscale(displayHeight)
    }

    /**
     * Stores the canvas size in screen pixels; getWidth and getHeight convert it back to game
     * pixels.
     */
    fun updateDimensions() {
        val canvasDimension = canvas.size
        displayHeight = canvasDimension.height
        displayWidth = canvasDimension.width
    }

    override fun draw(): Int {
        if (isDisposed) {
            throw IllegalStateException()
        }
        openGL.swapBuffers(surfaceHandle)
        return 0
    }

    /**
     * Does nothing: presenting at an offset has no meaning for a swapped surface.
     */
    override fun draw(x: Int, y: Int): Int {
        return 0
    }

    override fun reload(): Boolean {
        if (isDisposed) {
            throw IllegalStateException()
        }
        openGL.setSurface(surfaceHandle)
        openGlToolkit.resetDisplay()
        return true
    }

    override fun setDepthStencilSurface(): Boolean {
        return true
    }

    override fun cleanup() {
        if (isDisposed) {
            throw IllegalStateException()
        }
        openGL.releaseSurface(canvas, surfaceHandle)
        isDisposed = true
    }

    /**
     * The arguments are ignored; the new size is always read from the canvas after the surface is
     * told it changed.
     */
    override fun resize(width: Int, height: Int) {
        if (isDisposed) {
            throw IllegalStateException()
        }
        openGL.surfaceResized(surfaceHandle)
        updateDimensions()
        // Only the toolkit's current display needs its projection rebuilt for the new size.
        if (this == openGlToolkit.display) {
            openGlToolkit.resetOrthoAndDisplay()
        }
    }

    /**
     * Creates the native surface for the canvas and passes its handle to the primary constructor.
     */
    constructor(toolkit: OpenGlToolkit, canvasParam: Canvas) : this(toolkit, canvasParam, toolkit.activeOpenglInstance!!.prepareSurface(canvasParam))

    /**
     * Runs after the fields above are set, so the canvas field is available to updateDimensions.
     */
    init {
        updateDimensions()
    }
}
