/*
 * Decodes a ban entry with an optional user hash and a nullable name, and passes both to clan
 * settings.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class BanUser(@JvmField val clanSettingsDelta: ClanSettingsDelta) : AbstractClanSettingUpdate() {

    @JvmField
    var bannedUserHash = -1L

    @JvmField
    var bannedUserName: String? = null

    override fun apply(clanSettings: ClanSettings) {
        clanSettings.banUser(bannedUserHash, bannedUserName)
    }

    override fun decode(buffer: Packet) {
        // 0xff means there is no hash, so the value stays -1; otherwise the position is rewound
        // one byte so that byte starts the long.
        if (buffer.readUByte() != 0xff) {
            buffer.currentPosition--
            bannedUserHash = buffer.readLong()
        }
        bannedUserName = buffer.readNullString()
    }
}
