/*
 * Buffers a blocking InputStream through a ring buffer. A daemon thread started in the constructor
 * reads into the buffer while callers drain it with read, available and capacityLeft. Both sides
 * share readPosition, bufferPointer and readError under this object's monitor, and read notifies
 * the reader after freeing space. One slot always stays empty, so equal positions mean an empty
 * buffer. A read failure, end of stream or shutdown is stored in readError and reaches callers
 * only after the bytes already buffered are consumed.
 */
package com.allabex.game.runetek5.network

import com.allabex.game.runetek5.DroppedInputStream
import com.allabex.game.runetek5.core.util.Arrays

import java.io.EOFException
import java.io.IOException
import java.io.InputStream

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

import unnamed.canBlock
import unnamed.lockNotifyAll
import unnamed.lockWait
import unnamed.runLoop

@OriginalClass("client!gha")
class AsyncInputStream(@OriginalArg(0) inputStream: InputStream?, @OriginalArg(1) size: Int) : Runnable {

    /**
     * Once this is non-null, the reader thread stops at its next check.
     */
    @OriginalMember(owner = "client!gha", name = "o", descriptor = "Ljava/io/IOException;")
    private var readError: IOException? = null

    /**
     * Index of the next byte the consumer takes.
     */
    @OriginalMember(owner = "client!gha", name = "k", descriptor = "I")
    private var readPosition = 0

    /**
     * Index where the reader thread writes next.
     */
    @OriginalMember(owner = "client!gha", name = "m", descriptor = "I")
    private var bufferPointer = 0

    @OriginalMember(owner = "client!gha", name = "a", descriptor = "I")
    private val capacity: Int

    @OriginalMember(owner = "client!gha", name = "c", descriptor = "Ljava/io/InputStream;")
    private var input: InputStream?

    @OriginalMember(owner = "client!gha", name = "i", descriptor = "[B")
    private val buffer: ByteArray

    @OriginalMember(owner = "client!gha", name = "l", descriptor = "Ljava/lang/Thread;")
    private val executingThread: Thread

    init {
        // One extra slot lets size bytes fit while one slot stays empty.
        capacity = size + 1

        input = inputStream
        buffer = ByteArray(capacity)
        executingThread = Thread(this)
        executingThread.isDaemon = true

        executingThread.start()
    }

    @OriginalMember(owner = "client!gha", name = "a", descriptor = "(I)V")
    fun shutdown() {
        synchronized(this) {
            // An earlier real failure is kept. The empty-message error only marks shutdown.
            if(readError == null) {
                readError = IOException("")
            }

            lockNotifyAll(this)
        }
        try {
            // If the reader is blocked inside input.read, join waits until that call returns.
            executingThread.join()
        } catch (e: InterruptedException) {
        }
    }

    @OriginalMember(owner = "client!gha", name = "run", descriptor = "()V")
    override fun run() {
        runLoop(
            { true },
            this::runStep,
            { throw it },
            {}
        )
    }

