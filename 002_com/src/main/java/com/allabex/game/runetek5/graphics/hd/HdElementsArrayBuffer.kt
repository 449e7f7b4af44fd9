/*
 * Presents an HdBuffer as an element buffer and keeps the index type that its users read; writing
 * through putElements resets that type to 5123.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.buffer.ElementsBufferGL

public class HdElementsArrayBuffer(
    glToolkit: HdToolkit?,
    private var indexType: Int,
    data: ByteArray?,
    initialCapacity: Int
) : HdBuffer(glToolkit, data, initialCapacity), ElementsBufferGL {

    /**
     * Always 0 for this buffer.
     */
    public override val id: Int
        get() = 0

    public override val bufferAddress: Long
        get() = buffer!!.bufferAddress

    public fun getIndexType(): Int {
        return indexType
    }

    public override fun putElements(data: ByteArray, requiredCapacity: Int) {
        put(data, requiredCapacity)
        // 5123 = GL_UNSIGNED_SHORT
        indexType = 5123
    }
}
