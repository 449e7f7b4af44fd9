/*
 * Holds the client's friends chat state in shared static fields and builds the outgoing kick and
 * rank requests. Each request is created with the connection's isaac cipher and written as a size
 * byte followed by its fields. It is then queued on the connection context rather than written to
 * the socket here.
 */
package com.allabex.game.runetek5.interaction.chat.friendschat

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.utils.TextUtils

object FriendsChat {

    @JvmField
    var FC_NAME: String? = null

    @JvmField
    var FC_OWNER_NAME: String? = null

    @JvmField
    var FC_PLAYERS: Array<FriendsChatPlayer?>? = null

    @JvmField
    var MY_PLAYER_FC_RANK: Byte = 0

    @JvmField
    var FC_PLAYER_COUNT: Int = 0

    @JvmField
    var FC_MIN_RANK_CAN_KICK: Byte = 0

    /**
     * Kicks a player from the Friends Chat.
     *
     * @param username Player name to kick.
     */
    @JvmStatic
    fun kickPlayer(username: String) {
        // A kick is silently dropped until a player list has been loaded, while setRank below has
        // no such check.
        if (FC_PLAYERS == null) {
            return
        }

        val connectionContext = Client.getConnectionContext()

        val fcKick = PacketEncoder.createPacket(ClientProt.FC_KICK, connectionContext.isaac)

        // The size byte covers only the name, since the name is the packet's only field.
        fcKick.buffer.writeByte(TextUtils.getLength(username))
        fcKick.buffer.writeString(username)

        connectionContext.queuePacket(fcKick)
    }

    /**
     * Sets a Friends Chat rank for a player.
     *
     * @param username Player name to rank.
     * @param rank Rank identifier.
     */
    @JvmStatic
    fun setRank(username: String, rank: Int) {
        val connectionContext = Client.getConnectionContext()

        val fcSetRank = PacketEncoder.createPacket(ClientProt.FC_SET_RANK, connectionContext.isaac)

        // One is added for the rank byte written ahead of the name.
        fcSetRank.buffer.writeByte(1 + TextUtils.getLength(username))
        fcSetRank.buffer.writeByteSubtract(rank)
        fcSetRank.buffer.writeString(username)

        connectionContext.queuePacket(fcSetRank)
    }
}
