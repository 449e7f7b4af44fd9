package com.allabex.game.runetek5.network

import com.allabex.game.runetek5.client.Client
import java.io.IOException

/**
 * A byte connection to a server. Reads never block: they hand out what has arrived. The
 * companion's [connection] is the connection of the client's current [BufferedConnectionContext].
 */
abstract class Connection {

    @Throws(IOException::class)
    abstract fun write(length: Int, buffer: ByteArray?)

    /** Stops the traffic without closing the socket, as if the link had dropped. */
    abstract fun breakConnection()

    abstract fun close()

    @Throws(IOException::class)
    abstract fun read(length: Int, offset: Int, buffer: ByteArray?): Int

    @Throws(IOException::class)
    abstract fun hasAvailable(n: Int): Boolean

    /** Free room in the incoming buffer, or -1 once the incoming side has failed. */
    abstract fun getInstreamCapacityLeft(): Int

    protected open fun finalize() {
    }

    /**
     * The argument order differs from the abstract write; this only forwards to it.
     */
    @Throws(IOException::class)
    fun write(buffer: ByteArray?, length: Int) {
        write(length, buffer)
    }

    /**
     * Offset and length swap places compared with the abstract read; this only forwards to it.
     */
    @Throws(IOException::class)
    fun read(buffer: ByteArray?, offset: Int, length: Int): Int {
        return read(length, offset, buffer)
    }

    @Throws(IOException::class)
    fun available(n: Int): Boolean {
        return hasAvailable(n)
    }

    /**
     * Only breaks the traffic; the socket stays open until close.
     */
    fun drop() {
        breakConnection()
    }

    companion object {
        @JvmStatic
        var connection: Connection?
            get() = Client.connectionContext!!.connection
            set(value) {
                Client.connectionContext!!.connection = value
            }

        /** The file server (js5) connection, kept while the cache is switched. */
        @JvmField
        var updateConnection: Connection? = null
    }
}
