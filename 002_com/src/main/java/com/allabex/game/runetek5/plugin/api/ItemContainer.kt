package com.allabex.game.runetek5.plugin.api

/** read-only inventory/bank/etc. view. */
interface ItemContainer {
    /**
     * Slots run from 0 to below size().
     */
    fun size(): Int

    /** slot's item id. */
    fun itemId(slot: Int): Int

    /**
     * Amount for the same slot index used by itemId.
     */
    fun amount(slot: Int): Int
}
