package com.allabex.game.runetek5.config.flo

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Loads floor overlay types from group 4 of the given resource and keeps up to 64 decoded entries
 * in an LRU cache; the game mode and language arguments go unused.
 */
@OriginalClass("client!cb")
public class FloTypeList @OriginalMember(owner = "client!cb", name = "<init>", descriptor = "(Lclient!sj;ILclient!in;)V") constructor(
    @OriginalArg(0)
    modeGame: Game?,
    @OriginalArg(1) languageId: Int,
    @OriginalArg(2)
    private val floResource: Js5ResourceProvider?
) {
    @OriginalMember(owner = "client!cb", name = "e", descriptor = "Lclient!jr;")
    private val overlayCache: LRUCache = LRUCache(64)

    @JvmField
    @OriginalMember(owner = "client!cb", name = "s", descriptor = "I")
    public var lastLoadedOverlayId: Int = 0

    @JvmField
    @OriginalMember(owner = "client!cb", name = "a", descriptor = "I")
    public val totalFileCount: Int = floResource!!.getGroupCapacity(4)

    @OriginalMember(owner = "client!cb", name = "a", descriptor = "(II)V")
    public fun cacheClean() {
        // Every cache access locks the cache itself, so a lookup and a concurrent clean or reset
        // never interleave.
        synchronized(overlayCache) {
            overlayCache.clean(5)
        }
    }

    @OriginalMember(owner = "client!cb", name = "a", descriptor = "(B)V")
    public fun cacheRemoveSoftReferences() {
        synchronized(overlayCache) {
            overlayCache.removeSoftReferences()
        }
    }

    @OriginalMember(owner = "client!cb", name = "a", descriptor = "(IZ)Lclient!vd;")
    public fun list(@OriginalArg(0) id: Int): FloType? {
        synchronized(overlayCache) {
            val result = overlayCache.get(id.toLong()) as FloType?
            if (result != null) {
                return result
            }
        }

        val data: ByteArray?
        synchronized(floResource!!) {
            data = floResource.getFile(4, id)
        }

        // A missing file still yields a default type that is cached, so repeated lookups of an
        // absent id do not hit the resource again.
        val result = FloType()
        result.overlayId = id
        result.floTypeList = this

        if (data != null) {
            result.decode(Packet(data))
        }

        // Runs even when nothing was decoded, so defaults get the same derived values as decoded
        // entries.
        result.postDecode()

        // Two threads missing on the same id may both decode it; the later put replaces the
        // earlier entry.
        synchronized(overlayCache) {
            overlayCache.put(result, id.toLong())
        }

        return result
    }

    @OriginalMember(owner = "client!cb", name = "a", descriptor = "(I)V")
    public fun cacheReset() {
        synchronized(overlayCache) {
            overlayCache.reset()
        }
    }
}
