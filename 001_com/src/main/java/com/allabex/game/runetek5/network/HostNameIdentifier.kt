package com.allabex.game.runetek5.network

import java.net.InetAddress

/** Looks up the host name of an IPv4 address (given as an int) when run on its own thread. */
class HostNameIdentifier(private val ip: Int) : Runnable {

    /** The name found, or null until the lookup finishes (or when it fails). */
    @Volatile
    @JvmField
    var hostName: String? = null

    fun getHostName(): String? = hostName

    override fun run() {
        try {
            // Most significant byte first, so 0x7F000001 gives 127.0.0.1.
            val bytes = byteArrayOf((ip ushr 24).toByte(), (ip ushr 16).toByte(), (ip ushr 8).toByte(), ip.toByte())
            hostName = InetAddress.getByAddress(bytes).hostName
        } catch (e: Exception) {
            // A failure leaves null, which looks the same as a lookup that has not finished.
            hostName = null
        }
    }
}
