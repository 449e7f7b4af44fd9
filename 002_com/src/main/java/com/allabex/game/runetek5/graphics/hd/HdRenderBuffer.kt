/*
 * Creates and sizes a GL renderbuffer at construction, either single-sample or multisample, and
 * leaves it bound to GL_RENDERBUFFER_EXT. It records the framebuffer target and attachment it was
 * last attached to, so detach clears exactly that slot. Its byte size is passed to the toolkit
 * when the handle is released.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.toolkit.companion.Binding

public class HdRenderBuffer : CacheableNode, Binding {
    private var target: Int = -1
    private var attachment = -1
    private var handle: Int
    private val format: Int
    private val bufferSizeBytes: Int

    @JvmField
    val
    width: Int
    private val glToolkit: HdToolkit?

    @JvmField
    val height: Int

    constructor(glToolkit: HdToolkit?, format: Int, width: Int, height: Int) {
        this.width = width
        this.glToolkit = glToolkit
        this.height = height
        this.format = format
        // The shared one-slot handleBuffer receives the generated name, which is read back on the
        // next line.
        HdGl.glGenRenderbuffersEXT(1, handleBuffer, 0)
        this.handle = handleBuffer[0]
        HdGl.glBindRenderbufferEXT(HdGl.GL_RENDERBUFFER_EXT, handle)
        HdGl.glRenderbufferStorageEXT(HdGl.GL_RENDERBUFFER_EXT, this.format, this.width, this.height)
        // The size is height times width times the toolkit's bytes per pixel, so 256 by 128 at 4
        // bytes gives 131072.
        bufferSizeBytes = this.height * this.width * glToolkit!!.getBytesPerPixel(this.format)
    }

    constructor(glToolkit: HdToolkit?, format: Int, width: Int, height: Int, samples: Int) {
        this.width = width
        this.format = format
        this.height = height
        this.glToolkit = glToolkit
        HdGl.glGenRenderbuffersEXT(1, handleBuffer, 0)
        this.handle = handleBuffer[0]
        HdGl.glBindRenderbufferEXT(HdGl.GL_RENDERBUFFER_EXT, handle)
        HdGl.glRenderbufferStorageMultisampleEXT(HdGl.GL_RENDERBUFFER_EXT, samples, this.format, this.width,
                this.height)
        bufferSizeBytes = this.height * this.width * glToolkit!!.getBytesPerPixel(this.format)
    }

    protected fun finalize() {
        dispose()
    }

    /**
     * The handle is zeroed after the cleanup request, so a second call, including the one from
     * finalize, does nothing.
     */
    fun dispose() {
        if (handle > 0) {
            glToolkit!!.requestRenderBufferCleanup(handle, bufferSizeBytes)
            handle = 0
        }
    }

    fun attach(attachment: Int, target: Int) {
        HdGl.glFramebufferRenderbufferEXT(target, attachment, HdGl.GL_RENDERBUFFER_EXT, handle)
        this.target = target
        this.attachment = attachment
    }

    /**
     * This attaches renderbuffer 0 at the recorded point, so attach must have run first. Both
     * fields then return to -1.
     */
    override fun detach() {
        HdGl.glFramebufferRenderbufferEXT(target, attachment, HdGl.GL_RENDERBUFFER_EXT, 0)
        target = -1
        attachment = -1
    }

    companion object {
        @JvmField
        val handleBuffer: IntArray = IntArray(1)
    }
}
