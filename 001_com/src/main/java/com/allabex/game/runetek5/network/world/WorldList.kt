/*
 * Appends world-list bytes to a shared buffer. A call with refresh then decodes the buffer,
 * collects the worlds into WorldConnection.WORLD_DESCRIPTORS_BYID, marks the request finished and
 * drops the buffer so the next list starts empty.
 */
package com.allabex.game.runetek5.network.world

import com.obnoria.bot.Bot
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.login.PregameHost
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.utils.Utils

object WorldList {
    fun decode(refresh: Boolean, data: ByteArray): Unit {
        if (WorldMeta.WORLD_LIST_BUFFER == null) {
            WorldMeta.WORLD_LIST_BUFFER = Packet(20000)
        }
        // Chunks append in call order into a 20000-byte buffer that is created on first use and
        // kept until a refresh.
        WorldMeta.WORLD_LIST_BUFFER!!.writeBytes(data, 0, data.size)
        if (refresh) {
            WorldDescriptor.decodeWorldList(WorldMeta.WORLD_LIST_BUFFER!!.buffer)
            WorldConnection.WORLD_DESCRIPTORS_BYID = arrayOfNulls(WorldMeta.WORLD_LIST_SIZE)
            var worldCount = 0
            run {
                var worldNumber = WorldDescriptor.WORLD_LIST_START
                val endWorldNumber = WorldMeta.WORLD_LIST_SIZEPLUS1
                while (worldNumber <= endWorldNumber) {
                    val worldDescriptor = WorldDescriptor.getWorld(worldNumber)
                    // Null worlds are skipped, and no more than WORLD_LIST_SIZE are kept; when
                    // Bot.ENABLED is set, only worlds whose isPvp() is true are kept.
                    if (worldDescriptor != null && worldCount < WorldConnection.WORLD_DESCRIPTORS_BYID.size && (!Bot.ENABLED || worldDescriptor.isPvp())) {
                        WorldConnection.WORLD_DESCRIPTORS_BYID[worldCount++] = worldDescriptor
                    }
                    // Breaking before the increment keeps this inclusive loop from overflowing if
                    // endWorldNumber is Int.MAX_VALUE.
                    if (worldNumber == endWorldNumber) break
                    worldNumber++
                }
            }
            // The array is trimmed to the filled count so it has no null tail, e.g. 3 kept of 5
            // slots gives a length-3 array.
            if (worldCount < WorldConnection.WORLD_DESCRIPTORS_BYID.size) {
                WorldConnection.WORLD_DESCRIPTORS_BYID = WorldConnection.WORLD_DESCRIPTORS_BYID.copyOf(worldCount)
            }
            WorldConnection.requestingWorldList = false
            WorldConnection.worldListReceivedTime = Utils.time()
            WorldMeta.WORLD_LIST_BUFFER = null
            PregameHost.worldsChanged()
        }
    }
}
