/*
 * Holds one friend-list entry's name, world, rank and flag fields, and finds an entry by name.
 * forName formats the wanted name and each stored displayName with TextUtils.formatDisplayname,
 * then returns the first entry in FriendList's first FRIEND_COUNT slots whose formatted name is
 * equal.
 */
package com.allabex.game.runetek5.interaction

import com.allabex.game.runetek5.utils.TextUtils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Represents an entry in the player's friendlist on the client.
 */
class Friend {

    @JvmField
    var displayName: String = ""

    @JvmField
    var referrer = false

    @JvmField
    var worldId = 0

    @JvmField
    var worldName: String = ""

    @JvmField
    var friendsChatRank = 0

    @JvmField
    var platform = 0

    @JvmField
    var previousDisplayName: String = ""

    @JvmField
    var worldFlags = 0

    companion object {

        /**
         * Returns null for a null name, for a name formatDisplayname rejects, or when nothing
         * matches; empty slots are skipped.
         */
        @JvmStatic
        fun forName(displayName: String?): Friend? {
            if(displayName == null) {
                return null
            }
            val formattedDisplayName = TextUtils.formatDisplayname(displayName) ?: return null
            for(index in 0 until FriendList.FRIEND_COUNT) {
                val friend = FriendList.FRIENDS[index] ?: continue
                val friendFormattedDisplayName =
                    TextUtils.formatDisplayname(friend.displayName)
                if(friendFormattedDisplayName != null && friendFormattedDisplayName == formattedDisplayName) {
                    return friend
                }
            }
            return null
        }
    }
}
