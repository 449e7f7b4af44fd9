/*
 * Holds one Grand Exchange offer, read from a packet as a flags byte, an unsigned short item id
 * and four ints. The flags byte packs the slot state into its low three bits and the buy flag into
 * bit 3.
 */
package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet

class GrandExchangeSlot {
    @JvmField
    var itemId = 0
    @JvmField
    var price = 0
    @JvmField
    var amount = 0
    @JvmField
    var currentAmount = 0
    @JvmField
    var totalPrice = 0
    @JvmField
    var progress: Byte = 0

    constructor()

    constructor(buffer: Packet) {
        progress = buffer.readByte()
        itemId = buffer.readUShort()
        price = buffer.readInt()
        amount = buffer.readInt()
        currentAmount = buffer.readInt()
        totalPrice = buffer.readInt()
    }

    /**
     * For example, progress 0x0B gives state 3, and isBuyOffer() returns 1.
     */
    fun getSlotState(): Int = progress.toInt() and 0x7

    /**
     * Returns 1 or 0 as an Int, not a Boolean.
     */
    fun isBuyOffer(): Int = if ((progress.toInt() and 0x8) == 8) 1 else 0

    companion object {
        /** The player's six Grand Exchange offers, as the packets set them in [com.allabex.game.runetek5.client.Client]. */
        @JvmStatic
        val GRAND_EXCHANGE_SLOTS: Array<GrandExchangeSlot?> get() = com.allabex.game.runetek5.client.Client.GRAND_EXCHANGE_SLOTS
    }
}
