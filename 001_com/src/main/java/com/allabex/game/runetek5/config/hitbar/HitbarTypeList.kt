/*
 * Loads hitbar configs from the HITBARS archive and keeps decoded types and bar sprites in LRU
 * caches sized 64 and 20, each locked on its own cache. list returns a cached type or decodes a
 * new one, links it back to this list and caches it. The remaining methods reset, clean or resize
 * both caches together.
 */
package com.allabex.game.runetek5.config.hitbar

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

class HitbarTypeList(@JvmField val hitbarResource: Js5ResourceProvider, @JvmField val spriteResource: Js5ResourceProvider) {
    @JvmField
    val hitbarCache = LRUCache(64)
    @JvmField
    val spriteCache = LRUCache(20)

    init {
        hitbarResource.getArchiveFileCount(SharedConfigsType.HITBARS.id)
    }

    fun list(id: Int): HitbarType {
        var hitbarType: HitbarType?
        synchronized(hitbarCache) { hitbarType = hitbarCache[id.toLong()] as HitbarType? }
        if (hitbarType != null) {
            return hitbarType!!
        }
        // A missing file still yields a HitbarType with default values, and it is cached just like
        // a decoded one.
        var data: Any? = null
        synchronized(hitbarResource) { data = hitbarResource.getFile(SharedConfigsType.HITBARS.id, id) }
        hitbarType = HitbarType()
        // Set before decoding so the sprite getters can reach spriteResource and spriteCache.
        hitbarType!!.hitbarTypeList = this
        if (data != null) {
            hitbarType!!.decode(Packet(data as ByteArray))
        }
        synchronized(hitbarCache) { hitbarCache.put(hitbarType!!, id.toLong()) }
        return hitbarType!!
    }

    fun resetCaches() {
        synchronized(hitbarCache) { hitbarCache.reset() }
        synchronized(spriteCache) { spriteCache.reset() }
    }

    fun processCycle() {
        synchronized(hitbarCache) { hitbarCache.clean(5) }
        synchronized(spriteCache) { spriteCache.clean(5) }
    }

    fun clearQueues() {
        synchronized(hitbarCache) { hitbarCache.resize() }
        synchronized(spriteCache) { spriteCache.resize() }
    }
}
