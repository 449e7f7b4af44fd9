package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.buffer.ArrayBufferGL

import belrebex.memory.Buffer

/**
 * Wrapper for a graphics card vertex array buffer
 * using the GL_ARB_vertex_buffer_object extension.
 * @param glToolkit the toolkit used.
 * @param stride the size of the arrays stored in this buffer
 */
public class HdVboArrayBuffer : HdAbstractArbBuffer, ArrayBufferGL {
    private var _stride = 0
    /**
     * 34962 is GL_ARRAY_BUFFER.
     */
    constructor (glToolkit: HdToolkit?, stride: Int, byteBuffer: ByteArray?, dataSize: Int, streamDraw: Boolean) : super(glToolkit, 34962, byteBuffer, dataSize, streamDraw) {
        _stride = stride
    }

    public constructor(glToolkit: HdToolkit?, stride: Int, buffer: Buffer?, dataSize: Int, streamDraw: Boolean) : super(glToolkit, 34962, buffer, dataSize, streamDraw) {
        _stride = stride
    }

    /**
     * Returns the stride (that is, the number of elements per array).
     */
    override val stride: Int
        get() = _stride

    /**
     * Makes this the active array buffer.
     */
    override fun setAsActiveBuffer() {
        toolkit!!.setArrayBuffer(this)
    }

    /**
     * Puts the given data into this buffer.
     * @param stride the number of elements in each array
     * @param dataSize the number of bytes being held
     * @param byteBuffer an array of byte data.
     */
    override fun putArray(stride: Int, byteBuffer: ByteArray, dataSize: Int) {
        // Stride is updated after the data so it describes the new contents.
        put(byteBuffer, dataSize)
        _stride = stride
    }

    // A buffer-object binding has no client address, so zero means offsets are relative to the
    // buffer.
    override val bufferAddress: Long
        get() = 0L
}
