/*
 * Wraps a connected socket as a Connection. Its reads come from a buffer that a background thread
 * fills, and its writes go through a buffered output stream of the same capacity. Each Connection
 * method delegates to one of the two streams. close shuts the socket first and then stops both
 * streams.
 */
package com.allabex.game.runetek5.network

import java.io.IOException
import java.net.Socket

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!gea")
class AsyncConnection @Throws(IOException::class) constructor(@OriginalArg(0) socket2: Socket?, @OriginalArg(1) capacity: Int) : Connection() {

    @OriginalMember(owner = "client!gea", name = "k", descriptor = "Ljava/net/Socket;")
    private val socket: Socket;

    @OriginalMember(owner = "client!gea", name = "i", descriptor = "Lclient!gha;")
    private val inputStream: AsyncInputStream

    @OriginalMember(owner = "client!gea", name = "l", descriptor = "Lclient!rha;")
    private val outputStream: AsyncOutputStream

    init {
        // A null socket fails here with NullPointerException, so create(null) throws rather than
        // returning null.
        this.socket = socket2!!

        // Socket reads that stall for 30 seconds throw an IOException, which the input stream's
        // reader thread records as its read error.
        socket.soTimeout = 30000
        // Disabling Nagle's algorithm sends small writes at once instead of holding them back to
        // merge.
        socket.tcpNoDelay = true

        // Both stream wrappers take the same capacity. The input wrapper starts its own daemon
        // reader thread when it is constructed.
        // With obnoria.net.fakeRttMs set, both streams carry its latency (FakeLatency).
        inputStream = AsyncInputStream(FakeLatency.input(socket.getInputStream()), capacity)
        outputStream = AsyncOutputStream(FakeLatency.output(socket.getOutputStream()), capacity)
    }

    @OriginalMember(owner = "client!gea", name = "a", descriptor = "(III[B)V")
    @Throws(IOException::class)
    override fun write(@OriginalArg(2) length: Int, @OriginalArg(3) buffer: ByteArray?) {
        outputStream.write(length, buffer)
    }

    @OriginalMember(owner = "client!gea", name = "a", descriptor = "(I)V")
    override fun breakConnection() {
        this.inputStream.drop()
        this.outputStream.reset()
    }

    @OriginalMember(owner = "client!gea", name = "a", descriptor = "(B)V")
    override fun close() {
        try {
            // Closing the socket first makes a pending socket read fail. The reader thread that
            // inputStream.shutdown() joins can then finish instead of waiting on the socket.
            socket.close()
        } catch (e: IOException) {
            // close quietly
        }

        inputStream.shutdown()

        outputStream.stop()
    }

    @OriginalMember(owner = "client!gea", name = "a", descriptor = "(IIB[B)I")
    @Throws(IOException::class)
    override fun read(@OriginalArg(0) length: Int, @OriginalArg(1) offset: Int, @OriginalArg(3) buffer: ByteArray?): Int {
        // Copies up to length buffered bytes and returns how many it copied. It returns 0 when
        // nothing is buffered yet.
        return inputStream.read(length, offset, buffer)
    }

    @OriginalMember(owner = "client!gea", name = "a", descriptor = "(II)Z")
    @Throws(IOException::class)
    override fun hasAvailable(@OriginalArg(0) n: Int): Boolean {
        // n must lie between 1 and the capacity this connection was built with, or an IOException
        // is thrown.
        return inputStream.available(n)
    }

    override fun getInstreamCapacityLeft(): Int {
        // Returns the number of buffered unread bytes, not free space. It returns -1 once those
        // bytes are drained after a read failure.
        return inputStream.capacityLeft()
    }

    @OriginalMember(owner = "client!gea", name = "finalize", descriptor = "()V")
    override fun finalize() {
        close()
    }

    companion object {
        @OriginalMember(owner = "client!pk", name = "a", descriptor = "(Ljava/net/Socket;BI)Lclient!ss;")
        @JvmStatic
        @Throws(IOException::class)
        fun create(@OriginalArg(0) socket: Socket?): Connection? {
            // Same as createAsyncConnection with a buffer capacity of 7500 bytes.
            return AsyncConnection(socket, 7500)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createAsyncConnection(socket: Socket?, capacity: Int): Connection {
            return AsyncConnection(socket, capacity)
        }
    }
}
