/*
 * Stores vertex data in a GL_ARRAY_BUFFER buffer object and keeps the vertex stride alongside it.
 * Binding goes through toolkit.setArrayBuffer. createWithSpan allocates the full store and uploads
 * only one byte range of the source array.
 */
package com.allabex.game.runetek5.toolkit.opengl.buffer

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import belrebex.memory.Buffer
import prinevio.OpenGL
import kotlin.jvm.JvmStatic

class GlVboArrayBuffer : AbstractArbBufferGL, ArrayBufferGL {

    private var _stride: Int

    /**
     * Uploads through the base put, which grows or overwrites the store, then records the stride.
     */
    override fun putArray(stride: Int, data: ByteArray, size: Int) {
        this.put(data, size)
        this._stride = stride
    }

    override val stride: Int
        get() = _stride

    // The data lives in the buffer object, so there is no client-side address
    override val bufferAddress: Long
        get() = 0L

    constructor(toolkit: OpenGlToolkit, stride: Int, data: ByteArray, bufferSize: Int, streamDraw: Boolean) : super(toolkit, OpenGL.GL_ARRAY_BUFFER, data, bufferSize, streamDraw) {
        // The stride is set only after the base constructor has bound and filled the buffer.
        this._stride = stride
    }

    constructor(toolkit: OpenGlToolkit, stride: Int, buffer: Buffer, bufferSize: Int) : super(toolkit, buffer, bufferSize) {
        this._stride = stride
    }

    override fun setAsActiveBuffer() {
        toolkit.setArrayBuffer(this)
    }

    companion object {

        @JvmStatic
        fun createWithSpan(toolkit: OpenGlToolkit, stride: Int, bufferSize: Int, data: ByteArray, spanStart: Int, spanEnd: Int): GlVboArrayBuffer {
            // NoData's address 0 is passed to glBufferData as a null pointer, so bufferSize bytes
            // are allocated without a copy. The constructor leaves this buffer bound, so the
            // sub-upload below goes to it.
            val vboArrayBuffer = GlVboArrayBuffer(toolkit, stride, NoData, bufferSize)
            // With spanStart 16 and spanEnd 48, the 32 bytes from data[16] land at buffer offset
            // 16. An empty or reversed span uploads nothing.
            if (spanEnd > spanStart) {
                OpenGL.glBufferSubDataARBub(OpenGL.GL_ARRAY_BUFFER, spanStart, spanEnd - spanStart, data, spanStart)
            }
            return vboArrayBuffer
        }
    }

    // Empty source used to allocate storage without uploading any data
    private object NoData : Buffer {
        override val size = 0

        override val bufferAddress = 0L

        override fun put(data: ByteArray, dataOffset: Int, bufferOffset: Int, size: Int) {
            throw UnsupportedOperationException()
        }

    }
}
