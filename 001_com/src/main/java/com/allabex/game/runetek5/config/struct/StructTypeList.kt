/*
 * Decodes every struct in the STRUCTS archive once, at construction, into an array indexed by id,
 * so getStruct is a plain array read with no locking. A missing file becomes a default StructType.
 */
package com.allabex.game.runetek5.config.struct

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

class StructTypeList(@JvmField val structProvider: Js5ResourceProvider) {
    @JvmField
    val totalStructCount: Int
    @JvmField
    val cache: Array<StructType>

    init {
        totalStructCount = structProvider.getArchiveFileCount(SharedConfigsType.STRUCTS.id)
        // The array is prefilled only because it must be non-null; the loop below replaces every
        // slot.
        cache = Array(totalStructCount) { StructType() }

        for (id in 0 until totalStructCount) {
            var buffer: ByteArray?
            synchronized(structProvider) {
                buffer = structProvider.getFile(SharedConfigsType.STRUCTS.id, id)
            }
            val structType = StructType()
            if (buffer != null) structType.decode(Packet(buffer!!))
            cache[id] = structType
        }
    }

    fun getStruct(id: Int): StructType {
        // A negative id returns a fresh empty StructType, while an id at or above totalStructCount
        // throws ArrayIndexOutOfBoundsException.
        return if (id < 0) StructType() else cache[id]
    }
}
