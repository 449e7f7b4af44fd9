/*
 * Loads varn definitions by id through a 64-entry LRU cache, decoding from the varn archive on a
 * miss. A null provider or a missing file yields a cached default VarnType with typeChar 0. sweep,
 * clearQueue and reset forward to the cache's clean(5), resize and reset under the cache lock.
 */
package com.allabex.game.runetek5.config.varn

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

class VarnTypeList(@JvmField val configResource: Js5ResourceProvider?) {
    @JvmField
    val cache = LRUCache(64)

    init {
        configResource?.getArchiveFileCount(SharedConfigsType.VARN.id)
    }

    fun list(id: Int): VarnType {
        var varnType: VarnType?
        synchronized(cache) {
            varnType = cache.get(id.toLong()) as VarnType?
        }
        if (varnType != null) {
            return varnType!!
        }

        // The safe call leaves data null when the provider is null, so the default is built
        // instead.
        val data = configResource?.getFile(SharedConfigsType.VARN.id, id)
        varnType = VarnType()
        if (data != null) {
            varnType!!.decode(Packet(data))
        }

        synchronized(cache) {
            cache.put(varnType, id.toLong())
        }

        return varnType!!
    }

    fun sweep() {
        synchronized(cache) {
            cache.clean(5)
        }
    }

    fun clearQueue() {
        synchronized(cache) {
            cache.resize()
        }
    }

    fun reset() {
        synchronized(cache) {
            cache.reset()
        }
    }
}
