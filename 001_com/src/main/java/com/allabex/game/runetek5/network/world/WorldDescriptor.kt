package com.allabex.game.runetek5.network.world

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.login.LoginManager

/** One world of the world list. */
class WorldDescriptor {

    @JvmField
    var worldIndex: Int = 0

    @JvmField
    var flags: Int = 0

    @JvmField
    var worldNumber: Int = 0

    @JvmField
    var unknown: String? = null

    @JvmField
    var ipAddress: String? = null

    @JvmField
    var port: Int = 0

    @JvmField
    var playerCount: Int = 0

    /** The measured ping, -1 until measured. */
    @JvmField
    var ping: Int = -1

    fun isMembers(): Boolean = flags and FLAG_MEMBERS != 0

    fun isPvp(): Boolean = flags and FLAG_PVP != 0

    /** A world entry carries its own port. */
    fun hasPort(): Boolean = flags and FLAG_HAS_PORT != 0

    /** A world served with its own cache (js5 served by the world rather than the lobby). */
    fun hasCustomCache(): Boolean = flags and FLAG_CUSTOM_CACHE != 0

    override fun toString(): String = "World $worldNumber ($ipAddress, flags $flags, players $playerCount)"

    companion object {
        const val FLAG_MEMBERS: Int = 0x1
        const val FLAG_PVP: Int = 0x4
        const val FLAG_HAS_PORT: Int = 0x1000
        const val FLAG_CUSTOM_CACHE: Int = 0x2000

        /** The number of the first world in [WorldMeta.WORLD_LIST_DESCRIPTORS]. */
        @JvmField
        var WORLD_LIST_START: Int = 0

        @JvmStatic
        fun decodeWorldList(data: ByteArray) {
            WorldMeta.decodeWorldList(Packet(data))
        }

        @JvmStatic
        fun getWorld(worldNumber: Int): WorldDescriptor? {
            val descriptors = WorldMeta.WORLD_LIST_DESCRIPTORS ?: return null
            // With WORLD_LIST_START 1, world 5 is at index 4; a number outside the list gives
            // null.
            val index = worldNumber - WORLD_LIST_START
            return if (index in descriptors.indices) descriptors[index] else null
        }

        /** The world the client is logged in to, or null. */
        @JvmStatic
        fun get_world(): WorldDescriptor? {
            val info = LoginManager.GAME_CONNECTION_INFO ?: return null
            return getWorld(info.worldId)
        }

        /**
         * Orders two worlds for the world list. With [filterEnabled], worlds having the
         * [filterMode] flags come first. Then [sortMode] picks the key: 0 world number, 1 player
         * count, 2 ping, 3 activity text, 4 flags; ties fall back to the world number. [ascending]
         * false reverses the key order.
         */
        @JvmStatic
        fun compareWorlds(first: WorldDescriptor?, second: WorldDescriptor?, sortMode: Int, ascending: Boolean, filterMode: Int, filterEnabled: Boolean): Int {
            if (first == null || second == null) {
                // A null world sorts after any real world, whatever ascending is.
                return if (first == null) (if (second == null) 0 else 1) else -1
            }
            if (filterEnabled) {
                // Any one of the filterMode bits counts as a match.
                val firstMatches = first.flags and filterMode != 0
                val secondMatches = second.flags and filterMode != 0
                if (firstMatches != secondMatches) {
                    // The filter order is returned before the ascending flag is applied, so
                    // matching worlds stay first in either direction.
                    return if (firstMatches) -1 else 1
                }
            }
            // Sort mode 0, or any unknown mode, leaves the world number alone as the key.
            var result = when (sortMode) {
                1 -> first.playerCount.compareTo(second.playerCount)
                // An unmeasured ping (-1) sorts before every measured one when ascending.
                2 -> first.ping.compareTo(second.ping)
                // A missing activity text is compared as empty, so it sorts first when ascending.
                3 -> (first.unknown ?: "").compareTo(second.unknown ?: "")
                4 -> first.flags.compareTo(second.flags)
                else -> 0
            }
            if (result == 0) {
                result = first.worldNumber.compareTo(second.worldNumber)
            }
            // The tie-break on world number is reversed along with the key.
            return if (ascending) result else -result
        }
    }
}
