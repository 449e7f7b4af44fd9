package com.allabex.game.runetek5.plugin.api

/** plugin-side item definition. */
interface ItemDefinition {
    /**
     * This is the id that item() on ClientApi takes.
     */
    fun id(): Int

    fun name(): String?
    fun isStackable(): Boolean
    /**
     * When an item is noted, linkedId gives the unnoted id, and the reverse.
     */
    fun isNoted(): Boolean

    /** noted/unnoted counterpart id. */
    fun linkedId(): Int

    /**
     * Store value, not the price from ClientApi.itemPrice.
     */
    fun value(): Int

    fun isMembers(): Boolean
    fun isEquipable(): Boolean
    /**
     * Null means that action slot is empty.
     */
    fun inventoryAction(index: Int): String?
    fun groundAction(index: Int): String?
    fun teamId(): Int

    /** typed item-param read, fallback while unset. */
    fun intParam(key: Int, fallback: Int): Int

    /** string-param twin, fallback while unset. */
    fun stringParam(key: Int, fallback: String?): String?

    fun isTradeable(): Boolean
}
