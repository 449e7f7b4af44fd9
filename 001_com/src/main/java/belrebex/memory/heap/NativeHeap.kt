package belrebex.memory.heap

import java.lang.ref.Cleaner
import java.util.Collections
import java.util.WeakHashMap

import org.lwjgl.system.MemoryUtil

/**
 * Native memory for the toolkits' vertex and index data, handed out as [NativeHeapBuffer]s.
 * [size] is the budget the heap was made with; every buffer is its own zeroed native block, freed
 * by [NativeHeapBuffer.deallocateBuffer], by [deallocate] for all at once, or when the buffer is
 * no longer reachable.
 */
class NativeHeap(@JvmField val size: Int) {

    /**
     * Weak keys, so the heap never keeps a dropped buffer reachable and the cleaner can still free
     * its block.
     */
    private val live: MutableSet<NativeHeapBuffer> =
        Collections.newSetFromMap(WeakHashMap<NativeHeapBuffer, Boolean>())

    @Volatile
    var isAllocated = true
        private set

    /** Bytes held by the live buffers. */
    var allocatedBytes = 0L
        private set

    /** A buffer of [capacity] bytes; [direct] buffers are meant to be written in place by the caller. */
    @Synchronized
    fun createBuffer(capacity: Int, direct: Boolean): NativeHeapBuffer {
        if (!isAllocated) throw IllegalStateException()
        // A zero-capacity buffer still gets a one-byte block, so its address is never 0, which
        // marks a freed buffer. The block comes back zeroed.
        val block = Block(MemoryUtil.nmemCallocChecked(1L, maxOf(capacity, 1).toLong()))
        val buffer = NativeHeapBuffer(this, block.address, capacity, direct)
        // The action holds only the address, not the buffer; otherwise the buffer would stay
        // reachable and never be cleaned.
        buffer.cleanable = CLEANER.register(buffer, block)
        live.add(buffer)
        allocatedBytes += capacity
        return buffer
    }

    /** Copies [size] bytes from [source] to [destination]. */
    fun copy(destination: Long, source: Long, size: Int) {
        if (size <= 0) return
        MemoryUtil.memCopy(source, destination, size.toLong())
    }

    @Synchronized
    internal fun release(buffer: NativeHeapBuffer) {
        // A buffer already released is not in the set, so its bytes are never subtracted twice.
        if (live.remove(buffer)) allocatedBytes -= buffer.size
    }

    /** Frees every buffer still held; the heap hands out no more. */
    @Synchronized
    fun deallocate() {
        if (!isAllocated) return
        isAllocated = false
        // Iterates over a copy, because deallocateBuffer calls release, which removes the buffer
        // from the set.
        for (buffer in live.toList()) buffer.deallocateBuffer()
        live.clear()
        allocatedBytes = 0L
    }

    /** A native block, freed once by its buffer or by the cleaner. */
    internal class Block(@JvmField val address: Long) : Runnable {
        override fun run() {
            MemoryUtil.nmemFree(address)
        }
    }

    companion object {
        private val CLEANER: Cleaner = Cleaner.create()
    }
}
