package belrebex.memory.heap

import belrebex.memory.Buffer
import belrebex.memory.Source
import java.lang.ref.Cleaner

import org.lwjgl.system.MemoryUtil

/**
 * A block of native memory taken from a [NativeHeap]; it can be filled from arrays or from another
 * [Source], and read by its address until [deallocateBuffer].
 */
class NativeHeapBuffer internal constructor(
    @JvmField val nativeHeap: NativeHeap,
    address: Long,
    override val size: Int,
    @JvmField val direct: Boolean,
) : Buffer, Source {

    private var address: Long = address

    internal var cleanable: Cleaner.Cleanable? = null

    override val bufferAddress: Long
        get() {
            // Address 0 marks a freed buffer; reading it afterwards throws instead of handing out
            // a dangling pointer.
            if (address == 0L) throw IllegalStateException()
            return address
        }

    val isAllocated: Boolean
        get() = address != 0L

    /** Writes [bufSize] bytes of [bytes] from [mem] to [offset] in this buffer. */
    override fun put(bytes: ByteArray, mem: Int, offset: Int, bufSize: Int) {
        // Both ranges are checked here, because the native view made below has no bounds of its
        // own past this block.
        if (address == 0L || mem < 0 || mem + bufSize > bytes.size || offset < 0 || offset + bufSize > size) {
            throw RuntimeException()
        }
        if (bufSize > 0) MemoryUtil.memByteBuffer(address + offset, bufSize).put(bytes, mem, bufSize)
    }

    /** Reads [count] bytes at [offset] in this buffer into [bytes] from [mem]. */
    fun get(bytes: ByteArray, mem: Int, offset: Int, count: Int) {
        if (address == 0L || mem < 0 || mem + count > bytes.size || offset < 0 || offset + count > size) {
            throw RuntimeException()
        }
        if (count > 0) MemoryUtil.memByteBuffer(address + offset, count).get(bytes, mem, count)
    }

    /** Copies the whole of [source], up to this buffer's size, to the start of this buffer. */
    fun copy(source: Source) {
        // Only the shorter length is copied: a 64-byte source into a 32-byte buffer copies 32.
        // Either side being freed throws.
        nativeHeap.copy(bufferAddress, source.bufferAddress, minOf(size, source.size))
    }

    fun deallocateBuffer() {
        if (address == 0L) return
        // Cleared first, so a second call returns at once. clean() then frees the block, and the
        // cleaner will not free it again.
        address = 0L
        nativeHeap.release(this)
        cleanable?.clean()
        cleanable = null
    }
}
