package com.allabex.game.runetek5.network

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A socket being opened on its own thread. [status] is 0 while connecting, 1 once [result] holds
 * the connected socket, 2 when the connection failed.
 */
class SocketRequest(host: String, port: Int) : Runnable {

    private val address: String = host

    private val targetPort: Int = port

    @Volatile
    @JvmField
    var status: Int = 0

    @Volatile
    @JvmField
    var result: Any? = null

    init {
        val thread = Thread(this, "socket-request")
        // Daemon, so a pending connect does not keep the JVM running.
        thread.isDaemon = true
        thread.start()
    }

    override fun run() {
        val socket = Socket()
        try {
            // Gives up after 10 seconds, which sets status 2.
            socket.connect(InetSocketAddress(address, targetPort), CONNECT_TIMEOUT_MS)
            // result is set before status, so a reader that sees 1 finds the socket.
            result = socket
            status = 1
        } catch (e: IOException) {
            try {
                socket.close()
            } catch (ignored: IOException) {
            }
            status = 2
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10000
    }
}
