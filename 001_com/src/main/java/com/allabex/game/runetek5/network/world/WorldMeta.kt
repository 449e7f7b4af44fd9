/*
 * Each instance holds one country entry, an id plus activity text, while the companion holds the
 * shared world-list state. decodeWorldList reads a buffer in a fixed order: the country count and
 * entries, the list start, the upper index, the world count, each world's fields, then a trailing
 * version int. It fills LoginManager.WORLDS and WORLD_LIST_DESCRIPTORS and sets WORLDS_LOADED.
 * Each pingWorlds call first copies finished or timed-out results from
 * WorldConnection.WORLD_PING_REQUESTS into the worlds' ping values, then starts requests for
 * unpinged worlds, keeping at most ten outstanding.
 */
package com.allabex.game.runetek5.network.world

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.staticmethods.StaticMethods

class WorldMeta() {
    @JvmField
    var activity: String? = null
    @JvmField
    var countryId = 0

    companion object {
        @JvmField
        var WORLD_LIST_BUFFER: Packet? = null
        @JvmField
        var WORLD_LIST_SIZE = 0
        @JvmField
        var WORLDS_LOADED: Boolean = false
        @JvmField
        var WORLD_LIST_DESCRIPTORS: Array<WorldDescriptor?>? = null
        @JvmField
        var WORLD_LIST_SIZEPLUS1 = 0

        @JvmStatic
        fun decodeWorldList(buffer: Packet) {
            val countryCount: Int = buffer.readUSmart()
            LoginManager.WORLDS = arrayOfNulls(countryCount)
            // Every country slot gets a fresh WorldMeta before any field is read, so the next loop
            // can use !! on each entry.
            for (i in 0..<countryCount) {
                LoginManager.WORLDS!![i] = WorldMeta()
            }
            for (countryIndex in 0..<countryCount) {
                LoginManager.WORLDS!![countryIndex]!!.countryId = buffer.readUSmart()
                LoginManager.WORLDS!![countryIndex]!!.activity = buffer.readJagString()
                println("Worldlist set: " + LoginManager.WORLDS!![countryIndex])
            }
            WorldDescriptor.WORLD_LIST_START = buffer.readUSmart()
            WORLD_LIST_SIZEPLUS1 = buffer.readUSmart()
            WORLD_LIST_SIZE = buffer.readUSmart()
            // Slots cover indices 0..(upper - start), e.g. start 1 and upper 5 give 5 slots; an
            // upper below start gives an empty array rather than a negative size.
            WORLD_LIST_DESCRIPTORS = arrayOfNulls(maxOf(0, WORLD_LIST_SIZEPLUS1 - WorldDescriptor.WORLD_LIST_START + 1))
            for (worldCount in 0..<WORLD_LIST_SIZE) {
                val worldIndex: Int = buffer.readUSmart()
                val worldDescriptor = WorldDescriptor()
                // An index outside the array is still read in full so the stream stays aligned,
                // but its descriptor is not stored.
                if (worldIndex in WORLD_LIST_DESCRIPTORS!!.indices) {
                    WORLD_LIST_DESCRIPTORS!![worldIndex] = worldDescriptor
                }
                worldDescriptor.worldIndex = buffer.readUByte()
                worldDescriptor.flags = buffer.readInt()
                // The world number adds the list start back to the index, e.g. index 3 with start
                // 1 gives world 4.
                worldDescriptor.worldNumber = WorldDescriptor.WORLD_LIST_START + worldIndex
                worldDescriptor.unknown = buffer.readJagString()
                worldDescriptor.ipAddress = buffer.readJagString()
                // The port int is read only when hasPort() is true; reading it in any other case
                // would shift every later field.
                if (worldDescriptor.hasPort()) {
                    worldDescriptor.port = buffer.readInt()
                }
                println("Worldlist set: $worldDescriptor")
            }
            StaticMethods.WORLD_LIST_VERSION = buffer.readInt()
            WORLDS_LOADED = true
        }

        @JvmStatic
        fun pingWorlds() {
            // The whole pass, settling and starting requests, is skipped unless
            // WorldConnection.PING_WORLDS is set.
            if (!WorldConnection.PING_WORLDS) {
                return
            }
            val iterator = WorldConnection.WORLD_PING_REQUESTS.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val worldIdx = entry.key
                val pingRequest = entry.value
                val world = WorldDescriptor.getWorld(worldIdx)
                // Requests for worlds no longer in the list are dropped through the iterator, so
                // the map can shrink while it is walked.
                if (world == null) {
                    iterator.remove()
                    continue
                }
                val elapsed = System.currentTimeMillis() - pingRequest.startTime
                val timedOut = elapsed > 5000L
                // A request is settled when it has a result (ping not -1) or is over 5000 ms old.
                // A timed-out request with no result records 1000, e.g. elapsed 5200 with ping -1
                // sets world.ping to 1000.
                if (pingRequest.ping != -1 || timedOut) {
                    if (timedOut && pingRequest.ping == -1) {
                        world.ping = 1000
                    } else {
                        world.ping = pingRequest.ping
                    }
                    iterator.remove()
                } else {
                    if (elapsed > 1000L && elapsed % 1000 < 50L) {
                    }
                }
            }
            // At most 10 ping requests are in flight at once
            var slotsAvailable = 10 - WorldConnection.WORLD_PING_REQUESTS.size
            if (slotsAvailable > 0) {
                var worldIdx = WorldDescriptor.WORLD_LIST_START
                // Scans from the list start up to but excluding WORLD_LIST_SIZEPLUS1 and stops
                // once the free slots are used.
                while (worldIdx < WORLD_LIST_SIZEPLUS1 && slotsAvailable > 0) {
                    if (!WorldConnection.WORLD_PING_REQUESTS.containsKey(worldIdx)) {
                        val world = WorldDescriptor.getWorld(worldIdx)
                        // Only worlds still at ping -1 get a request; worlds with a recorded value
                        // keep it.
                        if (world != null && world.ping == -1) {
                            if (!WorldConnection.WORLD_PING_REQUESTS.containsKey(worldIdx)) {
                                val request = Client.PING_REQUESTER!!.createPingRequest(world.ipAddress)
                                // This start time is what the settle pass measures elapsed time
                                // from for its 5000 ms timeout.
                                request.startTime = System.currentTimeMillis()
                                WorldConnection.WORLD_PING_REQUESTS[worldIdx] = request
                                slotsAvailable--
                            }
                        }
                    }
                    worldIdx++
                }
            }
        }
    }
}
