package com.allabex.game.runetek5.icmp

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.network.PingRequester
import kotlin.jvm.JvmStatic

/**
 * The ICMP (ping) service over belrebex's native ping: once belrebex is loaded, the ping requester
 * is started, which measures the worlds' pings with belrebex.ping.Ping on its own threads.
 */
object IcmpServiceBelrebex {
    @JvmStatic
    fun initialize() {
        // Only the first call creates a requester; later calls leave the existing one in place.
        if (Client.PING_REQUESTER == null) {
            Client.PING_REQUESTER = PingRequester()
        }
    }
}
