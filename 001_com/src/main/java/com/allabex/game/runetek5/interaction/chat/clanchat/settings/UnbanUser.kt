/*
 * Decodes a banned-user index as an unsigned short and asks clan settings to unban that entry; the
 * index stays -1 only if apply runs before decode.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class UnbanUser(@JvmField val clanSettingsDelta: ClanSettingsDelta) : AbstractClanSettingUpdate() {
    @JvmField
    var bannedUserIndex = -1

    override fun decode(buffer: Packet) {
        bannedUserIndex = buffer.readUShort()
    }

    override fun apply(clanSettings: ClanSettings) {
        clanSettings.unbanUser(bannedUserIndex)
    }
}
