/*
 * Builds hitsplat definitions by id from the hitsplat config archive, caches them, and owns the
 * sprite cache those definitions fill. list first checks hitsplatTypeCache. On a miss it loads the
 * file, decodes it into a new HitSplatType linked back to this list, and stores it. Each cache
 * access is synchronized on that cache, and each file read on hitsplatResource.
 */
package com.allabex.game.runetek5.config.hitsplat

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

class HitSplatTypeList(hitsplatResource: Js5ResourceProvider, spriteResource: Js5ResourceProvider) {

    @JvmField
    val hitsplatResource: Js5ResourceProvider
    @JvmField
    val spriteResource: Js5ResourceProvider
    /**
     * Keyed by sprite id, and shared by all HitSplatType instances this list creates.
     */
    @JvmField
    val spriteCache = LRUCache(20)
    @JvmField
    val hitsplatTypeCache = LRUCache(64)

    init {
        this.hitsplatResource = hitsplatResource
        this.spriteResource = spriteResource
        // The return value is discarded; this only queries the file count of the hitsplat archive.
        hitsplatResource.getArchiveFileCount(SharedConfigsType.HITSPLATS.id)
    }

    /**
     * The lock is released between the miss and the put, so two threads can decode the same id
     * into separate instances. A missing file still produces a default HitSplatType, and that
     * default is cached too.
     */
    fun list(typeId: Int): HitSplatType {
        synchronized(hitsplatTypeCache) {
            val cached = this.hitsplatTypeCache.get(typeId.toLong()) as HitSplatType?
            if (cached != null) {
                return cached
            }
        }
        val hitsplatData: ByteArray?
        synchronized(this.hitsplatResource) { hitsplatData = this.hitsplatResource.getFile(SharedConfigsType.HITSPLATS.id, typeId) as ByteArray? }
        val hitsplattype = HitSplatType()
        hitsplattype.typelist = this
        if (hitsplatData != null) {
            hitsplattype.decode(Packet(hitsplatData))
        }
        synchronized(this.hitsplatTypeCache) { this.hitsplatTypeCache.put(hitsplattype, typeId.toLong()) }
        return hitsplattype
    }

    /**
     * Calls clean(5) on both caches, each under its own lock.
     */
    fun processCacheCycle() {
        synchronized(hitsplatTypeCache) { this.hitsplatTypeCache.clean(5) }
        synchronized(this.spriteCache) { this.spriteCache.clean(5) }
    }

    fun resetCaches() {
        synchronized(hitsplatTypeCache) { this.hitsplatTypeCache.reset() }
        synchronized(spriteCache) { this.spriteCache.reset() }
    }

    fun clearQueues() {
        synchronized(hitsplatTypeCache) { this.hitsplatTypeCache.resize() }
        synchronized(spriteCache) { this.spriteCache.resize() }
    }
}
