/*
 * Keeps the client's friend list as 200 slots, of which the first FRIEND_COUNT are live, and turns
 * user requests into packets. add checks a request locally and either writes a chat message or
 * queues ADD_FRIEND. remove drops the matching entry at once, closes the gap and queues
 * REMOVE_FRIEND. contains, getIndex and sort work on the live range. announceLoginStates drains
 * the delayed login and logout queue into chat.
 */
package com.allabex.game.runetek5.interaction

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.plugin.api.ChatType
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.utils.Utils

import java.util.Arrays

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * This module keeps track of all the players on this client's friendlist.
 */
object FriendList {

    /**
     * The entries in this client's friendlist.
     */
    @JvmField
    val FRIENDS = arrayOfNulls<Friend>(200)

    /**
     * The amount of friendlist entries.
     */
    @JvmField
    var FRIEND_COUNT = 0

    @JvmField
    var LOADED = 0

    /**
     * add leaves FRIENDS and FRIEND_COUNT unchanged; it only validates the name and queues the
     * request.
     */
    @JvmStatic
    fun add(displayName: String?) {
        if(displayName == null) {
            return
        }
        // The cap matches the size of FRIENDS. It is checked before any name check, so when the
        // list is full even a duplicate name gets the full-list message.
        if(FRIEND_COUNT >= 200) {
            val messageSuffix = LocalizedText.FRIEND_LIST_FULL.translate(Client.CURRENT_LANGUAGE!!)!!
            ChatBox.writeGameMessage(messageSuffix)
            return
        }
        // A name that formatDisplayname rejects is dropped silently, with no chat message.
        val formattedDisplayName =
            TextUtils.formatDisplayname(displayName) ?: return
        // Each friend's current and previous display names are compared in formatted form, so a
        // friend who has renamed still blocks re-adding under the old name.
        for(index in 0 until FRIEND_COUNT) {
            val friend = FRIENDS[index]!!
            val friendFormattedDisplayName =
                TextUtils.formatDisplayname(friend.displayName)
            if(friendFormattedDisplayName != null) {
                if(friendFormattedDisplayName == formattedDisplayName) {
                    ChatBox.writeGameMessage(
                        displayName + LocalizedText.ALREADY_ON_FRIENDS_LIST.translate(
                            Client.CURRENT_LANGUAGE!!
                        )!!
                    )
                    return
                }
            }
            if(friend.previousDisplayName != null) {
                val friendFormattedUsername =
                    TextUtils.formatDisplayname(friend.previousDisplayName)
                if(friendFormattedUsername != null &&
                    friendFormattedUsername == formattedDisplayName
                ) {
                    ChatBox.writeGameMessage(
                        displayName + LocalizedText.ALREADY_ON_FRIENDS_LIST.translate(
                            Client.CURRENT_LANGUAGE!!
                        )!!
                    )
                    return
                }
            }
        }
        // A name on the ignore list, matched by unfilteredUsername or displayName, must be removed
        // there first. IgnoreList.add makes the mirror check against friends.
        for(index in 0 until IgnoreList.IGNORE_COUNT) {
            val ignore = IgnoreList.IGNORED[index]!!
            val ignoreFilteredDisplayName =
                TextUtils.formatDisplayname(ignore.unfilteredUsername!!)
            if(ignoreFilteredDisplayName != null &&
                ignoreFilteredDisplayName == formattedDisplayName
            ) {
                val message1 = LocalizedText.PLEASE_REMOVE_IGNORE.translate(Client.CURRENT_LANGUAGE!!)!! +
                        displayName + LocalizedText.FROM_IGNORE_FIRST.translate(Client.CURRENT_LANGUAGE!!)!!
                ChatBox.writeGameMessage(message1)
                return
            }
            if(ignore.displayName != null) {
                val ignoreFormattedDisplayName =
                    TextUtils.formatDisplayname(ignore.displayName)
                if(ignoreFormattedDisplayName != null &&
                    ignoreFormattedDisplayName == formattedDisplayName
                ) {
                    val message1 = LocalizedText.PLEASE_REMOVE_IGNORE.translate(Client.CURRENT_LANGUAGE!!)!! +
                            displayName + LocalizedText.FROM_IGNORE_FIRST.translate(Client.CURRENT_LANGUAGE!!)!!
                    ChatBox.writeGameMessage(message1)
                    return
                }
            }
        }
        // Needs the local player loaded, since MY_PLAYER and its displayName are forced non-null.
        if(TextUtils.formatDisplayname(
                PlayerUpdate.MY_PLAYER!!.displayName!!) == formattedDisplayName) {
            ChatBox.writeGameMessage(LocalizedText.CANT_ADD_SELF_TO_FRIEND.translate(Client.CURRENT_LANGUAGE!!)!!)
            return
        }

        val context = Client.connectionContext!!
        val packet = PacketEncoder.createPacket(
            ClientProt.ADD_FRIEND, context.isaac)
        // Packet layout: one size byte from TextUtils.getLength, then the name as typed rather
        // than its formatted form.
        packet.buffer.writeByte(TextUtils.getLength(displayName))
        packet.buffer.writeString(displayName)
        context.queuePacket(packet)
    }

