package com.allabex.game.runetek5.plugin.api

/**
 * A Grand Exchange offer slot. [ClientApi.grandExchangeOffer] fills a caller-owned instance rather than
 * allocating one.
 */
class GrandExchangeOffer {
    /**
     * Slot is expected in the range 0 to below SLOTS.
     */
    @JvmField var slot: Int = 0

    // one of the state constants below
    @JvmField var state: Int = 0

    @JvmField var sell: Boolean = false
    /**
     * -1 means no item is set.
     */
    @JvmField var itemId: Int = -1

    /** price chosen by the player for this offer. */
    @JvmField var price: Int = 0

    @JvmField var quantity: Int = 0
    @JvmField var quantityDone: Int = 0

    /** coins exchanged so far for this offer. */
    @JvmField var coins: Int = 0

    /** copies another instance's fields. */
    fun set(other: GrandExchangeOffer) {
        // Every field is copied, so a new field must be added here too or copies will keep stale
        // values.
        slot = other.slot
        state = other.state
        sell = other.sell
        itemId = other.itemId
        price = other.price
        quantity = other.quantity
        quantityDone = other.quantityDone
        coins = other.coins
    }

    companion object {
        // offer states and slot count.
        const val EMPTY = 0
        const val SUBMITTING = 1
        const val OPEN = 2
        /**
         * States 3 and 4 are not named here; compare against these constants rather than a range.
         */
        const val FINISHED = 5
        const val SLOTS = 6
    }
}
