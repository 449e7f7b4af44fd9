package com.allabex.game.runetek5.graphics.modern.core

import java.nio.FloatBuffer

import org.lwjgl.system.MemoryUtil

/**
 * Builder for interleaved vertex buffers.
 * 
 * Pre-allocates buffer and uses MemoryUtil for direct memory access,
 * avoiding GC pressure during vertex building.
 * 
 * Usage:
 * ```
 * val builder = InterleavedVertexBuilder(vertexCount * FLOATS_PER_VERTEX)
 * builder.putVec3(x, y, z).putVec2(u, v)  // Fluent API
 * glBufferData(GL_ARRAY_BUFFER, builder.build(), GL_STATIC_DRAW)
 * ```
 */
class InterleavedVertexBuilder(initialCapacity: Int = 1024) {
    
    private var buffer: FloatBuffer
    private var position: Int = 0
    
    init {
        // Native memory outside the GC; destroy must be called or it leaks.
        buffer = MemoryUtil.memAllocFloat(initialCapacity)
    }
    
    private fun ensureCapacity(additionalFloats: Int) {
        if (position + additionalFloats > buffer.capacity()) {
            val newCapacity = maxOf(buffer.capacity() * 2, position + additionalFloats)
            val newBuffer = MemoryUtil.memAllocFloat(newCapacity)
            // Writes are absolute, so select the written range explicitly before copying.
            buffer.limit(position)
            buffer.position(0)
            newBuffer.put(buffer)
            // The old buffer is freed here, so any FloatBuffer previously returned by build is
            // invalid after growth.
            MemoryUtil.memFree(buffer)
            buffer = newBuffer
        }
    }
    
    /**
     * Add a single float.
     */
    fun putFloat(value: Float): InterleavedVertexBuilder {
        ensureCapacity(1)
        buffer.put(position++, value)
        return this
    }
    
    /**
     * Add a 2D vector.
     */
    fun putVec2(x: Float, y: Float): InterleavedVertexBuilder {
        ensureCapacity(2)
        buffer.put(position++, x)
        buffer.put(position++, y)
        return this
    }
    
    /**
     * Add a 3D vector (position or direction).
     */
    fun putVec3(x: Float, y: Float, z: Float): InterleavedVertexBuilder {
        ensureCapacity(3)
        buffer.put(position++, x)
        buffer.put(position++, y)
        buffer.put(position++, z)
        return this
    }
    
    /**
     * Add a 4D vector (homogeneous position or RGBA).
     */
    fun putVec4(x: Float, y: Float, z: Float, w: Float): InterleavedVertexBuilder {
        ensureCapacity(4)
        buffer.put(position++, x)
        buffer.put(position++, y)
        buffer.put(position++, z)
        buffer.put(position++, w)
        return this
    }
    
    /**
     * Add RGBA color from bytes (0-255 range).
     * Packs the four bytes into one float slot.
     */
    fun putColorRGBA(r: Int, g: Int, b: Int, a: Int): InterleavedVertexBuilder {
        ensureCapacity(1)
        // Pack as single int bits and interpret as float
        val packed = ((a and 0xFF) shl 24) or 
                     ((b and 0xFF) shl 16) or 
                     ((g and 0xFF) shl 8) or 
                     (r and 0xFF)
        // Some bit patterns are NaNs; absolute put of the float should keep its bits, but
        // converting it through float arithmetic would not.
        buffer.put(position++, java.lang.Float.intBitsToFloat(packed))
        return this
    }
    
    /**
     * Get the built buffer ready for GPU upload.
     * Call this AFTER adding all data.
     * The returned buffer is valid until the builder grows or is destroyed.
     */
    fun build(): FloatBuffer {
        buffer.position(0)
        buffer.limit(position)
        return buffer
    }
    
    /**
     * Get the number of floats added so far.
     */
    fun getFloatCount(): Int = position
    
    /**
     * Reset the builder for reuse (keeps allocated memory).
     */
    fun clear() {
        position = 0
        // Clear restores the limit to capacity, which build had shrunk, so absolute puts past the
        // old limit succeed.
        buffer.clear()
    }
    
    /**
     * Free the allocated memory. Call when builder is no longer needed.
     */
    fun destroy() {
        MemoryUtil.memFree(buffer)
    }
}
