package com.obnoria.crash

import java.io.OutputStream
import java.io.PrintStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Tees `System.out` and `System.err` into a bounded in-memory ring of the most recent
 * console lines, optionally handing the console writes to a background writer thread.
 */
object ConsoleRecorder {

    private const val CAPACITY = 400
    private const val MAX_LINE_LENGTH = 300

    private val lines = ArrayDeque<String>(CAPACITY)
    private val stamp = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

    // Asynchronous logging: caller threads submit a copy of the bytes and return, and a daemon
    // writer delivers them to the real streams. Storage is bounded and never blocks its caller:
    // when the writer falls more than 4 MB behind, new bytes are discarded and one error line
    // accounts for the loss. Disable with `-Dperf.asynclog=off` (or `false`/`0`) for fully
    // synchronous logging.
    @JvmField
    val ASYNC = run {
        val value = System.getProperty("perf.asynclog") ?: "on"
        value.trim().lowercase() !in setOf("off", "false", "0")
    }

    private const val QUEUE_BYTES = 4L * 1024 * 1024

    private class Chunk(val sink: Sink?, val bytes: ByteArray?, val len: Int, val atMillis: Long, val done: CountDownLatch?)
    private interface Sink { fun deliver(bytes: ByteArray, len: Int, atMillis: Long); fun flushTarget() }

    private class LogWriter private constructor() : Runnable {
        private val queue = LinkedBlockingQueue<Chunk>()
        private val pendingBytes = AtomicLong()
        private val droppedWrites = AtomicLong()
        private val droppedBytes = AtomicLong()
        private val touched = LinkedHashSet<Sink>()
        @Volatile private var thread: Thread? = null
        @Volatile var errSink: Sink? = null

        fun submit(sink: Sink, b: ByteArray, off: Int, len: Int) {
            if (len <= 0) return
            // The counter is raised before the check so concurrent callers cannot both slip under
            // the limit; a rejected write takes its bytes back out and is only counted for the
            // later drop report.
            if (pendingBytes.addAndGet(len.toLong()) > QUEUE_BYTES) {
                pendingBytes.addAndGet(-len.toLong())
                droppedWrites.incrementAndGet()
                droppedBytes.addAndGet(len.toLong())
                return
            }
            queue.offer(Chunk(sink, b.copyOfRange(off, off + len), len, System.currentTimeMillis(), null))
        }

        fun drain(timeoutMs: Long) {
            val t = thread ?: return
            // Waiting on the writer from its own thread would deadlock, and a dead writer would
            // never count the latch down.
            if (Thread.currentThread() === t || !t.isAlive) return
            val done = CountDownLatch(1)
            queue.offer(Chunk(null, null, 0, 0L, done))
            try { done.await(timeoutMs, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        }

        override fun run() {
            while (true) {
                // An interrupt must not end the writer; it keeps taking chunks until the JVM
                // exits.
                val c = try { queue.take() } catch (_: InterruptedException) { continue }
                deliver(c)
                // Flushing only once the queue is empty batches many small writes into one flush
                // of each stream that received data.
                if (queue.isEmpty()) {
                    reportDrops()
                    flushTouched()
                }
            }
        }

        private fun deliver(c: Chunk) {
            val done = c.done
            if (done != null) {
                // A drain marker is released only after every chunk queued before it has been
                // delivered and flushed, since the queue is first in, first out.
                reportDrops(); flushTouched(); done.countDown(); return
            }
            // Bytes leave the pending total when taken off the queue, not when submitted, so the 4
            // MB limit measures what the writer has yet to process.
            pendingBytes.addAndGet(-c.len.toLong())
            val sink = c.sink ?: return
            try {
                sink.deliver(c.bytes!!, c.len, c.atMillis)
                touched.add(sink)
            } catch (_: Throwable) {}
        }

        private fun flushTouched() {
            if (touched.isEmpty()) return
            for (s in touched) {
                try { s.flushTarget() } catch (_: Throwable) {}
            }
            touched.clear()
        }

        private fun reportDrops() {
            val writes = droppedWrites.getAndSet(0)
            if (writes == 0L) return
            val bytes = droppedBytes.getAndSet(0)
            val message = "[Log] dropped $writes writes ($bytes bytes): the log writer fell more than 4 MB behind\n"
                .toByteArray(Charsets.UTF_8)
            // Drop reports go through the error tee directly, bypassing the queue, so they appear
            // even while the queue is full.
            try { errSink?.deliver(message, message.size, System.currentTimeMillis()); errSink?.let { touched.add(it) } } catch (_: Throwable) {}
        }

        companion object {
            fun start(): LogWriter {
                val w = LogWriter()
                val t = Thread(w, "log-writer").apply { isDaemon = true; priority = Thread.NORM_PRIORITY }
                w.thread = t
                t.start()
                // On shutdown, give the writer up to two seconds to deliver what is still queued;
                // the daemon thread itself dies with the JVM.
                Runtime.getRuntime().addShutdownHook(Thread({ w.drain(2000L) }, "log-writer-flush"))
                return w
            }
        }
    }

    /** Stream decorator writing accepted bytes asynchronously; returns [target] itself when async logging is off. */
    @JvmStatic
    fun async(target: OutputStream): OutputStream {
        val w = writer ?: return target
        return object : OutputStream(), Sink {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) = w.submit(this, b, off, len)
            override fun flush() { /* batched: pushed by the writer after the queue drains */ }
            override fun close() { w.drain(1000L); target.close() }
            override fun deliver(bytes: ByteArray, len: Int, atMillis: Long) = target.write(bytes, 0, len)
            override fun flushTarget() = target.flush()
        }
    }

