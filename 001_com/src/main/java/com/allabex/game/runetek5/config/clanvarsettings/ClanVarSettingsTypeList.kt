/*
 * Loads clan settings variable definitions by id from the shared config archive and keeps decoded
 * types in a 64-sized LRUCache. The cache lock is held only for lookup and insertion. The file
 * read happens under the provider's own lock.
 */
package com.allabex.game.runetek5.config.clanvarsettings

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

class ClanVarSettingsTypeList(@JvmField val configResource: Js5ResourceProvider?) {

    @JvmField
    val cache = LRUCache(64)

    init {
        configResource?.getArchiveFileCount(SharedConfigsType.CLAN_VAR_SETTINGS.id)
    }

    fun list(id: Int): ClanVarSettingsType {
        synchronized(cache) {
            val existing = cache.get(id.toLong()) as? ClanVarSettingsType
            if (existing != null) {
                return existing
            }
        }
        // A cache miss needs a non-null configResource; otherwise the !! throws
        // NullPointerException.
        val data: ByteArray? = synchronized(configResource!!) {
            configResource.getFile(SharedConfigsType.CLAN_VAR_SETTINGS.id,id)
        }
        val type = ClanVarSettingsType()
        data?.let { type.decode(Packet(it)) }
        synchronized(cache) { cache.put(type, id.toLong()) }
        return type
    }

    fun sweepCache() = synchronized(cache) { cache.clean(5) }

    fun resetCache() = synchronized(cache) { cache.reset() }

    fun clearCacheQueue() = synchronized(cache) { cache.resize() }
}
