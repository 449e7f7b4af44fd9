/*
 * Lazily loads and decodes every animation frame of one group. decodeFrames returns false while
 * the data it needs isn't available yet, so callers can retry. It fetches raw frame bytes from the
 * skeleton provider, waits until every referenced base is cached, then builds one AnimBase per
 * distinct base id and an AnimFrame per file. initialize must set both static providers first,
 * because they are dereferenced with !!.
 */
package com.allabex.game.runetek5.config.sequence.frameset

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class FrameSet(@JvmField public val groupId: Int) : CacheableNode() {
    @JvmField public var frameData: Array<ByteArray?>? = null
    @JvmField public var frames: Array<AnimFrame?>? = null

    /**
     * These accessors require that decodeFrames has returned true and that a frame exists at this
     * index.
     */
    public fun modifiesAlpha(frameIndex: Int): Boolean {
        return frames!![frameIndex]!!.modifiesAlpha
    }

    public fun modifiesColors(frameIndex: Int): Boolean {
        return frames!![frameIndex]!!.modifiesColor
    }

    public fun modifiesBillboards(frameIndex: Int): Boolean {
        return frames!![frameIndex]!!.modifiesBillboard
    }

    public fun decodeFrames(): Boolean {
        if (frames != null) {
            return true
        }

        // Raw bytes are kept across calls, so a retry after the base check fails doesn't fetch
        // them again.
        if (frameData == null) {
            var frameCacheCapacity = false
            synchronized (frameskeletonResource!!) {
                if (frameskeletonResource!!.loadArchive(groupId)) {
                    val fileIds = frameskeletonResource!!.getValidFileIds(groupId)!!
                    frameData = arrayOfNulls(fileIds.size)

                    for (index in fileIds.indices) {
                        frameData!![index] = frameskeletonResource!!.getFile(groupId, fileIds[index])
                    }

                    frameCacheCapacity = true
                }
            }

            if (!frameCacheCapacity) {
                return false
            }
        }

        // Cached states are ANDed over all frames, so a single uncached base makes the whole call
        // return false.
        var frameBaseCached = false
        frameBaseCached = true
        for (data in frameData!!) {
            val stream = Packet(data!!)
            // Byte 0 is skipped, and bytes 1–2 hold the frame's base id.
            stream.currentPosition = 1
            val baseId = stream.readUShort()
            synchronized(framebaseResource!!) { frameBaseCached = frameBaseCached and framebaseResource!!.isFileCached(baseId) }
        }

        if (!frameBaseCached) {
            return false
        }

        val frameBaseList = LinkedList()
        val fileIds = synchronized(frameskeletonResource!!) {
            // The array is sized by the archive's file count but indexed by file id, so ids
            // missing from the group leave null slots.
            frames = arrayOfNulls(frameskeletonResource!!.getArchiveFileCount(groupId))
            frameskeletonResource!!.getValidFileIds(groupId)!!
        }

        for (index in fileIds.indices) {
            // This relies on getValidFileIds returning the same order used when frameData was
            // filled.
            val data = frameData!![index]
            val stream = Packet(data!!)
            stream.currentPosition = 1
            val baseId = stream.readUShort()
            var frameBase: AnimBase? = null

            // Searches the bases already built, from the tail backwards. For example, frames with
            // bases 5, 5, 7 build only two AnimBase objects.
            var current = frameBaseList.tail as AnimBase?
            while (current != null) {
                if (baseId == current.id) {
                    frameBase = current
                    break
                }
                current = frameBaseList.previous as AnimBase?
            }

            if (null == frameBase) {
                synchronized(framebaseResource!!) {
                    frameBase = AnimBase(baseId, framebaseResource!!.getFile(baseId)!!)
                }
                frameBaseList.insertTail(frameBase!!)
            }

            frames!![fileIds[index]] = AnimFrame(data, frameBase!!)
        }

        // Once frames is set, later calls return true at once, so the raw bytes are no longer
        // needed.
        frameData = null
        return true
    }

    public companion object {
        @JvmStatic public var framebaseResource: Js5ResourceProvider? = null
        @JvmStatic public var frameskeletonResource: Js5ResourceProvider? = null

        @JvmStatic public fun initialize(skeletonResource: Js5ResourceProvider, baseResource: Js5ResourceProvider) {
            frameskeletonResource = skeletonResource
            framebaseResource = baseResource
        }
    }
}
