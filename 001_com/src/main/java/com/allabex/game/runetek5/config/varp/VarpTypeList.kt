/*
 * Loads VarpType records by id from the VARS archive of a Js5 resource provider and keeps them in
 * an LRUCache created with capacity 64. list checks the cache under its lock, then reads the file
 * under the provider's lock, then decodes it and puts it into the cache. Because the two locks are
 * taken separately, two threads missing on the same id may both decode it. The remaining methods
 * pass maintenance calls to the cache under its lock.
 */
package com.allabex.game.runetek5.config.varp

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

class VarpTypeList(@JvmField val resourceProvider: Js5ResourceProvider?) {

    @JvmField
    val vardefinitionCache: LRUCache = LRUCache(64)

    /**
     * File count of the VARS archive, or 0 without a provider; list does not check ids against it.
     */
    @JvmField
    val size: Int = resourceProvider?.getArchiveFileCount(SharedConfigsType.VARS.id) ?: 0

    fun list(id: Int): VarpType {
        vardefinitionCache.let {
            synchronized(it) {
                val varType = it.get(id.toLong()) as VarpType?
                if (varType != null) {
                    return varType
                }
            }
        }
        // A null provider makes this throw NullPointerException.
        val data: ByteArray? = resourceProvider!!.let {
            synchronized(it) {
                resourceProvider.getFile(SharedConfigsType.VARS.id, id)
            }
        }
        val varType = VarpType()
        // A missing file still yields a default VarpType, which is cached like a decoded one.
        if (data != null) {
            varType.decode(Packet(data))
        }
        vardefinitionCache.let { synchronized(it) { vardefinitionCache.put(varType, id.toLong()) } }
        return varType
    }

    fun sweepCache() {
        synchronized(vardefinitionCache) {
            vardefinitionCache.clean(5)
        }
    }


    fun resetCache() {
        synchronized(vardefinitionCache) {
            vardefinitionCache.reset()
        }
    }


    fun clearCacheQueue() {
        synchronized(vardefinitionCache) {
            vardefinitionCache.resize()
        }
    }

}