    /**
     * Unlike add, remove changes the local list before the server replies, taking out only the
     * first entry that TextUtils.matches accepts. No message is written when nothing matches.
     */
    @JvmStatic
    fun remove(displayName: String?) {
        if(displayName == null) {
            return
        }
        val deleted = TextUtils.formatDisplayname(displayName) ?: return
        for(index in 0 until FRIEND_COUNT) {
            val friend = FRIENDS[index]!!
            val original = friend.displayName
            val display = TextUtils.formatDisplayname(original)
            if(TextUtils.matches(displayName, deleted, original, display, -79)) {
                // Shifts the tail down by one. Example: with 5 entries and a match at index 1, the
                // count becomes 4 and slots 2–4 move to 1–3. Slot 4 keeps the old last entry, but
                // it lies outside the live range that every loop here reads.
                FRIEND_COUNT--
                if(FRIEND_COUNT - index >= 0) {
                    System.arraycopy(FRIENDS, index + 1, FRIENDS, index, FRIEND_COUNT - index)
                }
                Client.lastFriendIgnoreUpdateTick = Client.serverTick
                val context = Client.connectionContext!!
                val packet = PacketEncoder.createPacket(
                    ClientProt.REMOVE_FRIEND, context.isaac)
                packet.buffer.writeByte(TextUtils.getLength(displayName))
                packet.buffer.writeString(displayName)
                context.queuePacket(packet)
                return
            }
        }
    }

    /**
     * Gets a value indicating whether this client's friendlist has a player with a given name, or whether the
     * name is the local player's own.
     */
    @JvmStatic
    fun contains(displayName: String?): Boolean {
        // Compares raw names ignoring case, not the formatDisplayname forms that add and remove
        // use, and never checks previousDisplayName.
        if(displayName == null) {
            return false
        }
        for(index in 0 until FRIEND_COUNT) {
            val friend = FRIENDS[index]!!
            if(displayName.equals(friend.displayName, true)) {
                return true
            }
        }
        return displayName.equals(PlayerUpdate.MY_PLAYER!!.displayName, true)
    }

    /**
     * Gets the index of a player by their name in this client's friendlist.
     */
    @JvmStatic
    fun getIndex(displayName: String?): Int {
        // The returned slot shifts after any remove or sort. The result is -1 for a null name or
        // no match.
        if(displayName != null) {
            for(index in 0 until FRIEND_COUNT) {
                val friend = FRIENDS[index]!!
                if(displayName.equals(friend.displayName, true)) {
                    return index
                }
            }
        }
        return -1
    }

    @JvmStatic
    fun sort() {
        // Sorts only the live range in place, ignoring case, so 'bob', 'Alice' becomes 'Alice',
        // 'bob'. Null entries go last.
        Arrays.sort(FRIENDS, 0, FRIEND_COUNT) { friend1, friend2 ->
            if(friend1?.displayName == null) {
                return@sort 1
            }
            if(friend2?.displayName == null) {
                return@sort -1
            }
            friend1.displayName!!.compareTo(friend2.displayName!!, true)
        }
    }

    /**
     * Seconds a friend's login or logout waits in [Client.PLAYER_LOGINSTATE_UPDATES] before it is
     * announced, so that the opposite change arriving meanwhile cancels it (see FRIEND_STATUS).
     */
    private const val LOGIN_STATE_DELAY_SECONDS = 5

    /**
     * Takes the friends' logins and logouts that have waited long enough off the queue, oldest
     * first, each as a friend status line in the chat ("X has logged in." for a world, else
     * "X has logged out.").
     */
    @JvmStatic
    fun announceLoginStates() {
        // Utils.time() is divided by 1000 and compared with update.time in that unit.
        val now = (Utils.time() / 1000L).toInt()
        while (true) {
            val update = Client.PLAYER_LOGINSTATE_UPDATES.getFirst() ?: return
            // Stops at the first entry that is still too young, so entries behind it wait as well.
            // Example: an entry queued at 100 stays at now 104, where the gap is 4, and is
            // announced at 105.
            if (now - update.time < LOGIN_STATE_DELAY_SECONDS) return
            // Unlinking before writing means each update is announced once, and the loop then
            // reads the new head.
            update.unlinkNode()
            // Any nonzero actionType counts as a login.
            val change = if (update.actionType != 0) LocalizedText.HAS_LOGGED_IN else LocalizedText.HAS_LOGGED_OUT
            ChatLineWriter.writeMessage("", ChatType.FRIEND_STATUS, 0, update.username + change.translate(Client.CURRENT_LANGUAGE), "", "")
        }
    }
}
