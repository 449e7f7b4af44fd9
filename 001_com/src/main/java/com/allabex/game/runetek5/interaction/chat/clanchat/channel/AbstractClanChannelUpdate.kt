package com.allabex.game.runetek5.interaction.chat.clanchat.channel

import com.allabex.game.runetek5.buffer.Packet

/**
 * One decoded change to a clan channel; decode reads its own fields, applyTo mutates the channel.
 */
internal abstract class AbstractClanChannelUpdate {
    /**
     * Must read exactly its own fields, since the next opcode is read straight after it.
     */
    abstract fun decode(buffer: Packet)
    abstract fun applyTo(clanChannel: ClanChannel)
}
