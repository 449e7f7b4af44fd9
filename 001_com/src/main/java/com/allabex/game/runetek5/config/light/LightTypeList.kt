/*
 * Turns a light id into a decoded LightType. It looks in a 64-entry LRU cache first; on a miss it
 * reads the file from the LIGHTS group of the config archive, decodes it and caches the result.
 * The cache and the resource provider each have their own lock. The three cache methods pass
 * maintenance calls through to the cache under its lock.
 */
package com.allabex.game.runetek5.config.light

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

/**
 * Decodes light types from the config archive, keeping 64 of them.
 */
class LightTypeList(@JvmField val configResource: Js5ResourceProvider) {
    @JvmField
    val cache: LRUCache = LRUCache(64)

    fun list(id: Int): LightType {
        synchronized(cache) {
            val cached = cache.get(id.toLong()) as LightType?
            if (cached != null) {
                return cached
            }
        }
        val data = synchronized(configResource) { configResource.getFile(SharedConfigsType.LIGHTS.id, id) }
        val type = LightType()
        // A missing file still yields a default type (duration 2048), which is cached like a
        // decoded one.
        if (data != null) {
            type.decode(Packet(data))
        }
        synchronized(cache) {
            cache.put(type, id.toLong())
        }
        return type
    }

    fun cacheClean() {
        synchronized(cache) { cache.clean(5) }
    }

    fun cacheReset() {
        synchronized(cache) { cache.reset() }
    }

    fun cacheResize() {
        synchronized(cache) { cache.resize() }
    }
}
