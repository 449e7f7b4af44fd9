/*
 * Decodes a member index as an unsigned short and a rank as a signed byte, then passes both
 * unchanged to the settings' updateRank.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class UpdateRank(@JvmField val clanSettingsDelta: ClanSettingsDelta) : AbstractClanSettingUpdate() {

    @JvmField
    var memberIndex = -1

    @JvmField
    var rank = 0.toByte()

    override fun apply(clanSettings: ClanSettings) {
        clanSettings.updateRank(memberIndex, rank)
    }

    override fun decode(buffer: Packet) {
        memberIndex = buffer.readUShort()
        rank = buffer.readByte()
    }
}
