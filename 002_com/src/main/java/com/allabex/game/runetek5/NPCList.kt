package com.allabex.game.runetek5

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The npcs the client knows, under the names the older code reads them by: each is [Client]'s own,
 * which the npc update fills. [NPC_MAP] by npc index (each an ObjectNode holding the NpcEntity),
 * [NPC_ARRAY] as an array copy of it made each update, and [NPC_UPDATE_INDICES] (the first
 * [NPC_UPDATE_INDEX]) the npcs of the last update.
 */
public object NPCList {
    /**
     * These return Client's own collections, not copies: clearing them here clears Client's.
     */
    public val NPC_MAP: IterableNodeMap<Node<*>> get() = Client.NPC_MAP

    public val NPC_ARRAY: Array<ObjectNode?> get() = Client.NPC_ARRAY

    /** How many npcs [NPC_MAP] holds. */
    public var npcCount: Int by Client.Companion::npcCount

    public val NPC_UPDATE_INDICES: IntArray get() = Client.NPC_UPDATE_INDICES

    /**
     * This is delegated to Client's property, so reads and writes go straight to Client.
     */
    public var NPC_UPDATE_INDEX: Int by Client.Companion::NPC_UPDATE_INDEX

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
        // When the area mode is the same, the npcs are kept.
        if (areaMode == previousAreaMode) {
            return
        }
        // The mode is recorded first, so repeated calls with the same mode clear only once.
        previousAreaMode = areaMode
        // The map, the array copy, the count and the update index are cleared together so they
        // stay consistent.
        NPC_MAP.clear()
        NPC_ARRAY.fill(null)
        npcCount = 0
        NPC_UPDATE_INDEX = 0
    }
}
