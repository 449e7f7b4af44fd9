/*
 * Decodes an int key and an int value from the packet and stores the pair through the settings'
 * putIntVariable.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class UpdateIntVariable(@JvmField val clanSettingsDelta: ClanSettingsDelta) : AbstractClanSettingUpdate() {

    @JvmField
    var key = 0

    @JvmField
    var value = 0

    override fun decode(buffer: Packet) {
        key = buffer.readInt()
        value = buffer.readInt()
    }

    override fun apply(clanSettings: ClanSettings) {
        clanSettings.putIntVariable(key, value)
    }
}
