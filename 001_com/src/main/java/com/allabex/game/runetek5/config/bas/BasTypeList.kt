/*
 * Loads BasType entries by file id from the render-anims config archive and keeps them in an LRU
 * cache. list checks the cache first, reads and decodes on a miss, then stores the result; the
 * other methods manage that cache under the same lock.
 */
package com.allabex.game.runetek5.config.bas

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.cache.node.lru.TypeCacheMode
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.config.defaults.EquipmentDefaultsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

class BasTypeList(@JvmField val basResource: Js5ResourceProvider,
    @JvmField val equipmentDefaults: EquipmentDefaultsType) {
    @JvmField
    val basCache: LRUCache = LRUCache(TypeCacheMode.size(256, 512)).apply { keepStrong = true }

    init {
        // The returned file count is discarded.
        basResource.getArchiveFileCount(SharedConfigsType.RENDER_ANIMS.id)
    }

    fun list(basFileId: Int): BasType {
        var supplId: Int
        var basType = synchronized(this.basCache) { this.basCache.get(basFileId.toLong()) as BasType? }
        if (basType != null) {
            return basType
        }

        var basData: ByteArray?
        basData = synchronized(this.basResource) {
            supplId = SharedConfigsType.RENDER_ANIMS.id
            basResource.getFile(supplId, basFileId)
        }
        // With no file data, a BasType left as constructed is still cached and returned.
        basType = BasType()
        basType.basTypeList = this
        if (basData != null) {
            basType.decode(Packet(basData))
        }
        // Two threads missing the same id can each decode it and both put it here.
        synchronized(this.basCache) {
            basCache.put(basType, basFileId.toLong())
            return basType
        }
    }

    fun cleanCache() {
        synchronized(this.basCache) { this.basCache.clean(5) }
    }

    fun resetCache() {
        synchronized(this.basCache) { this.basCache.reset() }
    }

    fun resizeCache() {
        synchronized(this.basCache) { this.basCache.resize() }
    }
}
