package com.allabex.game.runetek5.imageproducer

import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit

import prinevio.OpenGL

import java.awt.Canvas

/**
 * The display of a canvas under the native OpenGL toolkit: the GL surface made for the canvas.
 * Making it current selects the surface; drawing swaps its buffers.
 */
class NativeImageProducerGL(
    @JvmField val toolkit: OpenGLNativeToolkit,
    @JvmField val canvas: Canvas,
    @JvmField val surfaceHandle: Long,
) : DelegatingDisplay() {
    /**
     * Set by cleanup; draw, reload, resize and a second cleanup then throw IllegalStateException.
     */
    @JvmField
    var isDisposed = false

    override fun getWidth(): Int = canvas.width

    override fun getHeight(): Int = canvas.height

    override fun draw(): Int {
        if (isDisposed) {
            throw IllegalStateException()
        }
        toolkit.opengl.swapBuffers(surfaceHandle)
        // Always 0.
        return 0
    }

    /**
     * The position is ignored; the whole surface is swapped.
     */
    override fun draw(x: Int, y: Int): Int = draw()

    override fun reload(): Boolean {
        if (isDisposed) {
            throw IllegalStateException()
        }
        val current = toolkit.opengl.setSurface(surfaceHandle)
        // Back from an off-screen display, drawing goes to the window again.
        if (toolkit.GLEXTFramebufferObject) {
            // 36160 = GL_FRAMEBUFFER_EXT; framebuffer 0 is the window's own.
            OpenGL.glBindFramebufferEXT(36160, 0)
        }
        toolkit.displayChanged()
        // Reports whether setSurface succeeded; displayChanged runs either way.
        return current
    }

    override fun setDepthStencilSurface(): Boolean = true

    override fun cleanup() {
        if (isDisposed) {
            throw IllegalStateException()
        }
        toolkit.opengl.releaseSurface(canvas, surfaceHandle)
        isDisposed = true
    }

    /** The size is read from the canvas; the native surface is told it changed. */
    override fun resize(width: Int, height: Int) {
        if (isDisposed) {
            throw IllegalStateException()
        }
        toolkit.opengl.surfaceResized(surfaceHandle)
        // Any other display picks up the new size when reload makes it current.
        if (toolkit.display === this) {
            toolkit.displayChanged()
        }
    }
}
