/*
 * Base for socket factories: subclasses must supply the proxy socket, while the lobby socket
 * defaults to a plain connection to Loader's IP address and lobby port. sitePort starts at 0 and
 * siteHostName at null.
 */
package com.allabex.game.runetek5.network

import com.allabex.game.launch.Loader
import java.io.IOException
import java.net.Socket

abstract class SocketManager {

    @JvmField
    var sitePort: Int = 0

    @JvmField
    var siteHostName: String? = null

    @Throws(IOException::class)
    abstract fun getProxySocket(): Socket

    @Throws(IOException::class)
    open fun getLobbySocket(): Socket {
        return Socket(Loader.IP_ADDRESS, Loader.LOBBY_PORT)
    }
}
