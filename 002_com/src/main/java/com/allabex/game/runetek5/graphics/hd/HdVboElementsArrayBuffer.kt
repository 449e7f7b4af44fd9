package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.buffer.ElementsBufferGL

/**
 * Wrapper for a graphics card elements array buffer
 * using the GL_ARB_vertex_buffer_object extension.
 */
public class HdVboElementsArrayBuffer(glToolkit: HdToolkit?, indexType: Int, byteBuffer: ByteArray?, size: Int, dynamic: Boolean) : HdAbstractArbBuffer(glToolkit, 34963, byteBuffer, size, dynamic), ElementsBufferGL {
    /**
     * 34963 is GL_ELEMENT_ARRAY_BUFFER; the index type is set from the constructor argument in the
     * later init block.
     */
    private var indexType = 0
    /**
     * Returns the data type of the elements in this buffer
     */
    fun getIndexType(): Int {
        return indexType
    }

    /**
     * Makes this the active elements buffer.
     */
    override fun setAsActiveBuffer() {
        toolkit!!.setElementsBuffer(this)
    }

    /**
     * Puts the given data into this buffer.
     * @param byteBuffer an array of byte data.
     * @param dataSize the number of bytes being held
     */
    override fun putElements(byteBuffer: ByteArray, dataSize: Int) {
        put(byteBuffer, dataSize)
        // Replacing data always resets the index type to 5123, GL_UNSIGNED_SHORT, whatever was
        // passed at construction.
        indexType = 5123
    }

    override val bufferAddress: Long
        get() = 0L

    public companion object {
        private val BASE64_CHARS: CharArray = CharArray(64)

        init {
            // Indexes 0 to 25 map to 'A' to 'Z', 26 to 51 to 'a' to 'z', and 52 to 61 to '0' to
            // '9'.
            for (i in 0 until 26) {
                BASE64_CHARS[i] = (i + 65).toChar()
            }
            for (i in 26 until 52) {
                BASE64_CHARS[i] = (i + 71).toChar()
            }
            for (i in 52 until 62) {
                BASE64_CHARS[i] = (i - 4).toChar()
            }
            // The last two symbols are '*' and '-' instead of the usual '+' and '/'.
            BASE64_CHARS[63] = '-'
            BASE64_CHARS[62] = '*'
        }
    }

    init {
        this.indexType = indexType
    }
}
