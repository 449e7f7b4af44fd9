/*
 * Decodes a new clan name and stores it directly on clan settings.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class UpdateClanName(@JvmField val clanSettingsDelta: ClanSettingsDelta) : AbstractClanSettingUpdate() {

    @JvmField
    var clanName: String? = null

    override fun apply(clanSettings: ClanSettings) {
        clanSettings.clanName = clanName
    }

    override fun decode(buffer: Packet) {
        clanName = buffer.readString()
        // The trailing int must still be consumed so that the next opcode is read from the right
        // offset.
        buffer.readInt() // unused
    }
}
