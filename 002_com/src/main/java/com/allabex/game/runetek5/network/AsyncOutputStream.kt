package com.allabex.game.runetek5.network

import java.io.IOException
import java.io.OutputStream

/**
 * Writes to an output stream from its own daemon thread, so a caller's write only copies into a
 * ring buffer of the given capacity. A failed write is kept and raised on the caller's next write.
 */
class AsyncOutputStream(outputStream: OutputStream?, size: Int) : Runnable {

    private var output: OutputStream? = outputStream

    /** One extra slot keeps a full buffer distinct from an empty one. */
    private val capacity: Int = size + 1

    private val buffer: ByteArray = ByteArray(capacity)

    private var readPosition = 0

    private var writePosition = 0

    private var writeError: IOException? = null

    private var stopped = false

    private val thread: Thread = Thread(this)

    init {
        thread.isDaemon = true
        thread.priority = Thread.MAX_PRIORITY
        thread.start()
    }

    override fun run() {
        while (true) {
            var start: Int
            var length: Int
            synchronized(this) {
                while (true) {
                    if (writeError != null) {
                        // After a failed write the thread ends; write reports the kept error.
                        return
                    }
                    if (readPosition != writePosition) {
                        break
                    }
                    // stopped is only looked at once the buffer is empty, so stop drains
                    // everything first.
                    if (stopped) {
                        try {
                            output?.close()
                        } catch (e: IOException) {
                            writeError = e
                        }
                        return
                    }
                    try {
                        (this as Object).wait()
                    } catch (e: InterruptedException) {
                    }
                }
                start = readPosition
                // Only one contiguous run is taken. When the data wraps, this pass stops at the
                // buffer end and the rest goes on the next pass.
                length = if (writePosition >= readPosition) writePosition - readPosition else capacity - readPosition
            }
            // The write is done outside the lock so callers can keep adding bytes. write never
            // touches this run, because it is not counted as free.
            try {
                output!!.write(buffer, start, length)
                output!!.flush()
            } catch (e: IOException) {
                synchronized(this) {
                    writeError = e
                }
                return
            }
            synchronized(this) {
                // Space is freed only after the bytes are out, and notifyAll wakes anyone waiting
                // on this monitor.
                readPosition = (readPosition + length) % capacity
                (this as Object).notifyAll()
            }
        }
    }

    @Throws(IOException::class)
    fun write(length: Int, source: ByteArray?) {
        if (length < 0 || length > source!!.size) {
            throw IOException()
        }
        synchronized(this) {
            writeError?.let { throw IOException(it.toString()) }
            if (stopped) {
                throw IOException()
            }
            // With capacity 6, read 1 and write 4: 6 - 4 + 1 - 1 = 2 bytes free.
            val free = if (readPosition <= writePosition) capacity - writePosition + readPosition - 1 else readPosition - writePosition - 1
            // A write that does not fit fails at once rather than waiting for space.
            if (free < length) {
                throw IOException("")
            }
            if (writePosition + length <= capacity) {
                System.arraycopy(source, 0, buffer, writePosition, length)
            } else {
                // The copy is split at the buffer end, and the rest continues from index 0.
                val tail = capacity - writePosition
                System.arraycopy(source, 0, buffer, writePosition, tail)
                System.arraycopy(source, tail, buffer, 0, length - tail)
            }
            writePosition = (writePosition + length) % capacity
            (this as Object).notifyAll()
        }
    }

    /** Sends nothing more: later bytes go to a stream that fails, as on a dropped link. */
    fun reset() {
        output = DroppedOutputStream()
    }

    /** Lets the thread write what is buffered, then closes the stream and waits for the thread. */
    fun stop() {
        synchronized(this) {
            stopped = true
            (this as Object).notifyAll()
        }
        try {
            // The join returns once the thread has drained the buffer and closed the stream, or
            // ended on an error.
            thread.join()
        } catch (e: InterruptedException) {
        }
    }
}
