/*
 * Stores index data in a GL_ELEMENT_ARRAY_BUFFER object that is bound through
 * toolkit.setElementsBuffer. Because the indices live in the buffer object, bufferAddress is 0.
 */
package com.allabex.game.runetek5.toolkit.opengl.buffer

import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import prinevio.OpenGL

class GlVboElementsArrayBuffer(toolkit: OpenGlToolkit, data: ByteArray, bufferSize: Int, streamDraw: Boolean) : AbstractArbBufferGL(toolkit, OpenGL.GL_ELEMENT_ARRAY_BUFFER, data, bufferSize, streamDraw), ElementsBufferGL {

    override val bufferAddress: Long
        get() = 0L

    override fun setAsActiveBuffer() {
        toolkit.setElementsBuffer(this)
    }

    /**
     * Reuses the base put, so the store grows when size exceeds bufferSize and is otherwise
     * overwritten from offset zero.
     */
    override fun putElements(data: ByteArray, size: Int) {
        this.put(data, size)
    }
}