    private fun runStep(): Boolean {
        var length = 0
        var bytesRead = 0
        synchronized(this) {
            while (true) {
                if (readError != null) {
                    return false
                }
                // The reader may fill up to the array end or up to one slot before readPosition.
                // It never fills the last free slot, because that would make the pointers equal;
                // equal pointers mean an empty buffer, which fills to the array end.
                length = if (readPosition == 0) {
                    // Example with capacity 8: readPosition 0 and bufferPointer 5 give 2, filling
                    // slots 5 and 6 and leaving 7 empty. readPosition 3 and bufferPointer 5 give
                    // 3, filling slots 5 to 7.
                    capacity - bufferPointer - 1
                } else if (readPosition < bufferPointer) {
                    capacity - bufferPointer
                } else if (readPosition == bufferPointer) {
                    capacity - bufferPointer
                } else {
                    readPosition - bufferPointer - 1
                }

                if (length > 0) {
                    bytesRead = 0
                    break
                }

                if (!canBlock) {
                    return true
                }
                try {
                    // Called when the buffer is full. read() notifies on this same monitor after
                    // it consumes bytes.
                    lockWait(this)
                } catch (e: InterruptedException) {

                }
            }
        }
        try {
            // The blocking read runs outside the monitor so read() and available() can drain the
            // buffer at the same time. It writes only from bufferPointer onward, into slots the
            // consumer does not read yet.
            bytesRead = input!!.read(buffer, bufferPointer, length)
            // End of stream is turned into an EOFException so it is recorded like any other
            // failure.
            if (bytesRead == -1) {
                throw EOFException()
            }
        } catch (e: IOException) {
            synchronized(this) {
                readError = e
            }
            return false
        }
        // Wraps to 0 at the array end: bufferPointer 5 plus 3 bytes with capacity 8 gives 0.
        synchronized(this) { bufferPointer = (bytesRead + bufferPointer) % capacity }
        return true
    }


    @OriginalMember(owner = "client!gha", name = "a", descriptor = "(III[B)I")
    @Throws(IOException::class)
    fun read(@OriginalArg(0) length: Int, @OriginalArg(1) offset: Int, @OriginalArg(3) destination: ByteArray?): Int {
        var length = length
        // A null destination fails here with NullPointerException.
        if (length < 0 || offset < 0 || offset + length > destination!!.size) {
            throw IOException()
        }
        return synchronized(this) {
            var availableBytes = 0
            availableBytes = if (bufferPointer >= readPosition) {
                bufferPointer - readPosition
            } else {
                capacity + bufferPointer - readPosition
            }
            if (length > availableBytes) {
                length = availableBytes
            }
            val error = readError
            // The stored error is raised only when nothing is left to hand out. It is raised as a
            // new IOException whose message is the error's toString.
            if (length == 0 && error != null) {
                throw IOException(error.toString())
            }
            // Example with capacity 8, readPosition 6 and length 4: 2 bytes come from slots 6 and
            // 7, then 2 from slots 0 and 1.
            if (capacity < length + readPosition) {
                val tailLength = capacity - readPosition
                Arrays.copy(buffer, readPosition, destination, offset, tailLength)
                Arrays.copy(buffer, 0, destination, offset + tailLength, length - tailLength)
            } else {
                Arrays.copy(buffer, readPosition, destination, offset, length)
            }
            readPosition = (readPosition + length) % capacity
            // Notifies on the monitor the reader thread waits on when the buffer is full.
            lockNotifyAll(this)
            length
        }
    }

    @OriginalMember(owner = "client!gha", name = "c", descriptor = "(I)V")
    fun drop() {
        // This is not synchronized. The reader thread uses the replacement on its next read call,
        // while a read already in progress continues on the old stream.
        input = DroppedInputStream()
    }

    @OriginalMember(owner = "client!gha", name = "a", descriptor = "(IZ)Z")
    @Throws(IOException::class)
    fun available(@OriginalArg(0) length: Int): Boolean {
        // At most capacity - 1 bytes can ever be buffered, so larger requests are rejected.
        if (length <= 0 || length >= capacity) {
            throw IOException()
        }
        return synchronized(this) {
            var availableBytes = 0
            availableBytes = if (bufferPointer < readPosition) {
                capacity + bufferPointer - readPosition
            } else {
                bufferPointer - readPosition
            }
            if (availableBytes < length) {
                val error = readError
                if (error != null) {
                    throw IOException(error.toString())
                }
                return@synchronized false
            }
            true
        }
    }

    /** Bytes buffered and not yet read, or -1 once they are used up and reading has failed. */
    fun capacityLeft(): Int {
        return synchronized(this) {
            val buffered = if (bufferPointer < readPosition) capacity + bufferPointer - readPosition else bufferPointer - readPosition
            if (buffered == 0 && readError != null) -1 else buffered
        }
    }
}
