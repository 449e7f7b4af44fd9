/*
 * Holds a GL renderbuffer created by either constructor, one with a multisample count and one
 * without, and attaches it to the bound framebuffer on request. bufferSizeBytes is fixed at
 * construction and sent with the handle to the toolkit by dispose, which also runs from finalize;
 * deallocate instead deletes the name directly. Both zero handle, so whichever runs first makes
 * the other a no-op.
 */
package com.allabex.game.runetek5.buffer

import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.framebuffer.NativeRenderBuffer
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import prinevio.OpenGL

private const val GL_FRAMEBUFFER_EXT = 36160
private const val GL_RENDERBUFFER_EXT = 36161

class OpenGlRenderBuffer : CacheableNode, NativeRenderBuffer {

    @JvmField
    var handle = 0

    @JvmField
    val activeToolkit: OpenGlToolkit

    @JvmField
    val width: Int

    @JvmField
    val height: Int

    @JvmField
    val format: GLFormat

    @JvmField
    val actionformat: GLActionFormat

    /**
     * Byte size from format and area; for example, bytesPerPixel 4 and bytesPerEntry 1 at 256 by
     * 256 give 262144.
     */
    @JvmField
    val bufferSizeBytes: Int

    constructor(
        openglToolkit: OpenGlToolkit,
        glformat: GLFormat,
        glactionformat: GLActionFormat,
        width: Int,
        height: Int,
        sample: Int,
    ) {
        activeToolkit = openglToolkit
        this.width = width
        this.height = height
        format = glformat
        actionformat = glactionformat
        // The generated name lands in the shared companion BUFFERS array and is copied into handle
        // at once.
        OpenGL.glGenRenderbuffersEXT(1, BUFFERS, 0)
        handle = BUFFERS[0]
        // Binding must come first because storage is allocated for the bound renderbuffer; sample
        // sets the multisample count.
        OpenGL.glBindRenderbufferEXT(GL_RENDERBUFFER_EXT, handle)
        OpenGL.glRenderbufferStorageMultisampleEXT(
            GL_RENDERBUFFER_EXT,
            sample,
            OpenGlToolkit.getInternalTextureFormat(format, actionformat),
            this.width,
            this.height
        )
        bufferSizeBytes = format.bytesPerPixel * actionformat.bytesPerEntry * this.width * this.height
    }

    constructor(
        openglToolkit: OpenGlToolkit, glformat: GLFormat, glactionformat: GLActionFormat, width: Int, height: Int
    ) {
        activeToolkit = openglToolkit
        this.width = width
        this.height = height
        format = glformat
        actionformat = glactionformat
        OpenGL.glGenRenderbuffersEXT(1, BUFFERS, 0)
        handle = BUFFERS[0]
        // Same binding order as the multisample constructor, with single-sample storage.
        OpenGL.glBindRenderbufferEXT(GL_RENDERBUFFER_EXT, handle)
        OpenGL.glRenderbufferStorageEXT(
            GL_RENDERBUFFER_EXT,
            OpenGlToolkit.getInternalTextureFormat(format, actionformat),
            this.width,
            this.height
        )
        bufferSizeBytes = format.bytesPerPixel * actionformat.bytesPerEntry * this.width * this.height
    }

    override fun getUseHeight(): Int {
        return height
    }

    override fun getUseWidth(): Int {
        return width
    }

    override fun deallocate() {
        if (handle > 0) {
            val bufferHandle = IntArray(1)
            bufferHandle[0] = handle
            OpenGL.glDeleteRenderbuffersEXT(1, bufferHandle, 0)
            handle = 0
        }
    }

    fun dispose() {
        // A zero handle marks the buffer as already released, so repeated calls, including the one
        // from the finalizer, skip the toolkit.
        if (handle > 0) {
            activeToolkit.requestRenderBufferCleanup(handle, bufferSizeBytes)
            handle = 0
        }
    }

    @Deprecated("Deprecated in Java")
    protected fun finalize() {
        dispose()
    }

    override fun getFrameRenderBuffer(attachment: Int) {
        // Uses the framebuffer bound at call time, so the caller must bind it first.
        OpenGL.glFramebufferRenderbufferEXT(
            GL_FRAMEBUFFER_EXT,
            attachment,
            GL_RENDERBUFFER_EXT,
            handle
        )
    }

    companion object {
        @JvmField
        val BUFFERS = IntArray(1)
    }
}
