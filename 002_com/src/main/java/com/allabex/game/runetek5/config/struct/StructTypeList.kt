package com.allabex.game.runetek5.config.struct

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.cache.node.lru.StructType
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!kb")
class StructTypeList @OriginalMember(owner = "client!kb", name = "<init>", descriptor = "(Lclient!sj;ILclient!in;)V") constructor(
    @OriginalArg(0) modeGame: Game?,
    @OriginalArg(1) languageId: Int,
    @OriginalArg(2)
    @field:OriginalMember(owner = "client!kb", name = "d", descriptor = "Lclient!in;")
    private val configClient: Js5ResourceProvider?,
) {
    @OriginalMember(owner = "client!kb", name = "h", descriptor = "Lclient!jr;")
    private val cache: LRUCache = LRUCache(256)

    init {
        // The !! makes a null provider fail here at construction instead of on the first list
        // call.
        configClient!!.getGroupCapacity(26)
    }

    @OriginalMember(owner = "client!kb", name = "a", descriptor = "(I)V")
    fun cacheRemoveSoftReferences() {
        synchronized(cache) { cache.removeSoftReferences() }
    }

    @OriginalMember(owner = "client!kb", name = "a", descriptor = "(Z)V")
    fun cacheReset() {
        synchronized(cache) { cache.reset() }
    }

    @OriginalMember(owner = "client!kb", name = "a", descriptor = "(II)V")
    fun cacheClean() {
        synchronized(cache) { cache.clean(5) }
    }

    @OriginalMember(owner = "client!kb", name = "b", descriptor = "(II)Lclient!bda;")
    fun list(@OriginalArg(0) id: Int): StructType? {
        val cached: StructType? = synchronized(cache) { cache.get(id) as StructType? }
        if (cached != null) return cached
        // Reads from group 26, the group sized in init. The provider has its own lock, so the
        // cache lock is not held during the load.
        val data: ByteArray? = synchronized(configClient!!) { configClient.getFile(26, id) }
        val result: StructType = StructType()
        // A missing file still yields a default StructType, which is cached too, so repeat lookups
        // of that id skip the provider until evicted.
        if (data != null) result.decode(Packet(data))
        synchronized(cache) { cache.put(result, id) }
        return result
    }
}
