/*
 * Decodes a new member's optional hash and nullable name, and adds the member to clan settings.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class AddNewMember(@JvmField val clanSettingsDelta: ClanSettingsDelta) : AbstractClanSettingUpdate() {

    @JvmField
    var memberHash = -1L

    @JvmField
    var memberName: String? = null

    override fun decode(buffer: Packet) {
        if (buffer.readUByte() != 0xff) {
            buffer.currentPosition--
            memberHash = buffer.readLong()
        }
        memberName = buffer.readNullString()
    }

    override fun apply(clansettings: ClanSettings) {
        // The join day is always 0 here, unlike AddExistingMember, which reads it from the packet.
        clansettings.addMember(memberHash, memberName, 0)
    }
}
