/*
 * Resolves numeric media ids to enum constants through a table filled once when the companion
 * loads.
 */
package com.allabex.game.runetek5.config.rsinterface

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Media types for interface model components.
 */
@Suppress("unused")
enum class MediaType(@JvmField val id: Int) {
    UNDEFINED(0),
    RAW_MODEL(1),
    NPC_HEAD(2),
    PLAYER_HEAD(3),
    ITEM(4),
    PLAYER_MODEL(5),
    NPC_MODEL(6),
    PLAYER_HEAD_IGNOREWORN(7),
    ITEM_CONTAINER_MALE(8),
    ITEM_CONTAINER_FEMALE(9),
    UNKNOWN(-1),
    ;

    companion object {
        private val BY_ID = arrayOfNulls<MediaType>(10)

        init {
            for (value in entries) {
                // UNKNOWN's -1 is skipped because it is not a valid index; every other id must
                // stay below the table size of 10.
                if (value.id >= 0) {
                    BY_ID[value.id] = value
                }
            }
        }

        @JvmStatic
        fun fromId(id: Int): MediaType? {
            // For example, 4 gives ITEM, while -1 or 10 give UNKNOWN.
            return if (id in BY_ID.indices) BY_ID[id] else UNKNOWN
        }
    }
}
