/*
 * Decodes one channel player update and writes its rank, world and name onto an existing player
 * entry.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.channel

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class UpdatePlayer(@JvmField val clanChannelDelta: ClanChannelDelta) : AbstractClanChannelUpdate() {

    @JvmField
    var playerIndex = -1

    @JvmField
    var rank = 0.toByte()

    @JvmField
    var world = 0

    @JvmField
    var name: String? = null

    override fun applyTo(clanChannel: ClanChannel) {
        // Throws if players or the entry at playerIndex is null; the entry's fields are set in
        // place.
        with(clanChannel.players!![playerIndex]!!) {
            // The signed byte widens, so a wire value of 0xFF becomes rank -1.
            this.rank = this@UpdatePlayer.rank.toInt()
            this.world = this@UpdatePlayer.world
            this.name = this@UpdatePlayer.name
        }
    }

    override fun decode(buffer: Packet) {
        playerIndex = buffer.readUShort()
        rank = buffer.readByte()
        world = buffer.readUShort()
        buffer.readLong() // unused
        name = buffer.readString()
    }
}
