/*
 * Gives a client-side vertex array, held in a native heap Buffer from GlBuffer, the ArrayBufferGL
 * interface: id is 0 because no buffer object exists, and bufferAddress exposes the native memory
 * itself.
 */
package com.allabex.game.runetek5.toolkit.opengl.buffer

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import belrebex.memory.Buffer
import kotlin.jvm.JvmField

class GlArrayBuffer : GlBuffer, ArrayBufferGL {

    override var stride: Int

    constructor(toolkit: OpenGlToolkit, stride: Int, buffer: ByteArray?, initialCapacity: Int) : super(toolkit, buffer, initialCapacity) {
        this.stride = stride
    }

    constructor(toolkit: OpenGlToolkit, stride: Int, buffer: Buffer) : super(toolkit, buffer) {
        this.stride = stride
    }

    override val id: Int
        get() = 0

    override val bufferAddress: Long
        get() = buffer!!.bufferAddress

    /**
     * Copies requiredSize bytes, growing the native buffer if needed, and only then records the
     * new stride.
     */
    override fun putArray(stride: Int, data: ByteArray, requiredSize: Int) {
        put(data, requiredSize)
        this.stride = stride
    }
}
