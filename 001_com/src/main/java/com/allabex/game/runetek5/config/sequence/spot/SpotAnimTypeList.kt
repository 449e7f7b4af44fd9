/*
 * Loads SpotAnimType definitions by id from the gfx resource and owns the caches and settings
 * those definitions share. list checks a definition cache constructed with 64; on a miss it reads
 * the file for the id, decodes it into a new SpotAnimType linked back to this list and caches the
 * result. The definitions then build models from modelResource, store them in the model cache
 * constructed with 60, and pass preferenceMask to the toolkit. Each cache access is wrapped in
 * synchronized on that cache.
 */
package com.allabex.game.runetek5.config.sequence.spot

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmField

class SpotAnimTypeList(gfxResource: Js5ResourceProvider, modelResource: Js5ResourceProvider) {
    /**
     * A [Js5ResourceProvider] containing archives to gfx data.
     */
    @JvmField
    val gfxResource: Js5ResourceProvider

    /**
     * A [Js5ResourceProvider] containing archives to model data.
     */
    @JvmField
    val modelResource: Js5ResourceProvider

    /**
     * A LRUCache for SpotAnimType definitions.
     */
    @JvmField
    val definitionCache: LRUCache

    /**
     * A LRUCache for SpotAnimType models.
     */
    @JvmField
    val modelCache: LRUCache

    /**
     * The preference mask passed to the toolkit when creating models.
     */
    @JvmField
    var preferenceMask = 0

    init {
        this.gfxResource = gfxResource
        this.modelResource = modelResource
        this.definitionCache = LRUCache(64)
        this.modelCache = LRUCache(60)

        val gfxArchiveCount = gfxResource.getArchiveCount() - 1
        SharedConfigsType.GFX.archiveFileCapacity()
        gfxResource.getArchiveFileCount(gfxArchiveCount)
    }

    /**
     * Get a [SpotAnimType] from a specified [SpotAnimType] [id].
     */
    fun list(id: Int): SpotAnimType {
        // A hit returns the shared instance, so callers get the same object until the cache drops
        // it.
        val cachedType = synchronized(definitionCache) { definitionCache.get(id.toLong()) as SpotAnimType? }
        if (cachedType != null) {
            return cachedType
        }

        val gfxData = synchronized(gfxResource) {
            gfxResource.getFile(SharedConfigsType.GFX.archiveId(id), SharedConfigsType.GFX.archiveFileId(id))
        }

        val gfxType = SpotAnimType()
        gfxType.gfxTypeList = this
        gfxType.currentId = id

        // When no file exists for the id, the definition keeps all its defaults, including modelId
        // 0, and is still cached.
        if (gfxData != null) {
            gfxType.decode(Packet(gfxData))
        }

        synchronized(definitionCache) {
            definitionCache.put(gfxType, id.toLong())
        }

        return gfxType
    }

    /**
     * Sets the [preferenceMask] and resets the model cache.
     */
    fun setPreferenceMask(preferenceMask: Int) {
        this.preferenceMask = preferenceMask
        // Models already in the cache were created with the old mask, so the cache is reset to
        // force them to be rebuilt.
        synchronized(modelCache) { modelCache.reset() }
    }

    /**
     * Passes 5 to clean on both caches, locking each one separately.
     */
    fun sweepCache() {
        synchronized(definitionCache) { definitionCache.clean(5) }
        synchronized(modelCache) { modelCache.clean(5) }
    }

    fun resetCache() {
        synchronized(definitionCache) { definitionCache.reset() }
        synchronized(modelCache) { modelCache.reset() }
    }

    fun clearCacheQueue() {
        synchronized(definitionCache) { definitionCache.resize() }
        synchronized(modelCache) { modelCache.resize() }
    }
}
