package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.graphics.hd.HdToolkit
import com.allabex.game.runetek5.graphics.hd.gl.CoreGl
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import java.util.TreeMap

/**
 * A stream of uploads suballocated from one large buffer.
 *
 * Regions are placed at a write cursor, aligned to [ALIGN] bytes. When a region would not fit, or
 * more than half the buffer was used before the frame started, the buffer is orphaned: its storage
 * is reallocated, the cursor wraps back to zero and the generation is bumped, so regions placed
 * earlier re-upload their CPU copy when next used.
 */
internal class HdDynamicStream(private val toolkit: HdToolkit, private val target: Int) {

    /** Set when the next placement should orphan the buffer. */
    private var orphanNext = false

    /** Byte offset of write cursor into [handle]. */
    private var offset = 0

    /** Offset to size of the regions written since the last orphan. */
    private val written = TreeMap<Int, Int>()

    /** Bumped on orphan, so a range placed in an earlier buffer knows it is stale. */
    private var generation = 0

    /**
     * GL buffer name; 0 means no storage exists yet, and it is created on the first placement.
     */
    private var handle = 0

    /**
     * An allocated region of the stream, keeping a CPU copy of its bytes so it can be placed again
     * after the buffer was orphaned.
     */
    open inner class Range {
        fun id(): Int = handle

        @JvmField var address = 0L
        @JvmField var size = 0

        /** Generation [bytes] was last copied to. */
        @JvmField var written = -1
        @JvmField var bytes = ByteArray(0)

        /** Re-upload the CPU copy if this is not the live generation. */
        fun ensureCurrent() {
            // A range with size 0 is never re-placed, so it keeps whatever address it had.
            if (written != generation && size > 0) place(this)
        }
    }

    /**
     * Schedule an orphan when more than half the buffer is in use. Call once per frame before the
     * first [Range] is written.
     */
    fun startFrame() {
        // Orphaning at frame start keeps the new frame from writing into storage the previous
        // frame may still be drawing from.
        if (offset > CAPACITY / 2) orphanNext = true
    }

    /** Append [data] to the stream and record the region's offset in [range]. */
    fun write(range: Range, data: ByteArray, size: Int) {
        // Grows by at least half again, so repeated slightly larger writes do not reallocate every
        // time.
        if (range.bytes.size < size) range.bytes = ByteArray(maxOf(size, range.bytes.size * 3 / 2))
        System.arraycopy(data, 0, range.bytes, 0, size)
        range.size = size
        place(range)
    }

    private fun place(range: Range) {
        if (handle == 0) {
            val ids = IntArray(1)
            HdGl.glGenBuffersARB(1, ids, 0)
            handle = ids[0]
            handles.add(CoreGl.bufferName(handle))
            bind(range)
            HdGl.glBufferDataARBub(target, CAPACITY, null, 0, HdGl.GL_STREAM_DRAW)
        }
        val size = range.size
        // The orphanNext condition is skipped when offset is already 0, because nothing would be
        // freed; a size above CAPACITY still goes through.
        if (offset + size > CAPACITY || orphanNext && offset > 0) {
            // Orphan: reallocate the storage and restart the cursor at zero.
            HdGl.shadows?.beforeStreamOrphan(CoreGl.bufferName(handle), written)
            written.clear()
            // Rebinding through the range puts the stream's buffer on the target before it is
            // reallocated.
            bind(range)
            HdGl.glBufferDataARBub(target, CAPACITY, null, 0, HdGl.GL_STREAM_DRAW)
            offset = 0
            generation++
            orphans++
            orphanNext = false
        }
        bind(range)
        HdGl.glBufferSubDataARBub(target, offset, size, range.bytes, 0)
        written[offset] = size
        range.address = offset.toLong()
        range.written = generation
        // Rounds up to a multiple of 64, e.g. offset 100 plus size 30 moves the cursor to 192.
        offset = (offset + size + ALIGN - 1) / ALIGN * ALIGN
    }

    private fun bind(range: Range) {
        if (target == ARRAY) {
            // The cast fails unless an ARRAY stream is only given VertexRange objects and an
            // ELEMENTS stream only ElementRange objects.
            toolkit.setArrayBuffer(range as ArrayBufferGL)
        } else {
            toolkit.setElementsBuffer(range as ElementsBufferGL)
        }
    }

    fun release() {
        if (handle != 0) {
            HdGl.glDeleteBuffersARB(1, intArrayOf(handle), 0)
            // Resetting to 0 means a later placement allocates a fresh buffer.
            handle = 0
            written.clear()
            offset = 0
            generation++
        }
    }

    inner class VertexRange : Range(), ArrayBufferGL {
        override var stride = 0

        override val id: Int get() = id()
        override val bufferAddress: Long get() = address
        override fun putArray(stride: Int, data: ByteArray, size: Int) {
            this.stride = stride
            write(this, data, size)
        }
    }

    inner class ElementRange : Range(), ElementsBufferGL {
        override val id: Int get() = id()
        override val bufferAddress: Long get() = address

        // 5123 = GL_UNSIGNED_SHORT
        fun getIndexType(): Int = 5123
        override fun putElements(data: ByteArray, size: Int) = write(this, data, size)
    }

    companion object {
        const val ARRAY = 34962
        const val ELEMENTS = 34963

        private const val CAPACITY = 16 * 1024 * 1024
        private const val ALIGN = 64

        /** Buffer names created by any stream. */
        @JvmStatic
        val handles = HashSet<Int>()

        /** Orphans so far. */
        @JvmStatic
        var orphans = 0
            /**
             * Counts orphans across all streams, never reset.
             */
            private set

    }
}
