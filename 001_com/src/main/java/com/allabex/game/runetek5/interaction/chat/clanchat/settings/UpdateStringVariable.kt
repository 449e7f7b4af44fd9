package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet

/**
 * Clan setting update for a string variable.
 *
 * @property clanSettingsDelta The parent delta that owns this update.
 */
internal class UpdateStringVariable(
    @JvmField val clanSettingsDelta: ClanSettingsDelta,
) : AbstractClanSettingUpdate() {

    @JvmField
    var key = 0

    @JvmField
    var value: String? = null

    /**
     * Applies the decoded update to the target clan settings.
     *
     * @param clanSettings The clan settings to update.
     */
    override fun apply(clanSettings: ClanSettings) {
        // Stores a null value as it stands when decode has not run or read no string.
        clanSettings.putStringValue(key, value)
    }

    /**
     * Decodes this update from the provided buffer.
     *
     * @param buffer The buffer to read from.
     */
    override fun decode(buffer: Packet) {
        // Reads the key as a 4-byte int and then the string, so the bytes must arrive in that
        // order.
        key = buffer.readInt()
        value = buffer.readString()
    }
}
