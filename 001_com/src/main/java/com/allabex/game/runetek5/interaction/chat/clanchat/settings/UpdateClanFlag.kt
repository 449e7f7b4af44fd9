/*
 * Decodes a flag write for an indexed entry: an unsigned-short index, an int flag, then a shift
 * and a mask size read as unsigned bytes, all forwarded unchanged to clan settings.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class UpdateClanFlag(@JvmField val clanSettingsDelta: ClanSettingsDelta) : AbstractClanSettingUpdate() {
    @JvmField
    var index = -1

    @JvmField
    var flag = 0

    @JvmField
    var shift = 0

    @JvmField
    var bitmaskSize = 0

    override fun decode(buffer: Packet) {
        index = buffer.readUShort()
        flag = buffer.readInt()
        shift = buffer.readUByte()
        bitmaskSize = buffer.readUByte()
    }

    override fun apply(clanSettings: ClanSettings) {
        clanSettings.updateClanFlag(index, flag, shift, bitmaskSize)
    }
}
