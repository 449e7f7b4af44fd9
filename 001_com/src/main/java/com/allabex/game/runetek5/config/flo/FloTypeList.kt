/*
 * Loads overlay floor types by file id from the overlays group and caches them in a 64-entry LRU
 * cache. Each FloType gets a back-reference to this list and its own id before decoding, then
 * postDecode finishes it. The reset, cycle and clear methods act on the cache under its lock.
 */
package com.allabex.game.runetek5.config.flo

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

public class FloTypeList(public val floResource: Js5ResourceProvider) {

    /**
     * Written only by FloType when it decodes opcode 8, so it holds the id of the most recent
     * overlay loaded with that opcode.
     */
    @JvmField
    public var lastLoadedOverlayId: Int = 0

    @JvmField
    public val totalFileCount: Int = floResource.getArchiveFileCount(SharedConfigsType.OVERLAYS.id)

    @JvmField
    public val overlayCache: LRUCache = LRUCache(64)

    public fun list(overlayId: Int): FloType {
        synchronized(overlayCache) {
            val floType: FloType? = overlayCache.get(overlayId.toLong()) as FloType?
            if (floType != null) {
                return floType
            }
        }
        val floData: ByteArray? = synchronized(floResource) {
            floResource.getFile(
                SharedConfigsType.OVERLAYS.id,
                overlayId,
            )
        }

        val floType = FloType()
        // Both fields must be set before decode, because opcode 8 dereferences floTypeList and
        // postDecode folds overlayId into slot.
        floType.floTypeList = this
        floType.overlayId = overlayId
        if (floData != null) {
            floType.decode(Packet(floData))
        }
        // This runs even when no data was found. For example, the default slot 8 with overlayId 3
        // becomes (8 shl 8) or 3 = 2051.
        floType.postDecode()

        synchronized(overlayCache) {
            overlayCache.put(floType, overlayId.toLong())
        }
        return floType
    }

    public fun reset() {
        synchronized(overlayCache) {
            overlayCache.reset()
        }
    }

    public fun cycle() {
        synchronized(overlayCache) {
            overlayCache.clean(5)
        }
    }

    public fun clear() {
        synchronized(overlayCache) {
            overlayCache.resize()
        }
    }
}
