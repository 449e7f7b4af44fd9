/*
 * Loads VarpbitType records by id, using the VARPBIT config type to map each id to an archive id
 * and a file id within it. Decoded records go into an LRUCache. list checks the cache under its
 * lock, reads the file under the provider's lock, decodes it and stores it, and a missing file
 * gives a default record. The cache field can be replaced by resetCache(capacity), so callers
 * always go through the field.
 */
package com.allabex.game.runetek5.config.varp

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

class VarpbitTypeList(@JvmField val varbitResource: Js5ResourceProvider?) {


    @JvmField
    var cache: LRUCache = LRUCache(64)

    init {
        varbitResource?.let {
            val lastArchiveId = varbitResource.getArchiveCount() - 1
            SharedConfigsType.VARPBIT.archiveFileCapacity()
            varbitResource.getArchiveFileCount(lastArchiveId)
        }
    }

    fun list(id: Int): VarpbitType {
        cache.let {
            synchronized(it) {
                val varbit = it.get(id.toLong()) as VarpbitType?
                if (varbit != null) {
                    return varbit
                }
            }
        }

        // A null provider makes this throw NullPointerException.
        val varbitData: ByteArray? = varbitResource!!.let {
            synchronized(it) {
                varbitResource.getFile(SharedConfigsType.VARPBIT.archiveId(id), SharedConfigsType.VARPBIT.archiveFileId(id))
            }
        }

        val varbit = VarpbitType()
        if (varbitData != null) {
            varbit.decode(Packet(varbitData))
        }

        // The cache field is read again here, so a record decoded while resetCache(capacity) ran
        // lands in the new cache.
        cache.let { synchronized(it) { cache.put(varbit, id.toLong()) } }

        return varbit
    }

    fun processCycle() {
        synchronized(cache) {
            cache.clean(5)
        }
    }

    fun clearQueue() {
        synchronized(cache) {
            cache.resize()
        }
    }

    fun resetCache() {
        synchronized(cache) {
            cache.reset()
        }
    }

    /**
     * Resets the old cache before swapping in a new one of the given capacity, both under the old
     * cache's lock.
     */
    fun resetCache(capacity: Int) {
        synchronized(cache) {
            cache.reset()
            cache = LRUCache(capacity) // Set new cache with the desired capacity
        }
    }

}
