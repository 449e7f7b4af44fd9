/*
 * Streams index data into an ARB element array buffer object. The first putElements creates the GL
 * name; every call binds the buffer through the toolkit and re-uploads it with GL_STREAM_DRAW. The
 * toolkit's vboBuffersSize follows the byte total, and finalize hands any live id to the toolkit
 * for cleanup.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit

import prinevio.OpenGL

public class GlStreamElementsArrayBuffer(toolkit: OpenGlToolkit) : ElementsBufferGL {
    @JvmField
    public final val toolkit: OpenGlToolkit
    public override var id: Int
    @JvmField
    public var bufferSize: Int
    init {
         this.toolkit = toolkit
        this.id = 0
        this.bufferSize = 0
    }
    public override fun putElements(data: ByteArray, size: Int) {
        // An id of 0 means no GL name has been generated yet.
        if (id == 0) {
            OpenGL.glGenBuffersARB(1, HANDLE, 0)
            id = HANDLE.get(0)
        }
        // Binding must come first, because glBufferDataARB writes to whatever buffer is bound to
        // the element array target.
        toolkit.setElementsBuffer(this as ElementsBufferGL)
        // 34963 = GL_ELEMENT_ARRAY_BUFFER_ARB, 35040 = GL_STREAM_DRAW_ARB
        OpenGL.glBufferDataARBub(34963, size, data, 0, 35040)
        // Only the change is added. For example, uploading 100 bytes and then 60 adds 100 and then
        // -40, so the toolkit ends up counting 60.
        toolkit.vboBuffersSize += size - bufferSize
        bufferSize = size
    }
    @Deprecated("Deprecated in Java")
    protected fun finalize() {
        if (id != 0) {
            toolkit.requestArbBufferCleanup(id, bufferSize)
            id = 0
        }
    }
    /** The elements live in the buffer object, so pointers into it are offsets from 0. */
    override val bufferAddress: Long
        get() = 0L
    public companion object {
        /**
         * Scratch array shared by every instance. It is read right after glGenBuffersARB fills it.
         */
        private val HANDLE: IntArray = IntArray(1)
    }
}
