/*
 * Copies Java arrays into reusable per-thread direct buffers and returns their native addresses
 * for GL calls, and copies results back out of them. Writers and space get a slot through
 * buffer(), which grows it by doubling from 64 KiB, and the read methods copy from the start of
 * that same slot, so a read needs an earlier write or space call on that slot and thread. A call
 * that grows a slot replaces its buffer, so only the latest address for a slot points at its
 * current buffer.
 */
package prinevio

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.lwjgl.system.MemoryUtil

/**
 * Per-thread direct buffers for passing Java arrays to native GL calls by address. Each thread has
 * two slots, which grow as needed and are reused between calls.
 */
class GlScratch private constructor() {
    private val slots = arrayOfNulls<ByteBuffer>(2)

    private fun buffer(slot: Int, bytes: Int): ByteBuffer {
        var buffer = slots[slot]
        if (buffer == null || buffer.capacity() < bytes) {
            var capacity = buffer?.capacity() ?: MIN_CAPACITY
            // Example: a 200000-byte request on an empty slot grows 65536 to 131072 to 262144.
            while (capacity < bytes) capacity *= 2
            buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder())
            slots[slot] = buffer
        }
        // Resets the position to 0 so puts start at the base address; old contents are not zeroed.
        buffer.clear()
        return buffer
    }

    companion object {
        private const val MIN_CAPACITY = 64 * 1024
        private val local = ThreadLocal.withInitial { GlScratch() }
        /**
         * Clamps to the elements left after offset, never below 0: size 10, offset 4, default
         * count gives 6; offset 12 gives 0.
         */
        private fun count(size: Int, offset: Int, count: Int) = minOf(size - offset, count).coerceAtLeast(0)
        // Bytes are filled with 0 for any part of [reserve] that the source does not fill.
        fun bytes(array: ByteArray?, offset: Int, count: Int = Int.MAX_VALUE, slot: Int = 0, reserve: Int = 0): Long {
            if (array == null) return 0L
            val n = count(array.size, offset, count)
            val buffer = local.get().buffer(slot, maxOf(n, reserve))
            buffer.put(array, offset, n)
            val address = MemoryUtil.memAddress0(buffer)
            if (reserve > n) MemoryUtil.memSet(address + n, 0, (reserve - n).toLong())
            return address
        }
        fun ints(array: IntArray?, offset: Int, count: Int = Int.MAX_VALUE, slot: Int = 0): Long {
            if (array == null) return 0L
            val n = count(array.size, offset, count)
            val buffer = local.get().buffer(slot, n * Int.SIZE_BYTES)
            // The int view starts at position 0 in native order, so the values begin at the
            // returned address.
            buffer.asIntBuffer().put(array, offset, n)
            return MemoryUtil.memAddress0(buffer)
        }
        fun floats(array: FloatArray?, offset: Int, count: Int = Int.MAX_VALUE, slot: Int = 0): Long {
            if (array == null) return 0L
            val n = count(array.size, offset, count)
            val buffer = local.get().buffer(slot, n * Float.SIZE_BYTES)
            buffer.asFloatBuffer().put(array, offset, n)
            return MemoryUtil.memAddress0(buffer)
        }
        fun space(bytes: Int, slot: Int = 0): Long =
            MemoryUtil.memAddress0(local.get().buffer(slot, bytes))
        fun readBytes(array: ByteArray?, offset: Int, count: Int = Int.MAX_VALUE, slot: Int = 0) {
            if (array == null) return
            val n = count(array.size, offset, count)
            // Throws if this thread never filled the slot.
            val buffer = local.get().slots[slot]!!
            buffer.clear()
            buffer.get(array, offset, n)
        }
        fun readInts(array: IntArray?, offset: Int, count: Int = Int.MAX_VALUE, slot: Int = 0) {
            if (array == null) return
            val n = count(array.size, offset, count)
            val buffer = local.get().slots[slot]!!
            buffer.clear()
            buffer.asIntBuffer().get(array, offset, n)
        }
        fun readFloats(array: FloatArray?, offset: Int, count: Int = Int.MAX_VALUE, slot: Int = 0) {
            if (array == null) return
            val n = count(array.size, offset, count)
            val buffer = local.get().slots[slot]!!
            buffer.clear()
            buffer.asFloatBuffer().get(array, offset, n)
        }
    }
}
