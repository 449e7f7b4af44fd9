package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.network.PingRequest
import com.allabex.game.runetek5.network.PingRequester
import kotlin.jvm.JvmStatic

/**
 * The world ping the client waits on (the lobby's world list pings one world at a time); it is
 * [PingRequester.CURRENT_REQUEST], under the name the logout and reconnect code clear it by.
 */
object PingWorker {
    /**
     * Holds no value of its own. Reading or clearing it acts on PingRequester.CURRENT_REQUEST.
     */
    @JvmStatic
    var pendingPing: PingRequest?
        get() = PingRequester.CURRENT_REQUEST
        set(value) {
            PingRequester.CURRENT_REQUEST = value
        }
}
