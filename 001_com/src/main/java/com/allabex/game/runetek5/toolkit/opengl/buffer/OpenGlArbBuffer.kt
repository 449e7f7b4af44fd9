/*
 * Backs a stream with an ARB buffer object when the toolkit reports GLARBVertexBufferObject, and
 * otherwise with a native heap buffer. activeHandle records which case applies and is lazily set
 * by initialize. create and createFromSource size the storage, upload writes a byte range, and
 * getDataStorePointer maps the buffer for writing; each map must be followed by unlock. Byte
 * counts for buffer objects are tracked in the toolkit's textureBuffersSizeOccupied.
 */
package com.allabex.game.runetek5.toolkit.opengl.buffer

import com.allabex.game.runetek5.buffer.NativeBuffer
import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit
import belrebex.memory.Source
import belrebex.memory.heap.NativeHeapBuffer
import prinevio.OpenGL
import kotlin.jvm.JvmField

abstract class OpenGlArbBuffer protected constructor(@JvmField val nativeToolkit: OpenGLNativeToolkit, @JvmField val bufferTarget: Int, @JvmField val drawStream: Boolean) : NativeBuffer {

    companion object {

        /**
         * Shared scratch slot that receives the name from glGenBuffersARB.
         */
        @JvmField
        val HANDLE_BUFFER = IntArray(1)
    }

    // -1 until created, 0 when backed by a native heap buffer instead of a buffer object
    @JvmField
    var activeHandle = -1

    @JvmField
    var nativeheapBuffer: NativeHeapBuffer? = null

    /**
     * capacity is the size of the latest create call. initialCapacity is the largest size
     * allocated so far; storage is reallocated only when a request exceeds it.
     */
    override var capacity = 0

    @JvmField
    var initialCapacity = 0

    fun bind() {
        if (nativeToolkit.GLARBVertexBufferObject) {
            OpenGL.glBindBufferARB(bufferTarget, activeHandle)
        }
    }

    fun initialize() {
        // Only the first call does anything. With buffer objects, it also leaves the new buffer
        // bound.
        if (activeHandle < 0) {
            if (nativeToolkit.GLARBVertexBufferObject) {
                OpenGL.glGenBuffersARB(1, HANDLE_BUFFER, 0)
                activeHandle = HANDLE_BUFFER[0]
                OpenGL.glBindBufferARB(bufferTarget, activeHandle)
            } else {
                activeHandle = 0
            }
        }
    }

    /**
     * Binds the buffer and maps it write-only, then returns the mapped base plus offset. The
     * second argument is ignored.
     */
    override fun getDataStorePointer(offset: Int, unused: Int): Long {
        OpenGL.glBindBufferARB(bufferTarget, activeHandle)
        val mappedAddress = OpenGL.glMapBufferARB(bufferTarget, OpenGL.GL_WRITE_ONLY)
        return mappedAddress + offset
    }

    /**
     * When a buffer object is bound, GL pointer arguments are offsets into it, so 0 means its
     * start.
     */
    fun getBufferAddress(): Long {
        return if (activeHandle == 0) {
            nativeheapBuffer!!.bufferAddress
        } else 0L
    }

    override fun upload(offset: Int, size: Int, dataPointer: Long): Boolean {
        initialize()
        // initialize has just run, so the handle is either positive or 0. The fallback copy needs
        // nativeheapBuffer to exist already, which means create or createFromSource must have been
        // called first.
        if (activeHandle > 0) {
            OpenGL.glBindBufferARB(bufferTarget, activeHandle)
            OpenGL.glBufferSubDataARBa(bufferTarget, offset, size, dataPointer)
        } else {
            nativeheapBuffer!!.nativeHeap.copy(nativeheapBuffer!!.bufferAddress + offset, dataPointer, size)
        }
        return true
    }

    protected fun destroy() {
        // Only buffer objects are queued for deletion, with capacity as their size. Resetting the
        // handle to -1 lets a later initialize generate a fresh name.
        if (activeHandle > 0) {
            nativeToolkit.requestTextureBufferDeletion(activeHandle, capacity)
            activeHandle = -1
        }
    }

    override fun unlock() {
        OpenGL.glUnmapBufferARB(bufferTarget)
    }

    protected fun createFromSource(size: Int, source: Source): Boolean {
        // Grow path: glBufferData replaces the whole store. Going from capacity 0 to size 256 adds
        // 256 to textureBuffersSizeOccupied.
        if (size > initialCapacity) {
            initialize()
            if (activeHandle > 0) {
                OpenGL.glBindBufferARB(bufferTarget, activeHandle)
                OpenGL.glBufferDataARBa(bufferTarget, size, source.bufferAddress, if(drawStream) OpenGL.GL_STREAM_DRAW else OpenGL.GL_STATIC_DRAW)
                nativeToolkit.textureBuffersSizeOccupied += (size - capacity)
            } else {
                nativeheapBuffer = nativeToolkit.generateNativeHeapBuffer(size, false)
                nativeheapBuffer!!.copy(source)
            }
            initialCapacity = size
        } else if (activeHandle > 0) {
            OpenGL.glBindBufferARB(bufferTarget, activeHandle)
            OpenGL.glBufferSubDataARBa(bufferTarget, 0, size, source.bufferAddress)
            nativeToolkit.textureBuffersSizeOccupied += (size - capacity)
        } else {
            // The fallback always allocates a fresh native heap buffer of exactly size bytes and
            // copies the source into it.
            nativeheapBuffer = nativeToolkit.generateNativeHeapBuffer(size, false)
            nativeheapBuffer!!.copy(source)
        }
        // capacity tracks the latest requested size, even when the underlying store is larger.
        capacity = size
        return true
    }

    protected open fun create(size: Int) {
        if (size > initialCapacity) {
            initialize()
            if (activeHandle > 0) {
                OpenGL.glBindBufferARB(bufferTarget, activeHandle)
                // A null data pointer allocates uninitialized storage, which is later filled
                // through upload or a mapped pointer.
                OpenGL.glBufferDataARBub(bufferTarget, size, null, 0, if(drawStream) OpenGL.GL_STREAM_DRAW else OpenGL.GL_STATIC_DRAW )
                nativeToolkit.textureBuffersSizeOccupied += (size - initialCapacity)
            } else {
                nativeheapBuffer = nativeToolkit.generateNativeHeapBuffer(size, false)
            }
            initialCapacity = size
        }
        // When size fits within initialCapacity, nothing is reallocated and only the logical size
        // changes.
        capacity = size
    }
}
