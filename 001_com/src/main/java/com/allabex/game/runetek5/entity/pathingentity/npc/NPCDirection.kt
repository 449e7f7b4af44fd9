package com.allabex.game.runetek5.entity.pathingentity.npc

import com.allabex.game.runetek5.config.Identifiable

/** The eight step directions of an NPC, by the value the update packets and NPC types carry. */
enum class NPCDirection(override val value: Int) : Identifiable {
    /**
     * Declaration order is the wire value: NPCUpdate picks a direction by indexing entries with
     * the 3 bits it reads.
     */
    NORTH(0),
    NORTH_WEST(1),
    NORTH_EAST(2),
    EAST(3),
    SOUTH_WEST(4),
    WEST(5),
    SOUTH(6),
    SOUTH_EAST(7),
}
