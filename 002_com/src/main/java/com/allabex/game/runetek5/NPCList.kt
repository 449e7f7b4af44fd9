package com.allabex.game.runetek5

import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.entity.NPCEntityNode
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The npcs the client knows: [NPC_MAP] by npc index, [NPC_ARRAY] as an array copy of it made each
 * update, and [NPC_UPDATE_INDICES] (the first [NPC_UPDATE_INDEX]) the npcs of the last update.
 */
public object NPCList {
    @JvmField
    public val NPC_MAP: IterableHashTable = IterableHashTable(64)

    @JvmField
    public val NPC_ARRAY: Array<NPCEntityNode?> = arrayOfNulls(1024)

    /** How many npcs [NPC_MAP] holds. */
    @JvmField
    public var npcCount: Int = 0

    @JvmField
    public val NPC_UPDATE_INDICES: IntArray = IntArray(1024)

    @JvmField
    public var NPC_UPDATE_INDEX: Int = 0

    /** When set, npcs are not drawn. */
    @JvmField
    public var hideNpcs: Boolean = false

    /** The lowest camera pitch, times 256 (the terrain in front of the camera keeps it up). */
    @JvmField
    public var newSize: Int = 0

    /** The area mode of the map the npcs were loaded in. */
    @JvmField
    public var previousAreaMode: Int = 0

    /**
     * Forgets every npc when the map's area mode ([areaMode], the map being built) changed since
     * they were loaded (npc indices of one area mean nothing in another).
     */
    @JvmStatic
    public fun resetNpcsOnAreaChange(areaMode: Int) {
        if (areaMode == previousAreaMode) {
            return
        }
        previousAreaMode = areaMode
        NPC_MAP.clear()
        NPC_ARRAY.fill(null)
        npcCount = 0
        NPC_UPDATE_INDEX = 0
    }
}
