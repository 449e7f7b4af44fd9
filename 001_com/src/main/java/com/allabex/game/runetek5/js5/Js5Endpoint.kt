/*
 * Chooses the connection that cache requests use: the active endpoint if set, otherwise the
 * lobby's game connection. forWorld builds a per-world endpoint only for worlds with a custom
 * cache and a known host. Every other case falls back to the lobby.
 */
package com.allabex.game.runetek5.js5

import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.network.ConnectionInfo
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.network.world.WorldDescriptor

object Js5Endpoint {
    @JvmField
    var active: ConnectionInfo? = null

    @JvmStatic
    fun lobby(): ConnectionInfo = WorldConnection.GAME_CONNECTION!!

    @JvmStatic
    fun current(): ConnectionInfo = active ?: lobby()

    /**
     * The comparison uses equals, so the result depends on how ConnectionInfo defines equality.
     */
    @JvmStatic
    fun isLobby(endpoint: ConnectionInfo): Boolean = endpoint == lobby()

    @JvmStatic
    fun forWorld(worldId: Int): ConnectionInfo {
        val world = WorldDescriptor.getWorld(worldId) ?: return lobby()
        if (!world.hasCustomCache()) {
            return lobby()
        }

        // The world's own address is preferred, then the host of the login game connection.
        val host = world.ipAddress ?: LoginManager.GAME_CONNECTION_INFO?.host

        if (host == null) {
            return lobby()
        }

        return ConnectionInfo().apply {
            this.worldId = worldId
            this.host = host
            devWorld1 = worldId
            devWorld2 = worldId
        }
    }

    @JvmStatic
    fun describe(endpoint: ConnectionInfo): String {
        return when {
            (isLobby(endpoint)) -> "lobby (${endpoint.host})"
            else -> "world ${endpoint.worldId} (${endpoint.host})"
        }
    }
}
