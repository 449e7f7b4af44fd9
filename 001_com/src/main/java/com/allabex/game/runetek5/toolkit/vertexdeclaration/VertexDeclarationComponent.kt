/*
 * Packs an ordered list of action slots into one Long, BITS_PER_SLOT bits per entry, and counts
 * them in size. getSlotIndex shifts by BITS_PER_SLOT times the index and masks with 15. getAction
 * then resolves that slot through forType.
 */
package com.allabex.game.runetek5.toolkit.vertexdeclaration

import kotlin.jvm.JvmField

class VertexDeclarationComponent {
    // Action slots packed BITS_PER_SLOT bits each, in insertion order
    @JvmField var bitpacked: Long = 0
    @JvmField var size: Int = 0

    constructor(vararg actions: VertexDeclarationAction) {
        val length = actions.size
        for (index in 0 until length) {
            pack(actions[index])
        }
    }

    constructor(action: VertexDeclarationAction) {
        // Stores the slot at position 0 directly, which is the same result as calling pack on an
        // empty component.
        bitpacked = action.slot.toLong()
        size = 1
    }

    fun getSize(): Int {
        return size
    }

    fun getAction(index: Int): VertexDeclarationAction {
        return VertexDeclarationAction.forType(getSlotIndex(index))!!
    }

    fun getSlotIndex(index: Int): Int {
        return (bitpacked shr VertexDeclarationAction.BITS_PER_SLOT * index and 15).toInt()
    }

    fun pack(action: VertexDeclarationAction) {
        bitpacked = bitpacked or (action.slot.toLong() shl VertexDeclarationAction.BITS_PER_SLOT * size)
        size++
    }
}
