package com.allabex.game.runetek5.config.param

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!dc")
class ParamTypeList(@OriginalArg(0) modeGame: Game?, @OriginalArg(1) languageId: Int, @OriginalArg(2) @OriginalMember(owner = "client!dc", name = "c", descriptor = "Lclient!in;") private val paramResource: Js5ResourceProvider?) {

    @OriginalMember(owner = "client!dc", name = "e", descriptor = "Lclient!jr;")
    private val cache = LRUCache(64)

    init {
        paramResource?.getGroupCapacity(11)
    }

    @OriginalMember(owner = "client!dc", name = "a", descriptor = "(II)Lclient!uaa;")
    fun list(@OriginalArg(0) id: Int): ParamType? {
        // The lock is released before the file fetch, so two threads missing the same id may each
        // decode it.
        synchronized(cache) {
            val paramType = cache.get(id) as ParamType?
            if (paramType != null) {
                return paramType
            }
        }

        // paramResource must be non-null here. The fetch holds the provider's own lock.
        val data = synchronized(paramResource!!) {
            paramResource.getFile(11, id)
        }

        val paramType = ParamType()

        // A missing file still yields a ParamType with default fields. It is cached as well, so
        // the id is not fetched again while it stays cached.
        if (data != null) {
            paramType.decode(Packet(data))
        }

        synchronized(cache) {
            cache.put(paramType, id)
        }

        return paramType
    }

    @OriginalMember(owner = "client!dc", name = "a", descriptor = "(B)V")
    fun cacheReset() {
        synchronized(cache) {
            cache.reset()
        }
    }

    @OriginalMember(owner = "client!dc", name = "a", descriptor = "(I)V")
    fun cacheRemoveSoftReferences() {
        synchronized(cache) {
            cache.removeSoftReferences()
        }
    }

    @OriginalMember(owner = "client!dc", name = "b", descriptor = "(II)V")
    fun cacheClean() {
        synchronized(cache) {
            cache.clean(5)
        }
    }
}
