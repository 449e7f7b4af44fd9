package com.allabex.game.runetek5.graphics.modern.core

import com.allabex.game.runetek5.graphics.modern.util.GLWrapper

import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.nio.ShortBuffer

import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
import org.lwjgl.opengl.GL11.GL_UNSIGNED_SHORT
import org.lwjgl.opengl.GL15.GL_DYNAMIC_DRAW
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.GL_STREAM_DRAW
import org.lwjgl.system.MemoryUtil

/**
 * GPU index buffer. The index element type is fixed per buffer at construction
 * ([IndexType.UNSIGNED_SHORT] or [IndexType.UNSIGNED_INT]) and checked by every typed upload path;
 * each upload binds the buffer at GL_ELEMENT_ARRAY_BUFFER.
 */
class IndexBuffer(
    private val usage: BufferUsage = BufferUsage.STATIC,
    val indexType: IndexType = IndexType.UNSIGNED_SHORT
) {

    val id: Int = GLWrapper.genBuffers()
    private var capacity: Long = 0
    var indexCount: Int = 0
        private set

    enum class BufferUsage(val glUsage: Int) {
        STATIC(GL_STATIC_DRAW),
        DYNAMIC(GL_DYNAMIC_DRAW),
        STREAM(GL_STREAM_DRAW)
    }

    /** Element type of the indices. **/
    enum class IndexType(val glType: Int, val bytesPerIndex: Int) {
        UNSIGNED_SHORT(GL_UNSIGNED_SHORT, 2),
        UNSIGNED_INT(GL_UNSIGNED_INT, 4)
    }

    fun bind() {
        GLWrapper.bindBuffer(GL_ELEMENT_ARRAY_BUFFER, id)
    }

    fun unbind() {
        GLWrapper.bindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /**
     * Upload short indices. The buffer must have been constructed with
     * [IndexType.UNSIGNED_SHORT]; an int-typed buffer must be uploaded via the [IntArray]/[IntBuffer] overload.
     */
    fun upload(indices: ShortArray) {
        // Checking before allocating means a mistyped call throws without leaking native memory.
        require(indexType == IndexType.UNSIGNED_SHORT) { "Buffer configured for UNSIGNED_INT indices" }
        bind()
        val buffer = MemoryUtil.memAllocShort(indices.size)
        try {
            buffer.put(indices).flip()
            val sizeBytes = indices.size.toLong() * 2
            // Storage only grows: a smaller upload reuses the existing allocation and writes from
            // offset zero, leaving stale bytes past indexCount.
            if (sizeBytes > capacity) {
                GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, buffer, usage.glUsage)
                capacity = sizeBytes
            } else {
                if (usage == BufferUsage.STREAM) {
                    // For streamed buffers the storage is orphaned at its current size first, so
                    // the sub-upload need not wait for draws still using the old contents.
                    GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, capacity, usage.glUsage)
                }
                GLWrapper.bufferSubData(GL_ELEMENT_ARRAY_BUFFER, 0, buffer)
            }
            indexCount = indices.size
        } finally {
            MemoryUtil.memFree(buffer)
        }
    }

    /** Upload int indices. Buffer must have been constructed UNSIGNED_INT. */
    fun upload(indices: IntArray) {
        require(indexType == IndexType.UNSIGNED_INT) { "Buffer configured for UNSIGNED_SHORT indices" }
        bind()
        val buffer = MemoryUtil.memAllocInt(indices.size)
        try {
            buffer.put(indices).flip()
            val sizeBytes = indices.size.toLong() * 4
            if (sizeBytes > capacity) {
                GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, buffer, usage.glUsage)
                capacity = sizeBytes
            } else {
                if (usage == BufferUsage.STREAM) {
                    GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, capacity, usage.glUsage)
                }
                GLWrapper.bufferSubData(GL_ELEMENT_ARRAY_BUFFER, 0, buffer)
            }
            indexCount = indices.size
        } finally {
            MemoryUtil.memFree(buffer)
        }
    }

    /** Upload caller-packed short indices. Buffer must have been constructed UNSIGNED_SHORT. */
    fun upload(buffer: ShortBuffer) {
        require(indexType == IndexType.UNSIGNED_SHORT) { "Buffer configured for UNSIGNED_INT indices" }
        bind()
        // Shadows the property; the count is captured before upload because bufferData may consume
        // the buffer's position.
        val indexCount = buffer.remaining()
        val sizeBytes = indexCount.toLong() * 2
        if (sizeBytes > capacity) {
            GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, buffer, usage.glUsage)
            capacity = sizeBytes
        } else {
            // Mark and reset restore the caller's position after the sub-upload; the growth branch
            // above does not restore it.
            buffer.mark()
            if (usage == BufferUsage.STREAM) {
                GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, capacity, usage.glUsage)
            }
            GLWrapper.bufferSubData(GL_ELEMENT_ARRAY_BUFFER, 0, buffer)
            buffer.reset()
        }
        this.indexCount = indexCount
    }

    /** Upload caller-packed int indices. Buffer must have been constructed UNSIGNED_INT. */
    fun upload(buffer: IntBuffer) {
        require(indexType == IndexType.UNSIGNED_INT) { "Buffer configured for UNSIGNED_SHORT indices" }
        bind()
        val indexCount = buffer.remaining()
        val sizeBytes = indexCount.toLong() * 4
        if (sizeBytes > capacity) {
            GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, buffer, usage.glUsage)
            capacity = sizeBytes
        } else {
            buffer.mark()
            if (usage == BufferUsage.STREAM) {
                GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, capacity, usage.glUsage)
            }
            GLWrapper.bufferSubData(GL_ELEMENT_ARRAY_BUFFER, 0, buffer)
            buffer.reset()
        }
        this.indexCount = indexCount
    }

    /** Upload packed bytes using the contained index element size. */
    fun upload(data: ByteBuffer) {
        bind()
        val sizeBytes = data.remaining().toLong()
        if (sizeBytes > capacity) {
            GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, data, usage.glUsage)
            capacity = sizeBytes
        } else {
            data.mark()
            if (usage == BufferUsage.STREAM) {
                GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, capacity, usage.glUsage)
            }
            GLWrapper.bufferSubData(GL_ELEMENT_ARRAY_BUFFER, 0, data)
            data.reset()
        }
        // Index count derives from the fixed element size; e.g. 12 bytes with UNSIGNED_SHORT gives
        // 6, and any trailing odd byte is dropped.
        indexCount = (sizeBytes / indexType.bytesPerIndex).toInt()
    }

    /**
     * In-place partial upload of a region of an int index stream, staged through [BufferStaging].
     * [indexOffset] is the int-element offset of the region within the buffer; [buffer] holds the indices
     * (its position is preserved). Bytes outside the region are left untouched; [indexCount] grows to cover the region.
     */
    fun uploadSubRange(indexOffset: Int, buffer: IntBuffer) {
        require(indexType == IndexType.UNSIGNED_INT) { "Buffer configured for UNSIGNED_SHORT indices" }
        if (!buffer.hasRemaining()) return
        bind()
        // End is in ints; indexCount only ever grows here, so regions written out of order still
        // extend the drawable range to the furthest one.
        val end = indexOffset + buffer.remaining()
        buffer.mark()
        // Byte offset is the int offset times 4; the caller must have allocated enough capacity,
        // since staging copies never grow the target.
        BufferStaging.upload(id, GL_ELEMENT_ARRAY_BUFFER, indexOffset.toLong() * 4, buffer)
        buffer.reset()
        if (end > indexCount) {
            indexCount = end
        }
    }

    /** Pre-allocate storage for [maxIndices] indices; [indexCount] stays 0 until the first partial upload. */
    fun allocate(maxIndices: Int) {
        bind()
        val sizeBytes = maxIndices.toLong() * indexType.bytesPerIndex
        // Storage is specified with no data, so contents are undefined until uploaded.
        GLWrapper.bufferData(GL_ELEMENT_ARRAY_BUFFER, sizeBytes, usage.glUsage)
        capacity = sizeBytes
        indexCount = 0
    }

    /** The buffer's `glDrawElements` element type (see the [IndexType] constructor param). */
    fun getGLType(): Int = indexType.glType

    fun destroy() {
        // Only delete the GL buffer while a GL context is current.
        val hasContext = try {
            // getCapabilities throws IllegalStateException when no context is current on this
            // thread, treated the same as a missing context.
            GL.getCapabilities() != null
        } catch (e: IllegalStateException) {
            false
        }
        if (hasContext) GLWrapper.deleteBuffers(id)
    }
}
