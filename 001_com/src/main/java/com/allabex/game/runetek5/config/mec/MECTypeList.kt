/*
 * Loads MECType definitions from the MAP_AREAS archive of definitionResource and keeps them in a
 * cache keyed by id. A second cache holds sprites, which those types fill through their
 * initialType link. Every cache access locks on the cache object, and every file read locks on
 * definitionResource. list is the entry point: it returns a cached type as is, and otherwise
 * fetches the file, decodes it when present, post-decodes it and caches it.
 */
package com.allabex.game.runetek5.config.mec

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.cache.node.lru.TypeCacheMode
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

class MECTypeList(@JvmField val definitionResource: Js5ResourceProvider, @JvmField val spriteResource: Js5ResourceProvider) {
    @JvmField
    var definitionCache: LRUCache = LRUCache(TypeCacheMode.size(128, 512)).apply {
        keepStrong = true
    }
    @JvmField
    var spriteCache: LRUCache = LRUCache(TypeCacheMode.size(64, 256))

    init {
        definitionResource.getArchiveFileCount(SharedConfigsType.MAP_AREAS.id)
    }

    fun sweepCache() {
        synchronized(definitionCache) {
            definitionCache.clean(5)
        }
        synchronized(spriteCache) {
            spriteCache.clean(5)
        }

    }

    fun clearCacheQueue() {
        synchronized(definitionCache) {
            definitionCache.resize()
        }
        synchronized(spriteCache) {
            spriteCache.resize()
        }
    }

    /**
     * Replaces the type caches; in large cache mode only when the requested capacity is larger.
     */
    fun createCache(definitionCapacity: Int, spriteCapacity: Int) {
        // Outside large mode, both caches are replaced at the requested sizes and lose their
        // contents, and the new definition cache does not get keepStrong.
        if (!TypeCacheMode.LARGE) {
            definitionCache = LRUCache(definitionCapacity)
            spriteCache = LRUCache(spriteCapacity)
            return
        }

        if (definitionCapacity > definitionCache.capacity) {
            synchronized(definitionCache) {
                definitionCache = LRUCache(definitionCapacity).apply {
                    this.keepStrong = true
                }
            }
        }
        if (spriteCapacity > spriteCache.capacity) {
            synchronized(spriteCache) {
                spriteCache = LRUCache(spriteCapacity)
            }
        }
    }


    fun resetCache() {
        synchronized(definitionCache) {
            definitionCache.reset()
        }
        synchronized(spriteCache) {
            spriteCache.reset()
        }
    }

    fun list(id: Int): MECType {
        synchronized(definitionCache) {
            val cached = definitionCache[id.toLong()]
            if (cached != null) {
                return cached as MECType
            }
        }

        // Two threads that miss on the same id can both decode it. Each caller gets its own
        // instance, and whichever put runs last owns the cache entry.
        var data: ByteArray?
        synchronized(definitionResource) {
            data = definitionResource.getFile(SharedConfigsType.MAP_AREAS.id, id)
        }

        val mectype = MECType()
        mectype.mectypeId = id
        mectype.initialType = this
        // A missing file still yields a type with default field values, which is post-decoded and
        // cached like any other.
        if (data != null) {
            mectype.decode(Packet(data!!))
        }
        mectype.postDecode()
        synchronized(definitionCache) {
            definitionCache.put(mectype, id.toLong())
        }

        return mectype
    }

}
