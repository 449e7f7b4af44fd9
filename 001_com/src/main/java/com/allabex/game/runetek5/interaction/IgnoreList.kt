/*
 * Keeps the client's ignore list as 100 slots, of which the first IGNORE_COUNT are live, in the
 * same way as FriendList. add rejects a full list, an already ignored name, a friend's name or the
 * player's own name with a chat message. Otherwise it queues an ADD_IGNORE packet carrying the
 * flag and leaves IGNORED unchanged. remove takes the first match out at once, closes the gap and
 * queues REMOVE_IGNORE.
 */
package com.allabex.game.runetek5.interaction

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.TextUtils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * This module keeps track of all the players on this client's ignorelist.
 */
object IgnoreList {

    /**
     * The entries in this client's ignorelist.
     */
    @JvmField
    val IGNORED = arrayOfNulls<Ignore>(100)

    /**
     * The amount of entries in this client's ignorelist.
     */
    @JvmField
    var IGNORE_COUNT = 0

    /**
     * Adds a player with a given name into this client's ignorelist.
     */
    @JvmStatic
    fun add(displayName: String?, flag: Boolean) {
        if(displayName == null) {
            return
        }
        // The limit equals the size of IGNORED and is checked before the name is formatted, so a
        // full list is reported even for names already ignored.
        if(IGNORE_COUNT >= 100) {
            ChatBox.writeGameMessage(LocalizedText.IGNORE_LIST_FULL.translate(Client.CURRENT_LANGUAGE!!)!!)
            return
        }
        // A name that formatDisplayname rejects returns without any message.
        val formattedDisplayName =
            TextUtils.formatDisplayname(displayName) ?: return
        // Ensure that this player isn't already ignored
        for(index in 0 until IGNORE_COUNT) {
            // Every live slot must have a non-null unfilteredUsername, since it is forced non-null
            // here. A null displayName is simply skipped.
            val ignore = IGNORED[index]!!
            val formattedIgnoreUnfilteredUsername =
                TextUtils.formatDisplayname(ignore.unfilteredUsername!!)
            if(formattedIgnoreUnfilteredUsername != null &&
                formattedIgnoreUnfilteredUsername == formattedDisplayName
            ) {
                ChatBox.writeGameMessage(displayName + LocalizedText.ALREADY_IGNORED.translate(Client.CURRENT_LANGUAGE!!))
                return
            }
            if(ignore.displayName != null) {
                val formattedIgnoreDisplayName =
                    TextUtils.formatDisplayname(
                        ignore.displayName
                    )
                if(formattedIgnoreDisplayName != null &&
                    formattedIgnoreDisplayName == formattedDisplayName
                ) {
                    ChatBox.writeGameMessage(displayName + LocalizedText.ALREADY_IGNORED.translate(Client.CURRENT_LANGUAGE!!))
                    return
                }
            }
        }
        // Ensure that this player isn't on the current client's friendList
        for(index in 0 until FriendList.FRIEND_COUNT) {
            // Friends are matched by both current and previous display name, the same pair that
            // FriendList.add checks.
            val friend = FriendList.FRIENDS[index]!!
            val formattedFriendDisplayname =
                TextUtils.formatDisplayname(friend.displayName)
            if(formattedFriendDisplayname != null &&
                formattedFriendDisplayname == formattedDisplayName
            ) {
                val message = LocalizedText.PLEASE_REMOVE.translate(Client.CURRENT_LANGUAGE!!) + displayName +
                        LocalizedText.FROM_FRIENDS_FIRST.translate(Client.CURRENT_LANGUAGE!!)
                ChatBox.writeGameMessage(message)
                return
            }
            if(friend.previousDisplayName != null) {
                val formattedFriendUsername =
                    TextUtils.formatDisplayname(friend.previousDisplayName)
                if(formattedFriendUsername != null &&
                    formattedFriendUsername == formattedDisplayName
                ) {
                    ChatBox.writeGameMessage(
                        LocalizedText.PLEASE_REMOVE.translate(Client.CURRENT_LANGUAGE!!) + displayName +
                                LocalizedText.FROM_FRIENDS_FIRST.translate(Client.CURRENT_LANGUAGE!!)
                    )
                    return
                }
            }
        }
        // MY_PLAYER and its displayName must be loaded, since both are forced non-null.
        val myPlayer = PlayerUpdate.MY_PLAYER!!
        if(TextUtils.formatDisplayname(myPlayer.displayName!!) == formattedDisplayName) {
            ChatBox.writeGameMessage(LocalizedText.CANT_ADD_SELF_TO_IGNORE.translate(Client.CURRENT_LANGUAGE!!)!!)
            return
        }
        val context = Client.connectionContext!!
        val packet = PacketEncoder.createPacket(
            ClientProt.ADD_IGNORE, context.isaac)
        // note: the length includes the extra byte that carries the flag
        packet.buffer.writeByte(TextUtils.getLength(displayName) + 1)
        packet.buffer.writeString(displayName)
        // Example: a name whose getLength is 5 gives a size byte of 6, then the name, then 1 for
        // true or 0 for false.
        packet.buffer.writeByte(if(flag) 1 else 0)
        context.queuePacket(packet)
    }

