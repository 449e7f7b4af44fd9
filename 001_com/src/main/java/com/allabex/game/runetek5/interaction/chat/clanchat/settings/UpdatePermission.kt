package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

/**
 * Sets the clan's guest permission and the ranks needed to talk, kick and share loot, and the coin
 * share, in the order the settings header carries them.
 */
internal class UpdatePermission(@JvmField val clanSettingsDelta: ClanSettingsDelta) : AbstractClanSettingUpdate() {

    @JvmField
    var allowGuests = false

    @JvmField
    var talkRank = 0

    @JvmField
    var kickRank = 0

    @JvmField
    var lootshareRank = 0

    @JvmField
    var coinShare = 0

    override fun decode(buffer: Packet) {
        // Any byte other than 1 reads as false, so guests are allowed only on an exact 1.
        allowGuests = buffer.readUByte() == 1
        // The ranks and the coin share are read as signed bytes, so a byte of 0x80 or above comes
        // out negative.
        talkRank = buffer.readByte().toInt()
        kickRank = buffer.readByte().toInt()
        lootshareRank = buffer.readByte().toInt()
        coinShare = buffer.readByte().toInt()
    }

    override fun apply(clansettings: ClanSettings) {
        clansettings.allowGuests = allowGuests
        clansettings.talkRank = talkRank
        clansettings.kickRank = kickRank
        clansettings.lootshareRank = lootshareRank
        clansettings.coinShare = coinShare
    }
}
