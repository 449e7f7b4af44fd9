package com.allabex.game.runetek5.config.flu

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Loads floor underlay types from group 1 of the given resource, caching up to 128 decoded
 * entries; the game mode and language arguments go unused.
 */
@OriginalClass("client!qe")
public class FluTypeList @OriginalMember(owner = "client!qe", name = "<init>", descriptor = "(Lclient!sj;ILclient!in;)V") constructor(
    @OriginalArg(0) modeGame: Game?,
    @OriginalArg(1) languageId: Int,
    @OriginalArg(2) private val underlayResource: Js5ResourceProvider?
) {
    @OriginalMember(owner = "client!qe", name = "b", descriptor = "Lclient!jr;")
    private val cache: LRUCache = LRUCache(128)

    @OriginalMember(owner = "client!qe", name = "b", descriptor = "(II)V")
    public fun cacheClean() {
        synchronized(cache) {
            cache.clean(5)
        }
    }

    @OriginalMember(owner = "client!qe", name = "a", descriptor = "(I)V")
    public fun cacheRemoveSoftReferences() {
        synchronized(cache) {
            cache.removeSoftReferences()
        }
    }

    @OriginalMember(owner = "client!qe", name = "a", descriptor = "(ZI)Lclient!hk;")
    public fun list(@OriginalArg(1) id: Int): FluType? {
        synchronized(cache) {
            val result = cache.get(id.toLong()) as FluType?
            if (result != null) {
                return result
            }
        }

        val data: ByteArray?
        synchronized(underlayResource!!) {
            data = underlayResource.getFile(1, id)
        }

        // Unlike overlays, no id or owner is set and no post-decode step runs, so an absent file
        // yields a plain default.
        val type = FluType()
        if (data != null) {
            type.decode(Packet(data))
        }

        synchronized(cache) {
            cache.put(type, id.toLong())
        }

        return type
    }

    @OriginalMember(owner = "client!qe", name = "a", descriptor = "(Z)V")
    public fun cacheReset() {
        synchronized(cache) {
            cache.reset()
        }
    }

    init {
        // The capacity result is discarded; this only makes construction fail early on a null
        // resource.
        underlayResource!!.getGroupCapacity(1)
    }
}
