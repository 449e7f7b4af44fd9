package com.allabex.game.runetek5.config.rsinterface.itemcontainer

import com.allabex.game.runetek5.buffer.Packet

private const val FLAG_TOOLTIPS = 2

private const val FLAG_SPARSE_TOOLTIPS = 4

private const val MODE_BITS = 2

private const val MODE_MASK = 3

private const val MODE_CLEAR = 1

private const val MODE_SET = 2

/**
 * Strips the mode bits only when FLAG_TOOLTIPS is set, matching readInvSlotTooltip.
 */
fun invSlotFromHeader(slotHeader: Int, flags: Int): Int =
    if (flags and FLAG_TOOLTIPS != 0) slotHeader ushr MODE_BITS else slotHeader

// With FLAG_TOOLTIPS set, the low MODE_BITS of slotHeader carry the per-slot tooltip mode;
// otherwise the slot's tooltip is cleared.
fun Packet.readInvSlotTooltip(containerId: Int, slot: Int, slotHeader: Int, flags: Int, negativeKey: Boolean) {
    // Any mode other than MODE_CLEAR or MODE_SET leaves the tooltip unchanged and reads no string.
    val mode = if (flags and FLAG_TOOLTIPS != 0) slotHeader and MODE_MASK else MODE_CLEAR
    when (mode) {
        MODE_CLEAR -> ItemContainer.setTooltipInContainer(containerId, slot, null, negativeKey)
        MODE_SET -> ItemContainer.setTooltipInContainer(containerId, slot, readString(), negativeKey)
    }
}

// FLAG_TOOLTIPS: a bit mask over all slots, followed by one string per set bit.
// FLAG_SPARSE_TOOLTIPS: a count, followed by (slot, string) pairs.
fun Packet.readInvTooltips(containerId: Int, size: Int, flags: Int, negativeKey: Boolean) {
    if (flags and FLAG_TOOLTIPS != 0) {
        // One mask bit per slot, rounded up to whole bytes: size 10 gives 2 bytes, size 8 gives 1.
        val maskLength = (size + 7) shr 3
        val mask = ByteArray(maskLength) { readByte() }
        for (i in 0 until size) {
            // Bits are read least significant first within each byte, so slot 9 is bit 1 of
            // mask[1].
            if ((mask[i shr 3].toInt() shr (i and 7)) and 1 != 0) {
                ItemContainer.setTooltipInContainer(containerId, i, readString(), negativeKey)
            }
        }
    } else if (flags and FLAG_SPARSE_TOOLTIPS != 0) {
        // The count and each slot index are read in order; the string follows its slot.
        repeat(readUSmart()) {
            val slot = readUSmart()
            ItemContainer.setTooltipInContainer(containerId, slot, readString(), negativeKey)
        }
    }
}
