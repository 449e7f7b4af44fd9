/*
 * Loads sun definitions by id through a 16-entry LRU cache. On a miss, list reads the file from
 * the sun archive of the resource provider, decodes it and stores the result. The cache and the
 * provider are each locked on their own object and never together, and the maintenance methods
 * lock the cache the same way.
 */
package com.allabex.game.runetek5.config.sun

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

class SunTypeList(@JvmField val sunResource: Js5ResourceProvider) {
    @JvmField
    val cache = LRUCache(16)

    init {
        sunResource.getArchiveFileCount(SharedConfigsType.SUN.id)
    }

    fun list(id: Int): SunType {
        var sunType: SunType?
        synchronized(cache) {
            sunType = cache.get(id.toLong()) as SunType?
        }
        if (sunType != null) {
            return sunType!!
        }

        var data: ByteArray?
        synchronized(sunResource) { data = sunResource.getFile(SharedConfigsType.SUN.id, id) }
        // A missing file still yields a default SunType, which is cached so the id is not fetched
        // again.
        sunType = SunType()
        if (data != null) {
            sunType!!.decode(Packet(data!!))
        }

        synchronized(cache) {
            cache.put(sunType, id.toLong())
        }

        return sunType!!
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
}
