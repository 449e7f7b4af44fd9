/*
 * Base for clan-settings updates: decode reads the fields from a packet, then apply writes them to
 * settings.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet

internal abstract class AbstractClanSettingUpdate {
    abstract fun decode(buffer: Packet)
    abstract fun apply(clansettings: ClanSettings)
}