    /** Wait up to [timeoutMs] for queued console bytes to be delivered. */
    @JvmStatic
    @JvmOverloads
    fun flush(timeoutMs: Long = 1000L) = writer?.drain(timeoutMs) ?: Unit

    @Volatile private var writer: LogWriter? = null

    @Volatile private var installed = false

    /** Start recording and redirect `System.out`/`System.err` through the tee. Idempotent. */
    fun install() {
        if (installed) return
        installed = true

        // Start the writer first so both tees hand their bytes to it.
        writer = if (ASYNC) LogWriter.start() else null
        // Each PrintStream autoflushes, but with a writer its flush is a no-op, so output still
        // leaves in batches.
        System.setOut(PrintStream(Tee(System.out, isError = false, writer), true))
        System.setErr(PrintStream(Tee(System.err, isError = true, writer), true))
    }

    fun record(text: String, isError: Boolean) = record(text, isError, System.currentTimeMillis())

    /** [atMillis] is the capture time; lines are stamped with it rather than with the delivery time. */
    private fun record(text: String, isError: Boolean, atMillis: Long) {
        val trimmed = text.trimEnd('\n', '\r')
        if (trimmed.isEmpty()) return
        // Lines that already begin with a "yyyy-MM-dd " date carry their own timestamp; don't add another.
        val alreadyStamped = trimmed.length > 10 && trimmed[4] == '-' && trimmed[7] == '-' && trimmed[10] == ' '
        val stampPrefix = if (alreadyStamped) "" else "${stamp.format(Instant.ofEpochMilli(atMillis))} "
        val marker = if (isError) "! " else "  "
        // Truncation applies after the stamp and marker are added, so long lines lose text from
        // the end.
        val line = (stampPrefix + marker + trimmed).take(MAX_LINE_LENGTH)
        synchronized(lines) {
            // Once 400 lines are held, each new line evicts the oldest.
            if (lines.size >= CAPACITY) lines.removeFirst()
            lines.addLast(line)
        }
    }

    /** Most recent lines, oldest first. */
    fun snapshot(): List<String> {
        // Let queued output reach the ring first.
        flush(500)
        synchronized(lines) { return lines.toList() }
    }

    private class Tee(
            private val target: PrintStream,
            private val isError: Boolean,
            private val writer: LogWriter?,
    ) : OutputStream(), Sink {

        private val buffer = StringBuilder()
        /**
         * Only the stderr tee registers as the error sink, so drop reports reach stderr and its
         * ring lines carry the error marker.
         */
        init { if (isError) writer?.errSink = this }

        override fun write(b: Int) {
            val w = writer
            if (w != null) {
                w.submit(this, byteArrayOf(b.toByte()), 0, 1)
                return
            }
            target.write(b)
            val c = b.toChar()
            // Single-byte writes are cast to a char, so a multi-byte UTF-8 character written one
            // byte at a time is recorded as separate garbled chars.
            if (c == '\n') flushLine(System.currentTimeMillis()) else buffer.append(c)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            val w = writer
            if (w != null) { w.submit(this, b, off, len); return }
            target.write(b, off, len)
            recordText(String(b, off, len, Charsets.UTF_8), System.currentTimeMillis())
        }

        override fun deliver(bytes: ByteArray, len: Int, atMillis: Long) {
            target.write(bytes, 0, len)
            recordText(String(bytes, 0, len, Charsets.UTF_8), atMillis)
        }

        override fun flushTarget() { target.flush() }

        /**
         * With a writer present, flushing is left to the writer after its queue drains, so a flush
         * here would race it.
         */
        override fun flush() { if (writer == null) target.flush() }

        private fun recordText(text: String, atMillis: Long) {
            var start = 0
            while (true) {
                val newline = text.indexOf('\n', start)
                // Text after the last newline stays buffered until a later write completes the
                // line.
                if (newline == -1) { buffer.append(text, start, text.length); return }
                buffer.append(text, start, newline)
                flushLine(atMillis)
                start = newline + 1
            }
        }

        private fun flushLine(atMillis: Long) {
            if (buffer.isNotEmpty()) {
                val line = buffer.toString()
                record(line, isError, atMillis)
                buffer.setLength(0)
            }
        }
    }
}
