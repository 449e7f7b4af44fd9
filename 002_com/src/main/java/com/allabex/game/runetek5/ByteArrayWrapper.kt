package com.allabex.game.runetek5

import java.nio.ByteBuffer
import kotlin.jvm.JvmStatic

/**
 * Keeps large byte arrays that are read only now and then (texture data) off the Java heap, in a
 * direct buffer; [unwrap] and [unwrapBlock] give them back as arrays.
 */
public object ByteArrayWrapper {

    /** [data] kept in a direct buffer (null stays null). */
    @JvmStatic
    public fun wrap(data: ByteArray?): Any? {
        if (data == null) {
            return null
        }
        val buffer = ByteBuffer.allocateDirect(data.size)
        buffer.put(data)
        // flip sets the limit to the data size, and unwrap and unwrapBlock read that limit as the
        // length.
        buffer.flip()
        return buffer
    }

    /**
     * The bytes of [wrapped] (from [wrap], or a plain array). A plain array is given back as it is
     * unless [copy] is set.
     */
    @JvmStatic
    public fun unwrap(copy: Boolean, wrapped: Any?): ByteArray? {
        // Anything other than null, a byte array or a byte buffer throws IllegalArgumentException.
        return when (wrapped) {
            null -> null
            is ByteArray -> if (copy) wrapped.copyOf() else wrapped
            is ByteBuffer -> {
                val bytes = ByteArray(wrapped.limit())
                // This reads through a duplicate, so the shared buffer's position never moves and
                // readers of one wrapped value do not disturb each other.
                wrapped.duplicate().also { it.position(0) }.get(bytes)
                bytes
            }
            else -> throw IllegalArgumentException()
        }
    }

    /** The bytes of [wrapped] from [offset] on. */
    @JvmStatic
    public fun unwrapBlock(wrapped: Any?, offset: Int): ByteArray? {
        // Unlike unwrap, a plain array is always copied here.
        return when (wrapped) {
            null -> null
            is ByteArray -> wrapped.copyOfRange(offset, wrapped.size)
            is ByteBuffer -> {
                // For example, limit 100 and offset 8 give 92 bytes. An offset past the limit
                // gives a negative size and throws.
                val bytes = ByteArray(wrapped.limit() - offset)
                wrapped.duplicate().also { it.position(offset) }.get(bytes)
                bytes
            }
            else -> throw IllegalArgumentException()
        }
    }
}
