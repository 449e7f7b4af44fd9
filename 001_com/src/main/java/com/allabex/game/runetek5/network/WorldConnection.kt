/*
 * Holds global connection and world-list state in static fields, with helpers that set up the
 * lobby connection, drop the client, sort the world descriptor array in place and walk it one
 * entry at a time. sortAndClearPings sorts WORLD_DESCRIPTORS_BYID by the comparator options passed
 * in and empties WORLD_PING_REQUESTS. nextWorldDescriptor then hands out entries in order by
 * advancing CURRENT_WORLD.
 */
package com.allabex.game.runetek5.network

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.network.world.WorldDescriptor
import java.util.concurrent.ConcurrentHashMap

object WorldConnection {

    @JvmField
    var GAME_CONNECTION: ConnectionInfo? = null
    @JvmField
    var CONNECTION_INFO: ConnectionInfo? = null
    @JvmField
    var LOBBY_CONNECTION_INFO: ConnectionInfo? = null
    @JvmField
    var worldListReceivedTime: Long = 0
    @JvmField
    var reconnectingWorld: Boolean = false
    @JvmField
    var connectionInfo: ConnectionInfo? = null

    @JvmField
    var WORLD_DESCRIPTORS_BYID: Array<WorldDescriptor?> = emptyArray()


    @JvmField
    var requestingWorldList: Boolean = false

    @JvmField
    var WORLD_PING_REQUESTS: MutableMap<Int, PingRequest> = ConcurrentHashMap()

    @JvmField
    var PING_WORLDS: Boolean = false

    @JvmField
    var CURRENT_WORLD: Int = 1000336

    /**
     * Creates the lobby info on first use and reuses it afterwards. worldId is port + 1099, so
     * port 5 gives 1104, and both devWorld fields copy that value.
     */
    @JvmStatic
    fun setLobbyConnection(host: String, port: Int) {
        if (LOBBY_CONNECTION_INFO == null) {
            LOBBY_CONNECTION_INFO = ConnectionInfo()
        }

        LOBBY_CONNECTION_INFO!!.host = host
        LOBBY_CONNECTION_INFO!!.worldId = port + 1099
        LOBBY_CONNECTION_INFO!!.devWorld2 = LOBBY_CONNECTION_INFO!!.worldId
        LOBBY_CONNECTION_INFO!!.devWorld1 = LOBBY_CONNECTION_INFO!!.worldId
    }

    /**
     * Outside the lobby and logged-out states, the live connection is kept in gameConnection
     * before the context is reset, and the state moves to UNK_10. In the other states the client
     * logs out with false.
     */
    @JvmStatic
    fun dropClient() {
        if (!GameState.inLobby(Client.gameState) && !GameState.isLoggedOut(Client.gameState)) {
            gameConnection = Client.GAME_CONNECTION_CONTEXT.connection
            Client.GAME_CONNECTION_CONTEXT.reset()
            Client.gameState = GameState.UNK_10
        } else {
            Client.logout(false)
        }
    }

    @JvmField
    var gameConnection: Connection? = null

    /**
     * In-place quicksort over the inclusive index range srcPos..size, so size is the last index
     * and not a count. The middle element is swapped to the end as the pivot, and each element
     * comparing <= 0 to it is moved toward the front. For a range 0..4, index 2 becomes the pivot.
     */
    @JvmStatic
    fun quicksort(srcPos: Int, size: Int, sortMode: Int, ascending: Boolean, filterMode: Int, filterEnabled: Boolean) {
        if (srcPos < size) {
            val center = (srcPos + size) / 2


            var currentPosition = srcPos
            val pivot = WORLD_DESCRIPTORS_BYID[center]
            WORLD_DESCRIPTORS_BYID[center] = WORLD_DESCRIPTORS_BYID[size]
            WORLD_DESCRIPTORS_BYID[size] = pivot

            for (i in srcPos..<size) {
                val descriptor = WORLD_DESCRIPTORS_BYID[i]
                if (WorldDescriptor.compareWorlds(descriptor, pivot, sortMode, ascending, filterMode, filterEnabled) <= 0) {
                    val temp = WORLD_DESCRIPTORS_BYID[i]
                    WORLD_DESCRIPTORS_BYID[i] = WORLD_DESCRIPTORS_BYID[currentPosition]
                    WORLD_DESCRIPTORS_BYID[currentPosition++] = temp
                }
            }


            // Moves the pivot from the end into its final slot; everything left of it compares <=
            // 0 to it, so both recursive calls leave that slot out.
            WORLD_DESCRIPTORS_BYID[size] = WORLD_DESCRIPTORS_BYID[currentPosition]
            WORLD_DESCRIPTORS_BYID[currentPosition] = pivot
            quicksort(srcPos, currentPosition - 1, sortMode, ascending, filterMode, filterEnabled)
            quicksort(currentPosition + 1, size, sortMode, ascending, filterMode, filterEnabled)
        }
    }

    @JvmStatic
    fun sortAndClearPings(sortMode: Int, ascending: Boolean, filterMode: Int, filterEnabled: Boolean) {
        // Passes size - 1 because quicksort's upper bound is inclusive. An empty array gives the
        // range 0..-1, which returns at once.
        quicksort(0, (WORLD_DESCRIPTORS_BYID.size - 1), sortMode, ascending, filterMode, filterEnabled)
        WORLD_PING_REQUESTS.clear()
    }

    /**
     * Returns the entry at CURRENT_WORLD and advances the index. Once CURRENT_WORLD is at or past
     * the array length, it returns null and leaves CURRENT_WORLD unchanged.
     */
    @JvmStatic
    val nextWorldDescriptor: WorldDescriptor?
        get() {
            var descriptor: WorldDescriptor? = null
            if (CURRENT_WORLD < WORLD_DESCRIPTORS_BYID.size) {
                descriptor = WORLD_DESCRIPTORS_BYID[CURRENT_WORLD++]
            } else {
                descriptor = null
            }
            return descriptor
        }
}
