package com.allabex.game.runetek5.network

import com.allabex.game.runetek5.network.world.WorldDescriptor
import com.allabex.game.runetek5.sign.SignLink
import java.io.IOException
import java.net.Socket

/**
 * Where a server connection goes: the host and the world id. The two dev world values hold the
 * two ports to try, each stored as the port plus [PORT_OFFSET] (see
 * [WorldConnection.setLobbyConnection]); the first is the one in use, and a failed attempt swaps
 * them.
 */
class ConnectionInfo {

    @JvmField
    var host: String? = null

    @JvmField
    var worldId: Int = 0

    @JvmField
    var devWorld1: Int = 0

    @JvmField
    var devWorld2: Int = 0

    /** Ports given outright (a world switch outside live); 0 when the dev world values hold them. */
    @JvmField
    var primaryPort: Int = 0

    @JvmField
    var secondaryPort: Int = 0

    /**
     * The port in use: [primaryPort] when given, else a world's own port when the world list gives one, else the port held in
     * [devWorld1] when it holds one, else the lobby's port (one server serving every world).
     */
    val port: Int
        get() {
            if (primaryPort > 0) {
                return primaryPort
            }
            val world = WorldDescriptor.getWorld(worldId)
            if (world != null && world.hasPort()) {
                return world.port
            }
            // A value at or below PORT_OFFSET holds no port.
            if (devWorld1 > PORT_OFFSET) {
                return devWorld1 - PORT_OFFSET
            }
            val lobby = WorldConnection.LOBBY_CONNECTION_INFO
            // The lobby's port is used only when this is not the lobby itself and the lobby holds
            // one.
            if (lobby != null && lobby !== this && lobby.devWorld1 > PORT_OFFSET) {
                return lobby.devWorld1 - PORT_OFFSET
            }
            // Reached when no port is held anywhere, so the result can be zero or negative, for
            // example -1099 when devWorld1 is 0.
            return devWorld1 - PORT_OFFSET
        }

    /** Makes the other port the one in use. */
    fun swap() {
        val port = devWorld1
        devWorld1 = devWorld2
        devWorld2 = port
        // The given ports are swapped as well, so a failed attempt moves to the other port
        // whichever way the ports were set.
        val given = primaryPort
        primaryPort = secondaryPort
        secondaryPort = given
    }

    fun cycleConnectionMode() {
        swap()
    }

    /** A socket connecting to [host] on [port]; it connects in the background. */
    @Throws(IOException::class)
    fun createSocket(): Socket {
        // Throws when host has not been set.
        return PendingConnectSocket(host!!, port)
    }

    /** Starts connecting to [host] on [port]; the request reports when the socket is ready. */
    fun openSocket(signLink: SignLink?): SocketRequest {
        // The request starts its thread in its constructor, so connecting has already begun when
        // this returns.
        return SocketRequest(host!!, port)
    }

    companion object {
        const val PORT_OFFSET: Int = 1099
    }
}
