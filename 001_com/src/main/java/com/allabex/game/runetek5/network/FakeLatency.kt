package com.allabex.game.runetek5.network

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * `-Dobnoria.net.fakeRttMs=<ms>`: injects a fixed round-trip latency above the socket layer by wrapping a
 * connection's data streams.
 *
 * Absent/0 → [input]/[output] return their argument unchanged. The RTT is split evenly across the two
 * directions.
 */
object FakeLatency {
    @JvmField
    val rttMs: Long =
        System.getProperty("obnoria.net.fakeRttMs")?.toLongOrNull()?.coerceAtLeast(0) ?: 0

    /**
     * Sentinel compared by identity, never by contents; its zero due time is never waited on.
     */
    private val END = Chunk(ByteArray(0), 0)
    private const val BUFFER = 8 * 1024

    /**
     * Each direction gets half the RTT, so 101 ms gives 50 ms per side and 1 ms gives no delay at
     * all.
     */
    @JvmStatic
    fun input(stream: InputStream): InputStream =
        if (rttMs > 0) DelayedInput(stream, rttMs / 2) else stream

    @JvmStatic
    fun output(stream: OutputStream): OutputStream =
        if (rttMs > 0) DelayedOutput(stream, rttMs / 2) else stream

    private class Chunk(
        @JvmField val bytes: ByteArray,
        @JvmField val dueNanos: Long,
    )

    /**
     * Loops because sleep can return early; a due time already passed returns at once without
     * sleeping.
     */
    private fun sleepUntil(dueNanos: Long) {
        while (true) {
            val left = dueNanos - System.nanoTime()
            if (left <= 0) return
            TimeUnit.NANOSECONDS.sleep(left)
        }
    }

    /**
     * Inbound: a reader thread pulls bytes off [inner] as they arrive, stamps each read with now+delay, and
     * queues it; consumers take chunks in order and wait out each chunk's due time before serving its
     * bytes.
     */
    private class DelayedInput(
        private val inner: InputStream,
        oneWayMs: Long,
    ) : InputStream() {
        private val delayNanos: Long = TimeUnit.MILLISECONDS.toNanos(oneWayMs)
        private val queue = LinkedBlockingQueue<Chunk>()
        private var head: Chunk? = null
        private var offset: Int = 0

        @Volatile
        private var failure: IOException? = null

        init {
            Thread({
                val scratch = ByteArray(BUFFER)
                try {
                    while (true) {
                        val n =
                            try {
                                inner.read(scratch) // -1 at EOF
                            } catch (e: IOException) {
                                failure = e
                                break
                            }
                        if (n < 0) break
                        // Copies the n bytes read because scratch is reused by the next read.
                        queue.put(Chunk(scratch.copyOf(n), System.nanoTime() + delayNanos))
                    }
                } catch (_: InterruptedException) {
                    // interrupted during queue.put
                }
                // Queued after EOF, a read failure or interruption, so consumers always wake up
                // and stop.
                queue.put(END)
            }, "fake-latency-in").apply {
                isDaemon = true
                start()
            }
        }

        /** Returns a chunk with unread bytes (blocking for the next due one), or null at EOF. */
        private fun next(): Chunk? {
            val h = head
            if (h != null && offset < h.bytes.size) return h
            val chunk = queue.take()
            if (chunk === END) {
                // Put back so every later call also sees EOF instead of blocking forever on an
                // empty queue.
                queue.put(END) // keep reporting EOF to any later reader
                // A reader-thread failure is thrown only once all earlier chunks have been served.
                failure?.let { throw it }
                return null
            }
            // Waits only when a new chunk is taken, so its remaining bytes are served with no
            // further delay.
            sleepUntil(chunk.dueNanos)
            head = chunk
            offset = 0
            return chunk
        }

        override fun read(): Int {
            val h = next() ?: return -1
            return h.bytes[offset++].toInt() and 0xFF
        }

        override fun read(
            b: ByteArray,
            off: Int,
            len: Int,
        ): Int {
            // Zero-length reads return before next(), so they never block or report EOF.
            if (len == 0) return 0
            val h = next() ?: return -1
            val n = minOf(len, h.bytes.size - offset)
            h.bytes.copyInto(b, off, offset, offset + n)
            offset += n
            return n
        }

        /**
         * Counts only the current chunk, not bytes still queued or not yet due.
         */
        override fun available(): Int = head?.let { it.bytes.size - offset } ?: 0

        override fun close() {
            inner.close()
        }
    }

    /**
     * Outbound: writes are stamped with now+delay and queued; a writer thread drains them in order,
     * sleeping until each write's due time before forwarding it to [inner]. [flush] only reports a failure
     * from the writer thread.
     */
    private class DelayedOutput(
        private val inner: OutputStream,
        oneWayMs: Long,
    ) : OutputStream() {
        private val delayNanos: Long = TimeUnit.MILLISECONDS.toNanos(oneWayMs)
        private val queue = LinkedBlockingQueue<Chunk>()

        @Volatile
        private var failure: IOException? = null

        init {
            Thread({
                try {
                    while (true) {
                        val chunk = queue.take()
                        // Chunks queued before close are still written; chunks queued after END
                        // are never sent.
                        if (chunk === END) return@Thread
                        sleepUntil(chunk.dueNanos)
                        inner.write(chunk.bytes)
                        // Flush only when caught up, so a burst of writes goes out together.
                        if (queue.isEmpty()) inner.flush()
                    }
                } catch (e: IOException) {
                    failure = e
                } catch (_: InterruptedException) {
                }
            }, "fake-latency-out").apply {
                isDaemon = true
                start()
            }
        }

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(
            b: ByteArray,
            off: Int,
            len: Int,
        ) {
            // Errors from the writer thread surface on the next write or flush, not on the write
            // that caused them.
            failure?.let { throw it }
            // Copies the range so the caller may reuse its array after write returns.
            if (len > 0) queue.put(Chunk(b.copyOfRange(off, off + len), System.nanoTime() + delayNanos))
        }

        override fun flush() {
            failure?.let { throw it }
        }

        override fun close() {
            // Ends the writer thread after it drains earlier chunks, though inner is closed right
            // away and may cut them off.
            queue.put(END)
            inner.close()
        }
    }
}
