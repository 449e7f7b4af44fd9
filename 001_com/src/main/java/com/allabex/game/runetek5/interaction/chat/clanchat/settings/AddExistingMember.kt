/*
 * Decodes a member entry with an optional hash, a nullable name and a join day, then adds it to
 * clan settings.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class AddExistingMember(@JvmField val clanSettingsDelta: ClanSettingsDelta) : AbstractClanSettingUpdate() {

    @JvmField
    var memberHash = -1L

    @JvmField
    var memberName: String? = null

    @JvmField
    var joinRuneday = 0

    override fun decode(buffer: Packet) {
        // A first byte of 0xff means there is no hash, so memberHash stays -1; otherwise the byte
        // is rewound and read as part of the long.
        if (buffer.readUByte() != 0xff) {
            buffer.currentPosition--
            memberHash = buffer.readLong()
        }
        memberName = buffer.readNullString()
        joinRuneday = buffer.readUShort()
    }

    override fun apply(clanSettings: ClanSettings) {
        clanSettings.addMember(memberHash, memberName, joinRuneday)
    }
}
