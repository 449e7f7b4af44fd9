/*
 * Loads sequence definitions on demand, decodes them into SeqType objects, and caches them by id.
 * FrameSet objects are also cached, keyed by group id. Every cache access locks the cache object
 * itself, and file reads lock the sequence resource provider. Construction initializes FrameSet
 * with the skeleton and base resources. The companion holds a single shared instance, assigned
 * through initialize.
 */
package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.cache.node.lru.TypeCacheMode
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.config.sequence.frameset.FrameSet
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class SeqTypeList(
    @JvmField val sequenceResource: Js5ResourceProvider,
    skeletonResource: Js5ResourceProvider,
    baseResource: Js5ResourceProvider,
) {
    @JvmField val sequenceCache = LRUCache(TypeCacheMode.size(256, 1024)).apply {
        keepStrong = true
    }
    @JvmField val framesetCache = LRUCache(TypeCacheMode.size(256, 512))

    init {
        // Queries the sequence archive layout; the results are not kept.
        sequenceResource?.let {
            val lastArchiveId = it.archiveCount - 1
            SharedConfigsType.SEQ.archiveFileCapacity()
            it.getArchiveFileCount(lastArchiveId)
        }
        FrameSet.initialize(skeletonResource, baseResource)
    }

    fun resetCaches() {
        synchronized(sequenceCache) { sequenceCache.reset() }
        synchronized(framesetCache) { framesetCache.reset() }
    }

    fun list(sequenceId: Int): SeqType {
        // A cache hit returns at once, so the file is read and decoded only on a miss.
        synchronized(sequenceCache) { sequenceCache.get(sequenceId.toLong()) as SeqType? }?.let { return it }

        val sequenceFileData = synchronized(sequenceResource) {
            sequenceResource.getFile(
                SharedConfigsType.SEQ.archiveId(sequenceId),
                SharedConfigsType.SEQ.archiveFileId(sequenceId)
            )
        }
        return SeqType().apply {
            id = sequenceId
            seqtypelist = this@SeqTypeList
            // If the file is missing, no decode happens, but postDecode still runs. The resulting
            // default SeqType is cached like any other.
            sequenceFileData?.let { decode(Packet(it)) }
            postDecode()
            synchronized(sequenceCache) { sequenceCache.put(this, sequenceId.toLong()) }
        }
    }

    fun listFrameset(groupId: Int): FrameSet? {
        synchronized(framesetCache) {
            // The get and put share one lock, so two threads cannot create separate FrameSets for
            // the same group.
            var frameset = framesetCache.get(groupId.toLong()) as FrameSet?
            if (frameset == null) {
                frameset = FrameSet(groupId)
                framesetCache.put(frameset, groupId.toLong())
            }

            // The FrameSet stays cached even when decodeFrames returns false and this returns
            // null. A later call retries decodeFrames on that same cached object.
            return frameset.takeIf { it.decodeFrames() }
        }
    }

    fun clearQueues() {
        synchronized(sequenceCache) { sequenceCache.resize() }
        synchronized(framesetCache) { framesetCache.resize() }
    }

    fun processCacheCycle() {
        synchronized(sequenceCache) { sequenceCache.clean(5) }
        synchronized(framesetCache) { framesetCache.clean(5) }
    }

    companion object {
        @JvmField
        var forceTween = false

        @JvmField
        var seqTypeList: SeqTypeList? = null

        @JvmStatic
        fun initialize(seqtypelist: SeqTypeList) {
            // Replaces any instance stored earlier.
            this.seqTypeList = seqtypelist
        }
    }
}
