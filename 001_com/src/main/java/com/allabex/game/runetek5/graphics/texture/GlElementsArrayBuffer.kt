/*
 * Element buffer built on GlBuffer. putElements forwards to GlBuffer.put, and bufferAddress reads
 * the address of the underlying buffer.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlBuffer

public class GlElementsArrayBuffer(toolkit: OpenGlToolkit, data: ByteArray?, initialCapacity: Int) : GlBuffer(toolkit, data, initialCapacity), ElementsBufferGL {
    public override fun putElements(data: ByteArray, size: Int) {
        this.put(data, size)
    }
    override val id: Int
        get() = 0
    /**
     * The !! throws when the underlying buffer is null.
     */
    override val bufferAddress: Long
        get() = buffer!!.bufferAddress
}
