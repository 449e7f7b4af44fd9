/*
 * Loads enum config types by id and caches the decoded objects in a 128-entry LRU cache. The ENUMS
 * config maps each id to an archive id and a file id, which are used to fetch the bytes from the
 * JS5 provider.
 */
package com.allabex.game.runetek5.config.enumtype

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

public class EnumTypeList(@JvmField public val enumTypeResource: Js5ResourceProvider) {

    @JvmField
    public val cache: LRUCache = LRUCache(128)

    init {
        if (enumTypeResource != null) {
            val archiveCount: Int = enumTypeResource.getArchiveCount() - 1
            SharedConfigsType.ENUMS.archiveFileCapacity()
            enumTypeResource.getArchiveFileCount(archiveCount)
        }
    }

    public fun list(id: Int): EnumType {
        // The cache lock covers only the lookup and the insert, not the fetch and decode. Two
        // threads that miss on the same id may each build and put their own instance.
        synchronized(cache) {
            val cached: EnumType? = cache.get(id.toLong()) as EnumType?
            if (cached != null) {
                return cached
            }
        }

        val data: ByteArray? = enumTypeResource.getFile(
            SharedConfigsType.ENUMS.archiveId(id),
            SharedConfigsType.ENUMS.archiveFileId(id),
        )
        val type = EnumType()
        // If the provider returns no data, a default, undecoded EnumType is still put in the cache
        // and returned.
        if (data != null) {
            type.decode(Packet(data))
        }

        synchronized(cache) {
            cache.put(type, id.toLong())
        }
        return type
    }
}
