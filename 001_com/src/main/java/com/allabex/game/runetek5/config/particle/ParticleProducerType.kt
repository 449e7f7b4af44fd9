package com.allabex.game.runetek5.config.particle

import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.Resource

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The producer an emissive model triangle names: one per producer id, kept while in use so every
 * triangle of the same producer shares it. Its definition is file [id] of the producer archive.
 */
class ParticleProducerType(@JvmField val id: Int) {
    /**
     * The definition bytes, or null when the archive has no such producer.
     */
    @JvmField
    var definition: ByteArray? = null

    companion object {
        @JvmField
        val cache: LRUCache = LRUCache(64)

        @JvmStatic
        fun list(id: Int): ParticleProducerType {
            // The cache lock is released before the file is read, so a slow read does not hold up
            // other lookups.
            synchronized(cache) {
                val cached = cache.get(id.toLong()) as ParticleProducerType?
                if (cached != null) {
                    return cached
                }
            }
            val type = ParticleProducerType(id)
            val resource = Resource.PARTICLE_PRODUCER
            // Without the resource the type is still cached with a null definition. Later lookups
            // return that entry until resetCache.
            if (resource != null) {
                type.definition = synchronized(resource) { resource.getFile(0, id) }
            }
            synchronized(cache) {
                cache.put(type, id.toLong())
            }
            return type
        }

        @JvmStatic
        fun resetCache() {
            // After a reset, every id is read from the archive again on its next lookup.
            synchronized(cache) {
                cache.reset()
            }
        }
    }
}
