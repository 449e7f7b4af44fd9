/*
 * Cutscene action that applies a hitsplat to a cutscene entity. The constructor reads an entity
 * index and then a flag byte whose bits decide which optional pairs follow. Any absent pair
 * becomes -1. perform passes the values to the entity's applyHit, stamped with the current client
 * cycle.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList

class CutsceneApplyHitmark(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val entityIndex = buffer.readUShort()

    @JvmField
    val hitsplatId: Int
    @JvmField
    val hitText: Int
    @JvmField
    val soakHitsplatId: Int
    @JvmField
    val soakText: Int

    init {
        // Bit 0x1 adds the hitsplat id and text, 0x2 adds the soak id and text, and 0x4 adds two
        // health shorts. Each is present only when its bit is set, and they are read in that
        // order.
        val flags = buffer.readUByte()
        if (flags and 0x1 != 0) {
            hitsplatId = buffer.readUShort()
            hitText = buffer.readUShort()
        } else {
            hitsplatId = -1
            hitText = -1
        }
        if (flags and 0x2 != 0) {
            soakHitsplatId = buffer.readUShort()
            soakText = buffer.readUShort()
        } else {
            soakHitsplatId = -1
            soakText = -1
        }
        if (flags and 0x4 != 0) {
            // Both shorts are consumed whenever bit 0x4 is set, which keeps the buffer position
            // correct for whatever follows.
            val health = buffer.readUShort()
            val totalHealth = buffer.readUShort()

            val healthProportion = (health * 255) / totalHealth
            val isDying = health > 0 && healthProportion < 1
        }
    }

    override fun perform() {
        CutsceneTypeList.CUTSCENE_ENTITIES!![entityIndex].getEntity().apply {
            val xpGain = 0
            // Null is passed for both detail arguments and 0 for the xp gain.
            applyHit(hitsplatId, hitText, null, soakHitsplatId, soakText, null, Client.cycles, xpGain)
        }
    }
}
