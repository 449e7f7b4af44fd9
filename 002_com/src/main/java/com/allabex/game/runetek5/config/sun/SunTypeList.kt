package com.allabex.game.runetek5.config.sun

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!hq")
class SunTypeList @OriginalMember(
    owner = "client!hq",
    name = "<init>",
    descriptor = "(Lclient!sj;ILclient!in;)V"
) constructor(
    @OriginalArg(0) modeGame: Game?,
    @OriginalArg(1) languageId: Int,
    @OriginalArg(2) private val configClient: Js5ResourceProvider
) {
    /**
     * A cache of cached [SunType] instances
     */
    @OriginalMember(owner = "client!hq", name = "a", descriptor = "Lclient!jr;")
    private val cache: LRUCache = LRUCache(16)

    init {
        // The result is discarded; only the call on group 30 is made.
        configClient.getGroupCapacity(30)
    }

    @OriginalMember(owner = "client!hq", name = "a", descriptor = "(II)V")
    fun cacheClean() {
        synchronized(this.cache) {
            // Trims the cache by the argument 5.
            this.cache.clean(5)
        }
    }

    @OriginalMember(owner = "client!hq", name = "a", descriptor = "(B)V")
    fun cacheReset() {
        synchronized(this.cache) {
            this.cache.reset()
        }
    }

    @OriginalMember(owner = "client!hq", name = "b", descriptor = "(II)Lclient!iea;")
    fun list(@OriginalArg(0) id: Int): SunType {
        // Cache and resource provider use separate locks, so two threads can both miss and decode
        // the same id; the later put wins.
        val cached = synchronized(this.cache) {
            this.cache.get(id.toLong())
        } as SunType?

        if (cached != null) {
            return cached
        }

        val data = synchronized(this.configClient) {
            // Config group 30 holds the sun types, indexed by id.
            this.configClient.getFile(30, id)
        }

        // If there is no file for the id, an undecoded default SunType is still cached and
        // returned, so later lookups never reach the provider again.
        val type = SunType()
        if (data != null) {
            type.decode(Packet(data))
        }

        synchronized(this.cache) {
            this.cache.put(type, id.toLong())
        }

        return type
    }

    @OriginalMember(owner = "client!hq", name = "a", descriptor = "(I)V")
    fun cacheRemoveSoftReferences() {
        synchronized(this.cache) {
            this.cache.removeSoftReferences()
        }
    }
}
