/*
 * Caches underlay definitions read from the underlay config group of the resource provider, keyed
 * by id, in a 128-entry LRU cache. `list` checks the cache under its own lock and returns on a
 * hit. On a miss it loads the raw file under the provider's lock, then decodes it into a `FluType`
 * and stores the result. The remaining methods act on the cache under the same lock, so they can
 * run while other threads call `list`.
 */
package com.allabex.game.runetek5.config.flu

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmField

public class FluTypeList(fluResource: Js5ResourceProvider) {
    @JvmField
    public val cache: LRUCache = LRUCache(128)

    @JvmField
    public val underlayResource: Js5ResourceProvider = fluResource

    init {
        underlayResource.getArchiveFileCount(SharedConfigsType.UNDERLAYS.id)
    }

    public fun list(underlayId: Int): FluType {
        // A hit returns at once and never touches the resource provider.
        synchronized(cache) { cache.get(underlayId.toLong()) as FluType? }?.let { details ->
            return details
        }
        val underlayData: ByteArray?
        synchronized(underlayResource) {
            underlayData = underlayResource.getFile(SharedConfigsType.UNDERLAYS.id, underlayId)
        }
        val type = FluType().apply {
            // A missing file still yields a `FluType` with default fields, and that object is
            // cached like any other, so later calls for the id skip the provider.
            if (underlayData != null) {
                this@apply.decode(Packet(underlayData))
            }
        }
        synchronized(cache) {
            cache.put(type, underlayId.toLong())
        }
        return type
    }

    public fun resetCache() {
        synchronized(cache) {
            cache.reset()
        }
    }

    public fun processCycle() {
        synchronized(cache) {
            cache.clean(5)
        }
    }

    public fun clearQueue() {
        synchronized(cache) {
            cache.resize()
        }
    }
}
