/*
 * Resolves map icon ids to MapSpriteType objects, caching up to 64 of them, and holds the second
 * cache in which each type stores the sprites it builds. On a miss, list reads the MAP_SPRITES
 * group of the config archive and links each new type back to this list, so the type can reach
 * spriteResource and spriteCache. The three maintenance methods apply the same operation to both
 * caches, each under its own lock.
 */
package com.allabex.game.runetek5.config.mapsprite

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

/**
 * Decodes map icons from the config archive and keeps their sprites.
 */
class MapSpriteTypeList(@JvmField val configResource: Js5ResourceProvider, @JvmField val spriteResource: Js5ResourceProvider) {
    @JvmField
    val cache: LRUCache = LRUCache(64)

    @JvmField
    val spriteCache: LRUCache = LRUCache(64)

    @JvmField
    val size: Int = configResource.getArchiveFileCount(SharedConfigsType.MAP_SPRITES.id)

    fun list(id: Int): MapSpriteType {
        synchronized(cache) {
            val cached = cache.get(id.toLong()) as MapSpriteType?
            if (cached != null) {
                return cached
            }
        }
        val data = synchronized(configResource) { configResource.getFile(SharedConfigsType.MAP_SPRITES.id, id) }
        val type = MapSpriteType()
        // This must be set before the type is used, because ready and createRotatedNativeSprite
        // dereference it with !!.
        type.mapSpriteTypeList = this
        if (data != null) {
            type.decode(Packet(data))
        }
        synchronized(cache) {
            cache.put(type, id.toLong())
        }
        return type
    }

    fun sweepCaches() {
        synchronized(cache) { cache.clean(5) }
        synchronized(spriteCache) { spriteCache.clean(5) }
    }

    fun resetCaches() {
        synchronized(cache) { cache.reset() }
        synchronized(spriteCache) { spriteCache.reset() }
    }

    fun clearCacheQueues() {
        synchronized(cache) { cache.resize() }
        synchronized(spriteCache) { spriteCache.resize() }
    }

    companion object {
        /** Whether the map icon the loc [gameObject] shows is loaded; true when its type has none. */
        @JvmStatic
        fun isCached(gameObject: GameObject): Boolean {
            val iconId = Resource.mapRegion!!.loctypeList.list(gameObject.id).mapIconId
            // An id of -1 means the loc shows no icon, so there is nothing to wait for. Otherwise
            // the answer comes from MapSpriteType.ready, which checks whether the sprite file is
            // cached.
            return iconId == -1 || TypeLists.MAP_SPRITE!!.list(iconId).ready()
        }
    }
}
