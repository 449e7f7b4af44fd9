/*
 * Decodes a member's index as an unsigned short, from 0 to 65535, and removes that member from
 * clan settings.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class RemoveMember(@JvmField val clanSettingsDelta: ClanSettingsDelta) : AbstractClanSettingUpdate() {

    @JvmField
    var memberIndex = -1

    override fun decode(buffer: Packet) {
        memberIndex = buffer.readUShort()
    }

    override fun apply(clanSettings: ClanSettings) {
        clanSettings.removeMember(memberIndex)
    }
}
