/*
 * Loads param definitions by id from the params archive and keeps up to 64 decoded ParamType
 * objects in an LRU cache. list first checks the cache under its lock, then reads the file while
 * holding the provider's lock, decodes it and stores the result. Each maintenance method also
 * locks the cache.
 */
package com.allabex.game.runetek5.config.param

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmField

class ParamTypeList(

    @JvmField val paramResource: Js5ResourceProvider?,

) {

    @JvmField
    val cache = LRUCache(64)

    init {
        paramResource?.getArchiveFileCount(SharedConfigsType.PARAMS.id)
    }

    fun clearCacheQueue() {
        synchronized(cache, { cache.resize() })
    }

    fun sweepCache() {
        synchronized(cache, { cache.clean(5) })
    }

    fun list(id: Int): ParamType {
        synchronized(cache) {
            val inCache = cache[id.toLong()] as? ParamType
            if (inCache != null) {
                return inCache
            }
        }

        val data = synchronized(paramResource!!) { paramResource.getFile(SharedConfigsType.PARAMS.id, id) }
        val res = ParamType()
        // A missing file still gives a ParamType with every default, and it is cached so later
        // lookups of that id hit the cache.
        if (data != null) {
            res.decode(Packet(data))
        }


        synchronized(cache) {
            cache.put(res, id.toLong())
        }
        return res
    }

    fun resetCache() {
        synchronized(cache, { cache.reset() })
    }


}
