package com.allabex.game.runetek5.interaction.chat.clanchat.channel

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

/**
 * A batch of channel updates tagged with the version and update count it applies on top of; laid
 * out as ClanSettingsDelta is.
 */
internal class ClanChannelDelta(buffer: Packet) {

    @JvmField
    var deltaVersion = 0L

    @JvmField
    var updateCount = -1

    @JvmField
    val pendingUpdates = ArrayList<AbstractClanChannelUpdate>()

    init {
        deltaVersion = buffer.readLong()
        updateCount = buffer.readInt()
        // Opcode 0 ends the list; an unknown opcode throws, since its length is unknown.
        var opcode = buffer.readUByte()
        while (opcode != 0) {
            val update = when (opcode) {
                // Opcode 2 is the only update known here.
                2 -> UpdatePlayer(this)
                else -> throw RuntimeException("")
            }
            update.decode(buffer)
            pendingUpdates.add(update)
            opcode = buffer.readUByte()
        }
    }

    fun apply(clanChannel: ClanChannel) {
        // Applies only to the exact state it was built against.
        if (clanChannel.deltaVersion != deltaVersion || updateCount != clanChannel.updateCount) {
            // Throws before any update runs, so a mismatched channel is left as it was.
            throw RuntimeException("")
        }
        for (update in pendingUpdates) {
            update.applyTo(clanChannel)
        }
        clanChannel.playersChanged()
        // Example: a channel at count 5 takes a delta tagged 5 and then needs one tagged 6.
        clanChannel.updateCount++
    }
}
