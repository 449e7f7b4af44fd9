/*
 * Creates a GL renderbuffer of fixed size and format on construction and lets it be attached to a
 * framebuffer. The GL name lives in handle. requestDeletion passes it with a byte size to the
 * toolkit, while deallocate deletes it directly. Each zeroes handle, so later release calls do
 * nothing. close delegates to requestDeletion.
 */
package com.allabex.game.runetek5.buffer

import com.allabex.game.runetek5.graphics.texture.TextureFramebufferGenerator
import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import prinevio.OpenGL

private const val GL_FRAMEBUFFER_EXT = 36160
private const val GL_RENDERBUFFER_EXT = 36161

class OpenGlNativeRenderBuffer(
    toolkit: OpenGLNativeToolkit,
    format: GLFormat,
    actionFormat: GLActionFormat,
    width: Int,
    height: Int
) : TextureFramebufferGenerator, AutoCloseable {

    @JvmField
    var handle: Int = 0

    @JvmField
    val glFormat: GLFormat

    @JvmField
    val glActionFormat: GLActionFormat

    @JvmField
    val useHeight: Int

    @JvmField
    val useWidth: Int

    @JvmField
    val nativeToolkit: OpenGLNativeToolkit

    init {
        glFormat = format
        glActionFormat = actionFormat
        useWidth = width
        useHeight = height
        nativeToolkit = toolkit
        val bufferHandle = IntArray(1)
        OpenGL.glGenRenderbuffersEXT(1, bufferHandle, 0)
        handle = bufferHandle[0]
        // Storage is allocated for whichever renderbuffer is bound, so binding must come first,
        // and the new buffer stays bound afterwards.
        OpenGL.glBindRenderbufferEXT(GL_RENDERBUFFER_EXT, handle)
        OpenGL.glRenderbufferStorageEXT(
            GL_RENDERBUFFER_EXT,
            OpenGLNativeToolkit.texture2dInternalFormat(glFormat, glActionFormat),
            width,
            height
        )
    }

    override fun close() {
        requestDeletion()
    }

    override fun getUseWidth(): Int = useWidth

    override fun getUseHeight(): Int = useHeight

    fun requestDeletion() {
        if (handle > 0) {
            nativeToolkit.requestRenderBufferDeletion(
                handle,
                glActionFormat.bytesPerEntry * glFormat.bytesPerPixel * useWidth * useHeight
            )
            handle = 0
        }
    }

    override fun deallocate() {
        if (handle > 0) {
            val bufferHandle = IntArray(1)
            bufferHandle[0] = handle
            OpenGL.glDeleteRenderbuffersEXT(1, bufferHandle, 0)
            handle = 0
        }
    }

    override fun generateTextureFramebuffer(attachmentPoint: Int) {
        // Attaches to whichever framebuffer is currently bound, so the caller binds it first.
        OpenGL.glFramebufferRenderbufferEXT(
            GL_FRAMEBUFFER_EXT,
            attachmentPoint,
            GL_RENDERBUFFER_EXT,
            handle
        )
    }
}