    /**
     * Removes a player with a given name from this client's ignorelist.
     */
    @JvmStatic
    fun remove(displayName: String?) {
        // Matching uses TextUtils.matches on the typed name and on unfilteredUsername only, so
        // displayName is never tried here, unlike in contains. No message is written when nothing
        // matches.
        if(displayName == null) {
            return
        }
        val formattedProvidedUsername =
            TextUtils.formatDisplayname(displayName) ?: return
        for(index in 0 until IGNORE_COUNT) {
            val ignore = IGNORED[index]!!
            val ignoreUnfilteredUsername = ignore.unfilteredUsername
            val formattedIgnoredDisplayName =
                TextUtils.formatDisplayname(ignoreUnfilteredUsername)
            // Check to see if any of the username forms on the ignore matches the provided name.
            if(TextUtils.matches(
                    displayName, formattedProvidedUsername, ignoreUnfilteredUsername, formattedIgnoredDisplayName, -110)) {
                IGNORE_COUNT--
                // Shuffle down the ignorelist
                if(IGNORE_COUNT - index >= 0) {
                    // Example: with 3 entries and a match at index 0, IGNORE_COUNT becomes 2 and
                    // slots 1–2 move to 0–1. Slot 2 keeps a reference but lies outside the live
                    // range.
                    System.arraycopy(IGNORED, index + 1, IGNORED, index, IGNORE_COUNT - index)
                }
                // FriendList.remove stamps this same field, so a removal from either list updates
                // it.
                Client.lastFriendIgnoreUpdateTick = Client.serverTick
                val context = Client.connectionContext!!
                val packet = PacketEncoder.createPacket(
                    ClientProt.REMOVE_IGNORE, context.isaac)
                // REMOVE_IGNORE carries the size byte and the typed name but no flag byte, unlike
                // ADD_IGNORE.
                packet.buffer.writeByte(TextUtils.getLength(displayName))
                packet.buffer.writeString(displayName)
                context.queuePacket(packet)
                return
            }
        }
    }

    /**
     * Gets a value indicating whether this client's ignorelist has a player with the given username matching any of its
     * entry formats.
     */
    @JvmStatic
    fun contains(username: String?): Boolean {
        // Uses plain case-insensitive comparisons of the raw strings with no formatDisplayname
        // step. A null displayName never matches.
        if(username == null) {
            return false
        }
        for(index in 0 until IGNORE_COUNT) {
            val ignore = IGNORED[index]!!
            if(username.equals(ignore.unfilteredUsername, true)) {
                return true
            }
            if(username.equals(ignore.displayName, true)) {
                return true
            }
        }
        return false
    }
}
