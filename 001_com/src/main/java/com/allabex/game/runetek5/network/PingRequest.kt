/*
 * Holds a target IP, a ping of -1 until it is set, and the creation time.
 */
package com.allabex.game.runetek5.network

class PingRequest(
    @JvmField val ip: String,
) {
    @Volatile
    @JvmField
    var ping: Int = -1

    @JvmField
    var startTime: Long = System.currentTimeMillis()
}
