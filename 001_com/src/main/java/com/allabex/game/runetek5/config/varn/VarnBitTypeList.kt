/*
 * Loads varnbit definitions by id through a 64-entry LRU cache, decoding from the varnbit archive
 * on a miss. The provider may be null. In that case every id decodes to a default VarnBitType with
 * varnId, startBit and endBit at 0, and that default is cached.
 */
package com.allabex.game.runetek5.config.varn

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

class VarnBitTypeList(@JvmField val varnbitProvider: Js5ResourceProvider?) {
    @JvmField
    val cache = LRUCache(64)

    init {
        varnbitProvider?.getArchiveFileCount(SharedConfigsType.VARNBIT.id)
    }

    fun resetCache() {
        synchronized(cache) {
            cache.reset()
        }
    }

    fun sweepCache() {
        synchronized(cache) {
            cache.clean(5)
        }
    }

    fun clearCacheQueue() {
        synchronized(cache) {
            cache.resize()
        }
    }

    /**
     * Lookup and insert take the cache lock separately, so the lock is never held while the file
     * is read and decoded.
     */
    fun list(id: Int): VarnBitType {
        var varnbitType: VarnBitType?
        synchronized(cache) {
            varnbitType = cache.get(id.toLong()) as VarnBitType?
        }
        if (varnbitType != null) {
            return varnbitType!!
        }

        val data = varnbitProvider?.getFile(SharedConfigsType.VARNBIT.id, id)
        varnbitType = VarnBitType()
        if (data != null) {
            varnbitType!!.decode(Packet(data))
        }

        synchronized(cache) {
            cache.put(varnbitType, id.toLong())
        }

        return varnbitType!!
    }
}
