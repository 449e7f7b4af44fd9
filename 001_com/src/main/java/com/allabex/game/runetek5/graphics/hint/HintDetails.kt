/*
 * Stores the overhead text of a player or NPC hint, with its colour, draw type and countdowns, and
 * exposes them through plain getters. tickHintTimers runs one countdown step for the out-player
 * list and the NPC update list. When a counter reaches zero, the hint's text is cleared.
 */
package com.allabex.game.runetek5.graphics.hint

import kotlin.jvm.JvmField
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.entity.NPCEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.statics.OutPlayerIndexCount
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalMember

class HintDetails {

    /**
     * Total duration; only the getter reads it, and tickHintTimers leaves it unchanged.
     */
    @JvmField
    var ticksVisible = 0

    @JvmField
    var colorType = 0

    @JvmField
    var text: String? = null

    @JvmField
    var drawType = 0

    /**
     * Counts down once per tickHintTimers call; a value of zero or less is never decremented.
     */
    @JvmField
    var ticksLeft = 0

    fun getText(): String? {
        return text
    }

    fun getColorType(): Int {
        return colorType
    }

    fun getDrawType(): Int {
        return drawType
    }

    fun getTotalTicksVisible(): Int {
        return ticksVisible
    }

    fun getTicksLeft(): Int {
        return ticksLeft
    }

    companion object {
            @JvmStatic
            @OriginalMember(owner = "client!qg", name = "b", descriptor = "(I)V")
            fun tickHintTimers() {
                // Only the first NUM_OUT_PLAYER_INDICES entries of OUT_PLAYER_INDICES are visited,
                // and null player slots are skipped.
                for (i in 0 until OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES) {
                    val player = PlayerUpdate.players[PlayerUpdate.OUT_PLAYER_INDICES[i]]
                    if (player != null) {
                        val hint = player.hintDetails
                        // The > 0 guard stops the counter at zero; for example, 1 becomes 0 and
                        // the text is dropped in the same step.
                        if (hint != null && hint.ticksLeft > 0) {
                            hint.ticksLeft--
                            if (hint.ticksLeft == 0) hint.text = null
                        }
                    }
                }

                for (i in 0 until NPCList.NPC_UPDATE_INDEX) {
                    // NPC_MAP is keyed by the update index widened to Long, so a missing NPC
                    // yields null and is skipped.
                    val npcNode = NPCList.NPC_MAP.get(NPCList.NPC_UPDATE_INDICES[i].toLong()) as ObjectNode?
                    if (npcNode != null) {
                        val npc = npcNode.value as NPCEntity
                        val hint = npc.hintDetails
                        if (hint != null && hint.ticksLeft > 0) {
                            hint.ticksLeft--
                            if (hint.ticksLeft == 0) hint.text = null
                        }
                    }
                }
            }
    }
}
