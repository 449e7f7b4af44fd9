/*
 * Software display that takes its color target from a SafeModeFrameBuffer and its depth target
 * from a SafeModeRenderBuffer. Only slot 0 exists, and when both buffers are present their sizes
 * must match. Each setter updates the shared size and, if this is the toolkit's current display,
 * calls reload at once so the toolkit binds the new arrays. With neither buffer set, the size is
 * 0.
 */
package com.allabex.game.runetek5.imageproducer

import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.framebuffer.SafeModeFrameBuffer
import com.allabex.game.runetek5.framebuffer.SafeModeRenderBuffer
import com.allabex.game.runetek5.toolkit.SafeModeToolkit

class SafeModeDirectDisplay(@JvmField val safemodeToolkit: SafeModeToolkit) : DirectDisplay() {

    @JvmField
    var frameBuffer: SafeModeFrameBuffer? = null
    @JvmField
    var safemodeRenderBuffer: SafeModeRenderBuffer? = null
    @JvmField
    var width = 0
    @JvmField
    var height = 0

    override fun getWidth(): Int {
        return width
    }

    override fun getHeight(): Int {
        return height
    }

    override fun setFramebuffer(slot: Int, handle: FrameBuffer?) {
        // Any slot other than 0 is rejected with a RuntimeException.
        if (slot != 0) {
            throw RuntimeException()
        }

        val frameBuffer = handle as SafeModeFrameBuffer?
        if ((safemodeRenderBuffer != null) && (frameBuffer != null)) {
            if ((safemodeRenderBuffer!!.width != (frameBuffer!!).width) || (safemodeRenderBuffer!!.height != (frameBuffer!!).height)) {
                throw RuntimeException()
            }
        }
        this.frameBuffer = frameBuffer
        if (this.frameBuffer != null) {
            width = frameBuffer!!.width
            height = frameBuffer!!.height
        } else if (safemodeRenderBuffer == null) {
            width = 0
            height = 0
        }

        if (this == safemodeToolkit.display) {
            reload()
        }
    }

    override fun setRenderBuffer(renderBuffer: RenderBuffer?) {
        val safemodeRenderBuffer = renderBuffer as SafeModeRenderBuffer?
        if ((this.frameBuffer != null) && (renderBuffer != null)) {
            if ((this.frameBuffer!!.width != (safemodeRenderBuffer!!).width) || (this.frameBuffer!!.height != (safemodeRenderBuffer!!).height)) {
                throw RuntimeException()
            }
        }
        this.safemodeRenderBuffer = safemodeRenderBuffer
        if (this.safemodeRenderBuffer != null) {
            width = safemodeRenderBuffer!!.width
            height = safemodeRenderBuffer!!.height
        } else if (frameBuffer == null) {
            width = 0
            height = 0
        }

        if (this == safemodeToolkit.display) {
            reload()
        }
    }

    override fun isFramebufferComplete(): Boolean {
        return true
    }

    override fun setDepthStencilSurface(): Boolean {
        return true
    }

    /**
     * A missing buffer is passed to bind as null, so the toolkit can run with only color or only
     * depth.
     */
    override fun reload(): Boolean {
        safemodeToolkit.bind(
            width,
            height,
            if (frameBuffer == null) null else frameBuffer!!.pixels,
            if (safemodeRenderBuffer == null) null else safemodeRenderBuffer!!.depthBuffer
        )
        return true
    }

    /**
     * Nothing to free: the buffers belong to their callers.
     */
    override fun cleanup() {
    }
}
