/*
 * Holds one inventory definition decoded from an opcode stream. decode reads unsigned-byte opcodes
 * until a zero and passes each one to the per-opcode decode. That decode fills maxItemSize, or the
 * default item ids and amounts. Unknown opcodes read no payload.
 */
package com.allabex.game.runetek5.config.rsinterface.itemcontainer

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.CacheableNode

class ItemContainerType : CacheableNode() {

    @JvmField
    var defaultItemSize = 0

    @JvmField
    var maxItemSize = 0

    @JvmField
    var itemIds: IntArray? = null

    @JvmField
    var amounts: IntArray? = null

    fun decode(buffer: Packet) {
        while (true) {
            val opcode = buffer.readUByte()
            if (opcode == 0) break
            decode(buffer, opcode)
        }
    }

    fun decode(buffer: Packet, opcode: Int) {
        when (opcode) {
            2 -> maxItemSize = buffer.readUShort()
            4 -> {
                // Opcode 4 gives both arrays the length defaultItemSize, and each entry reads an
                // id and then an amount. Three entries therefore use 1 + 3 × (2 + 2) = 13 bytes.
                defaultItemSize = buffer.readUByte()
                itemIds = IntArray(defaultItemSize)
                amounts = IntArray(defaultItemSize)
                for (index in 0 until defaultItemSize) {
                    itemIds!![index] = buffer.readUShort()
                    amounts!![index] = buffer.readUShort()
                }
            }
        }
    }
}
