/*
 * Keeps vertex data in a native heap Buffer obtained from the toolkit. The data constructor
 * allocates initialCapacity bytes up front, and put replaces the buffer only when it is missing or
 * too small.
 */
package com.allabex.game.runetek5.toolkit.opengl.buffer

import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import belrebex.memory.Buffer
import kotlin.jvm.JvmField

open class GlBuffer {

    @JvmField
    val toolkit: OpenGlToolkit

    @JvmField
    var buffer: Buffer?

    constructor(toolkit: OpenGlToolkit, buffer: Buffer) {
        this.toolkit = toolkit
        this.buffer = buffer
    }

    constructor(toolkit: OpenGlToolkit, data: ByteArray?, initialCapacity: Int) {
        this.toolkit = toolkit
        // The nativeHeap is dereferenced with !!, so the toolkit must already have one.
        buffer = this.toolkit.nativeHeap!!.createBuffer(initialCapacity, false)
        if (data != null) {
            buffer!!.put(data, 0, 0, initialCapacity)
        }
    }

    fun put(data: ByteArray, requiredSize: Int) {
        if (buffer != null) {
            // A new buffer is allocated only for growth, and the old contents are not carried
            // over. A smaller requiredSize reuses the existing, larger buffer.
            if (buffer!!.size < requiredSize) {
                buffer =
                    toolkit.nativeHeap!!.createBuffer(requiredSize, false)
            }
        } else {
            buffer = toolkit.nativeHeap!!.createBuffer(requiredSize, false)
        }
        // Copies from data offset 0 into buffer offset 0, using the argument order of put on
        // Buffer.
        buffer!!.put(data, 0, 0, requiredSize)
    }
}
