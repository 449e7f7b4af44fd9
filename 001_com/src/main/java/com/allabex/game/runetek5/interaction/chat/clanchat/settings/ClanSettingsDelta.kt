/*
 * Reads a batch of clan-settings changes from a packet and replays them on a ClanSettings object.
 * The constructor decodes at once: a version, an update count, then opcode-tagged updates until
 * opcode zero. queueUpdates checks that the version and count match the settings, applies every
 * queued update in order, and raises the settings' count by one.
 */
package com.allabex.game.runetek5.interaction.chat.clanchat.settings

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

internal class ClanSettingsDelta(buffer: Packet) {

    @JvmField
    var deltaVersion = 0L

    @JvmField
    var updateCount = -1

    @JvmField
    val pendingUpdates = ArrayDeque<AbstractClanSettingUpdate>()

    init {
        decode(buffer)
    }

    fun decode(buffer: Packet) {
        deltaVersion = buffer.readLong()
        updateCount = buffer.readInt()
        var opcode = buffer.readUByte()
        while (opcode != 0) {
            // An unknown opcode throws, because its fields cannot be skipped.
            val delta = when (opcode) {
                1 -> AddNewMember(this)
                2 -> UpdateRank(this)
                3 -> BanUser(this)
                4 -> UpdatePermission(this)
                5 -> RemoveMember(this)
                6 -> UnbanUser(this)
                7 -> UpdateClanFlag(this)
                8 -> UpdateIntVariable(this)
                9 -> UpdateLongVariable(this)
                10 -> UpdateStringVariable(this)
                11 -> UpdateBitpackedVariable(this)
                12 -> UpdateClanName(this)
                13 -> AddExistingMember(this)
                else -> throw RuntimeException("")
            }
            delta.decode(buffer)
            // addLast keeps wire order, so queueUpdates applies updates in the order they were sent.
            pendingUpdates.addLast(delta)
            opcode = buffer.readUByte()
        }
    }

    fun queueUpdates(clanSettings: ClanSettings) {
        // For example, a delta count of 4 against a settings count of 5 throws before any update
        // runs.
        if (clanSettings.deltaVersion != deltaVersion || updateCount != clanSettings.updateCount) {
            throw RuntimeException("")
        }
        for (update in pendingUpdates) {
            update.apply(clanSettings)
        }
        clanSettings.updateCount++
    }
}
