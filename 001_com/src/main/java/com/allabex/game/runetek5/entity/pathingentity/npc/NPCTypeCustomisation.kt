package com.allabex.game.runetek5.entity.pathingentity.npc

import com.allabex.game.runetek5.config.npc.NPCType

/**
 * A per-component edit of an NPC type's look (client scripts set models, recolours and
 * retextures one index at a time). Built as a copy of the type's body models when [body] is
 * true, else of its head models. [uid] changes with every edit so cached models are rebuilt.
 */
class NPCTypeCustomisation(npcType: NPCType, body: Boolean) {

    /**
     * Stays 0 until an edit stamps it.
     */
    @JvmField
    var uid: Long = 0L

    /**
     * Each array is a copy, so edits here never reach the shared type. An array is null when the
     * type has none.
     */
    @JvmField
    val modelIds: IntArray? = (if (body) npcType.modelIds else npcType.headModels)?.copyOf()

    @JvmField
    val recolorDst: ShortArray? = npcType.recolorDst?.copyOf()

    @JvmField
    val retextureDst: ShortArray? = npcType.retextureDst?.copyOf()
}
