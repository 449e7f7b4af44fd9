/*
 * Decodes an int key followed by an eight-byte long value and stores the pair through the
 * settings' setLongVariable.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class UpdateLongVariable(@JvmField val clanSettingsDelta: ClanSettingsDelta) :
    AbstractClanSettingUpdate() {

    @JvmField
    var key = 0

    @JvmField
    var value = 0L

    override fun apply(clanSettings: ClanSettings) {
        clanSettings.setLongVariable(key, value)
    }

    override fun decode(buffer: Packet) {
        key = buffer.readInt()
        value = buffer.readLong()
    }
}
