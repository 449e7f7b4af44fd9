/*
 * Resolves inventory definitions by id through an LRUCache created with 64. list first checks the
 * cache under its lock. On a miss it fetches the raw file from the inventories config archive
 * under the provider's lock, decodes it and puts the result in the cache. All cache access goes
 * through the cache lock.
 */
package com.allabex.game.runetek5.config.rsinterface.itemcontainer

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

class ItemContainerTypeList(@JvmField val configResource: Js5ResourceProvider) {

    @JvmField
    val cached = LRUCache(64)

    init {
        configResource.getArchiveFileCount(SharedConfigsType.INVENTORIES.id)
    }

    fun list(inventoryId: Int): ItemContainerType {
        var container: ItemContainerType
        synchronized(cached) {
            val cachedNode = cached[inventoryId.toLong()]
            if (cachedNode is ItemContainerType) {
                container = cachedNode
                return container
            }
        }
        val data = synchronized(configResource) { configResource.getFile(SharedConfigsType.INVENTORIES.id, inventoryId) }
        container = ItemContainerType()
        // With null data, the container keeps its default fields and is still cached. Later calls
        // for that id then return it without fetching again.
        if (data != null) {
            val buffer = Packet(data)
            container.decode(buffer)
        }
        synchronized(cached) {
            cached.put(container, inventoryId.toLong())
        }
        return container
    }

    companion object {
        @JvmField
        var preferenceMask = 0
    }
}
