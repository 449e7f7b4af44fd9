package com.allabex.game.runetek5.interaction.chat.clanchat.channel

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

/**
 * The players in a clan channel (the affined or the listened one), sent whole by CLANCHANNEL_FULL
 * and then changed by [ClanChannelDelta]s built against the version and update count kept here.
 */
class ClanChannel(buffer: Packet) {

    /**
     * A delta applies only when both its version and its count equal these; each applied delta
     * adds 1 to updateCount.
     */
    @JvmField
    var deltaVersion = 0L

    @JvmField
    var updateCount = 0

    @JvmField
    var clanName: String? = null

    /** The lowest rank that may talk in the channel. */
    @JvmField
    var guestsTalk = 0

    @JvmField
    var minRankToKick = 0

    @JvmField
    var numPlayers = 0

    @JvmField
    var players: Array<ClanChannelPlayer?>? = null

    /**
     * Null until playersSortedByName is first read and after playersChanged; names compare
     * case-insensitively, a null name as empty.
     */
    private var sortedSlots: IntArray? = null

    /** Player slots in the order of their names, as the channel list shows them. */
    val playersSortedByName: IntArray
        get() = sortedSlots ?: IntArray(numPlayers) { it }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { players!![it]!!.name ?: "" })
            .toIntArray().also { sortedSlots = it }

    init {
        decode(buffer)
    }

    /**
     * The channel's header (update version and count as its deltas carry them, name, talk and kick
     * ranks), then the players, each laid out as an UpdatePlayer record without its slot.
     */
    private fun decode(buffer: Packet) {
        deltaVersion = buffer.readLong()
        updateCount = buffer.readInt()
        clanName = buffer.readString()
        guestsTalk = buffer.readByte().toInt()
        minRankToKick = buffer.readByte().toInt()
        // 0 to 65535 players.
        numPlayers = buffer.readUShort()
        players = Array(numPlayers) {
            ClanChannelPlayer().apply {
                rank = buffer.readByte().toInt()
                world = buffer.readUShort()
                buffer.readLong() // unused, as in UpdatePlayer
                name = buffer.readString()
            }
        }
    }

    /** The slot of the player called [name], or -1. */
    fun getUserSlot(name: String): Int {
        // Case-insensitive; the first matching slot wins.
        for (slot in 0 until numPlayers) {
            if (name.equals(players!![slot]!!.name, ignoreCase = true)) {
                return slot
            }
        }
        return -1
    }

    /** Drops the name order after a change to the players. */
    fun playersChanged() {
        // Call after any change to players or numPlayers, or the name order goes stale.
        sortedSlots = null
    }
}
