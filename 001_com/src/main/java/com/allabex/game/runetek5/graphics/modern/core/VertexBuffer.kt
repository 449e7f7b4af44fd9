/*
 * Wraps one OpenGL array buffer and uploads vertex data into it, tracking capacity (bytes the
 * store was allocated with) and size (bytes of the data last written). Every upload method binds
 * the buffer first and leaves it bound. Full uploads call bufferData only when the data outgrows
 * capacity, or for STREAM usage. Otherwise they overwrite from offset 0 with bufferSubData, so the
 * capacity field only grows during uploads, while allocate sets it outright.
 */
package com.allabex.game.runetek5.graphics.modern.core

import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.bindBuffer
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.bufferData
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.bufferSubData
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.deleteBuffers
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper.genBuffers
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER
import org.lwjgl.opengl.GL15.GL_DYNAMIC_DRAW
import org.lwjgl.opengl.GL15.GL_STATIC_DRAW
import org.lwjgl.opengl.GL15.GL_STREAM_DRAW
import org.lwjgl.system.MemoryUtil.memAllocFloat
import org.lwjgl.system.MemoryUtil.memFree

class VertexBuffer(
    private val usage: BufferUsage = BufferUsage.STATIC
) {
    /**
     * The buffer name is generated when the object is constructed and is released only by destroy.
     */
    val id: Int = genBuffers()
    
    var capacity: Long = 0
        private set
    
    /**
     * In bytes; uploadSubRange raises it to the furthest byte written rather than replacing it.
     */
    var size: Long = 0
        private set
    
    enum class BufferUsage(val glUsage: Int) {
        STATIC(GL_STATIC_DRAW),
        DYNAMIC(GL_DYNAMIC_DRAW),
        STREAM(GL_STREAM_DRAW)
    }
    
    fun bind() {
        bindBuffer(GL_ARRAY_BUFFER, id)
    }
    
    fun unbind() {
        bindBuffer(GL_ARRAY_BUFFER, 0)
    }
    
    fun upload(data: FloatArray) {
        bind()
        // The off-heap copy is not garbage collected, so finally frees it even when the upload
        // throws.
        val buffer = memAllocFloat(data.size)
        try {
            buffer.put(data).flip()
            upload(buffer)
        } finally {
            memFree(buffer)
        }
    }
    
    fun upload(data: FloatBuffer) {
        bind()
        // Four bytes per float: 10 remaining floats give 40 bytes, compared against capacity.
        val dataSize = data.remaining().toLong() * 4
        
        if (dataSize > capacity) {
            bufferData(GL_ARRAY_BUFFER, data, usage.glUsage)
            capacity = dataSize
        } else if (usage == BufferUsage.STREAM) {
            bufferData(GL_ARRAY_BUFFER, capacity, usage.glUsage)
            // mark and reset restore the position, so the caller's buffer still reads from the
            // same place afterwards.
            data.mark()
            bufferSubData(GL_ARRAY_BUFFER, 0L, data)
            data.reset()
        } else {
            data.mark()
            bufferSubData(GL_ARRAY_BUFFER, 0L, data)
            data.reset()
        }
        
        size = dataSize
    }
    
    fun upload(data: ByteBuffer) {
        bind()
        val dataSize = data.remaining().toLong()
        
        // Unlike the FloatBuffer overload, STREAM passes the data itself to bufferData, which
        // sizes the store to dataSize.
        if (dataSize > capacity || usage == BufferUsage.STREAM) {
            bufferData(GL_ARRAY_BUFFER, data, usage.glUsage)
            
            if (dataSize > capacity) {
                capacity = dataSize
            }
        } else {
            data.mark()
            bufferSubData(GL_ARRAY_BUFFER, 0L, data)
            data.reset()
        }
        
        size = dataSize
    }

    /**
     * Uploads data at [byteOffset] through [BufferStaging] without reallocating the buffer;
     * [size] grows to cover the end of the written range.
     */
    fun uploadSubRange(byteOffset: Long, data: ByteBuffer) {
        if (!data.hasRemaining()) {
            return
        }
        bind()
        data.mark()
        BufferStaging.upload(id, GL_ARRAY_BUFFER, byteOffset, data)
        data.reset()
        // Offset 100 with 40 bytes remaining gives an end of 140, and size becomes at least 140.
        val end = byteOffset + data.remaining()
        if (end > size) {
            size = end
        }
    }
    
    /**
     * Resets size to 0, and later uploads of up to sizeBytes take the sub-data path.
     */
    fun allocate(sizeBytes: Long) {
        bind()
        bufferData(GL_ARRAY_BUFFER, sizeBytes, usage.glUsage)
        capacity = sizeBytes
        size = 0
    }
    
    /**
     * Leaves size and capacity unchanged.
     */
    fun update(offset: Long, data: FloatBuffer) {
        bind()
        bufferSubData(GL_ARRAY_BUFFER, offset, data)
    }
    
    fun destroy() {
        // LWJGL throws IllegalStateException when no context is current on this thread, and
        // deletion is skipped in that case.
        val hasContext = try {
            GL.getCapabilities() != null
        } catch (e: IllegalStateException) {
            false
        }
        
        if (hasContext) {
            deleteBuffers(id)
        }
    }
}
