package com.allabex.game.runetek5.config.clanvar

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

class ClanVarTypeList(@JvmField val configProvider: Js5ResourceProvider?) {

    /**
     * Cache of ClanVarTypes.
     */
    @JvmField
    val clanvarCache = LRUCache(64)

    /**
     * Returns the number of obtainable ClanVar types.
     */
    @JvmField
    val size: Int = configProvider?.getArchiveFileCount(SharedConfigsType.CLAN_VAR.id) ?: 0

    /**
     * Retrieves a clanvar type from the ClanVar cache.
     * If the ClanVar does not exist, it creates ands caches it.
     *
     * @param clanvarId the clan var id
     * @return the clan var type
     */
    fun list(clanvarId: Int): ClanVarType {
        synchronized(clanvarCache) {
            val existing = clanvarCache[clanvarId.toLong()] as ClanVarType?
            if (existing != null) {
                return existing
            }
        }

        // The lookup happens outside the cache lock, so two threads missing on the same id may
        // both decode it and the later put wins.
        val data = synchronized(configProvider!!) { configProvider.getFile(SharedConfigsType.CLAN_VAR.id, clanvarId) }

        val clanvarType = ClanVarType()
        // A missing file still yields a default ClanVarType, and that default is cached so the
        // provider is not asked again for this id.
        if (data != null) {
            clanvarType.decodeType(Packet(data))
        }

        synchronized(clanvarCache) { clanvarCache.put(clanvarType, clanvarId.toLong()) }
        return clanvarType
    }

    /**
     * Empties the cache; the next list call for any id reloads it from the provider.
     */
    fun reset() = synchronized(clanvarCache) { clanvarCache.reset() }

    /**
     * Sweeps the cache with a value of 5 on each call.
     */
    fun sweep() = synchronized(clanvarCache) { clanvarCache.clean(5) }

    fun clearQueue() = synchronized(clanvarCache) { clanvarCache.resize() }

    companion object {
        @JvmField
        var CLAN_VARS: Array<Any?>? = null
    }
}
