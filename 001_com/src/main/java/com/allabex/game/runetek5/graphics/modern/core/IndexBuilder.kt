package com.allabex.game.runetek5.graphics.modern.core

/**
 * Builder for 16-bit GPU index buffers.
 * 
 * Accumulates indices and builds a short array suitable for
 * glDrawElements or glDrawElementsInstanced calls.
 */
class IndexBuilder(initialCapacity: Int = 1024) {
    
    private var buffer: ShortArray
    private var position: Int = 0
    
    init {
        buffer = ShortArray(initialCapacity)
    }
    
    private fun ensureCapacity(additional: Int) {
        if (position + additional > buffer.size) {
            // Growth at least doubles, so repeated puts cost amortised constant time; a big
            // request jumps straight to the needed size.
            val newCapacity = maxOf(buffer.size * 2, position + additional)
            buffer = buffer.copyOf(newCapacity)
        }
    }
    
    /**
     * Add a single index.
     */
    fun put(index: Int): IndexBuilder {
        ensureCapacity(1)
        // Values outside 0..65535 wrap silently on toShort; 65535 is stored as -1, which reads
        // back as 65535 unsigned.
        buffer[position++] = index.toShort()
        return this
    }
    
    /**
     * Add a triangle (3 indices).
     */
    fun putTriangle(a: Int, b: Int, c: Int): IndexBuilder {
        ensureCapacity(3)
        buffer[position++] = a.toShort()
        buffer[position++] = b.toShort()
        buffer[position++] = c.toShort()
        return this
    }
    
    /**
     * Add a quad as two triangles (6 indices).
     * Vertices: tl---tr
     *           |     |
     *           bl---br
     */
    fun putQuad(bl: Int, br: Int, tr: Int, tl: Int): IndexBuilder {
        ensureCapacity(6)
        // First triangle (bl, br, tr)
        buffer[position++] = bl.toShort()
        buffer[position++] = br.toShort()
        buffer[position++] = tr.toShort()
        // Second triangle (bl, tr, tl)
        buffer[position++] = bl.toShort()
        buffer[position++] = tr.toShort()
        buffer[position++] = tl.toShort()
        return this
    }
    
    /**
     * Get the number of indices.
     */
    fun getIndexCount(): Int = position
    
    /**
     * Build the short array suitable for GPU upload.
     */
    fun build(): ShortArray {
        // Returns a trimmed copy, so later puts or clear never alter an array already handed out.
        return buffer.copyOf(position)
    }
    
    /**
     * Reset the builder for reuse.
     */
    fun clear() {
        // Old contents stay in the array and are overwritten by later puts.
        position = 0
    }
}
