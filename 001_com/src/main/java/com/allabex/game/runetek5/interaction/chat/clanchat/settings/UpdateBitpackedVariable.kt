/*
 * Decodes a keyed variable write that targets a bit range: an int key and an int value, then a
 * shift and a mask size each read as 0 to 255, all passed unchanged to clan settings.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class UpdateBitpackedVariable(@JvmField val clanSettingsDelta: ClanSettingsDelta) :
    AbstractClanSettingUpdate() {

    @JvmField
    var key = 0

    @JvmField
    var value = 0

    @JvmField
    var shift = 0

    @JvmField
    var bitmaskSize = 0

    override fun decode(buffer: Packet) {
        key = buffer.readInt()
        value = buffer.readInt()
        shift = buffer.readUByte()
        bitmaskSize = buffer.readUByte()
    }

    override fun apply(clanSettings: ClanSettings) {
        clanSettings.updateBitpackedVariable(key, value, shift, bitmaskSize)
    }
}
