/*
 * Wraps one ARB buffer object. Each constructor generates a name, binds it through the subclass's
 * setAsActiveBuffer, allocates storage and adds its byte count to the toolkit's vboBuffersSize.
 * Later put calls rebind it and then either regrow the storage or overwrite it from offset zero,
 * keeping that total in step. close, also reached from finalize, passes the name and size to the
 * toolkit for cleanup once. setAsActiveBuffer runs inside these constructors, before any subclass
 * constructor body, so overrides can rely only on base fields such as toolkit.
 */
package com.allabex.game.runetek5.toolkit.opengl.buffer

import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import belrebex.memory.Buffer
import prinevio.OpenGL
import kotlin.jvm.JvmField

abstract class AbstractArbBufferGL : AutoCloseable {

    companion object {

        @JvmField
        val HANDLE = IntArray(1)
    }

    @JvmField
    var deallocated = false

    @JvmField
    val toolkit: OpenGlToolkit

    @JvmField
    var bufferSize: Int

    @JvmField
    val streamDraw: Boolean

    val id: Int

    @JvmField
    val bufferTarget: Int

    /**
     * Always targets GL_ARRAY_BUFFER with GL_STATIC_DRAW and reads bufferSize bytes from the
     * native address of buffer.
     */
    constructor(toolkit: OpenGlToolkit, buffer: Buffer, bufferSize: Int) {
        this.toolkit = toolkit
        this.bufferTarget = OpenGL.GL_ARRAY_BUFFER
        this.bufferSize = bufferSize
        this.streamDraw = false
        OpenGL.glGenBuffersARB(1, HANDLE, 0)
        this.id = HANDLE[0]
        setAsActiveBuffer()
        OpenGL.glBufferDataARBa(OpenGL.GL_ARRAY_BUFFER, bufferSize, buffer.bufferAddress, OpenGL.GL_STATIC_DRAW)
        toolkit.vboBuffersSize += this.bufferSize
    }

    constructor(toolkit: OpenGlToolkit, bufferTarget: Int, data: ByteArray, bufferSize: Int, streamDraw: Boolean) {
        this.toolkit = toolkit
        this.bufferTarget = bufferTarget
        this.bufferSize = bufferSize
        this.streamDraw = streamDraw
        OpenGL.glGenBuffersARB(1, HANDLE, 0)
        id = HANDLE[0]
        setAsActiveBuffer()
        OpenGL.glBufferDataARBub(bufferTarget, this.bufferSize, data, 0, if(this.streamDraw) OpenGL.GL_STREAM_DRAW else OpenGL.GL_STATIC_DRAW)
        toolkit.vboBuffersSize += this.bufferSize
    }

    override fun close() {
        // The flag makes repeated close calls, including the one from finalize, queue the cleanup
        // only once.
        if (!deallocated) {
            toolkit.requestArbBufferCleanup(id, bufferSize)
            deallocated = true
        }
    }

    protected fun finalize() {
        this.close()
    }

    abstract fun setAsActiveBuffer()

    open fun put(data: ByteArray, size: Int) {
        setAsActiveBuffer()
        if (size > bufferSize) {
            OpenGL.glBufferDataARBub(bufferTarget, size, data, 0, if(streamDraw) OpenGL.GL_STREAM_DRAW else OpenGL.GL_STATIC_DRAW)
            // Growing from 100 to 150 bytes adds 50 to vboBuffersSize. Storage never shrinks: a
            // smaller size only overwrites the first size bytes.
            toolkit.vboBuffersSize += size - bufferSize
            bufferSize = size
        } else {
            if (streamDraw) {
                // Orphan the old storage before overwriting it
                OpenGL.glBufferDataARBa(bufferTarget, bufferSize, 0L, OpenGL.GL_STREAM_DRAW)
            }

            OpenGL.glBufferSubDataARBub(bufferTarget, 0, size, data, 0)
        }
    }
}
