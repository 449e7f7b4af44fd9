/*
 * Keeps one int array per texture row for a texture operation, backed by a fixed number of
 * buffers, and tells the caller through dirty whether the returned buffer must be filled again.
 * get works in one of three modes: one buffer per row, one buffer shared by all rows, or a
 * least-recently-used scheme where history orders slots and the oldest slot's buffer is reused.
 * After reset every structure is nulled, so any later get or getAllPaletteData fails on a null
 * dereference.
 */
package com.allabex.game.runetek5.config.material.texture

import com.allabex.game.runetek5.cache.node.MonochromeImageCacheSlot
import com.allabex.game.runetek5.core.datastruct.key.Deque

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!qk")
class MonochromeImageCache constructor(
    @OriginalArg(0) maxCachedEntries: Int,
    @OriginalArg(1) paletteSize: Int,
    @OriginalArg(2) width: Int,
) {
    @OriginalMember(owner = "client!qk", name = "b", descriptor = "I")
    private var allocatedEntryCount: Int = 0

    /**
     * Starts at -1 so that, in single-buffer mode, the first get for any row of zero or more
     * reports dirty.
     */
    @OriginalMember(owner = "client!qk", name = "g", descriptor = "I")
    private var lastUsedNodeIndex: Int = -0x1

    /**
     * Slots in order of use: get puts each requested slot at the front, and eviction takes the one
     * at the back.
     */
    @OriginalMember(owner = "client!qk", name = "f", descriptor = "Lclient!uh;")
    private var history: Deque? = Deque()

    /**
     * Set by every get: true means the returned buffer does not hold this row's data yet, and the
     * caller must compute it.
     */
    @OriginalMember(owner = "client!qk", name = "o", descriptor = "Z")
    @JvmField
    var dirty: Boolean = false

    @OriginalMember(owner = "client!qk", name = "d", descriptor = "I")
    private val maxCachedEntries: Int = maxCachedEntries

    @OriginalMember(owner = "client!qk", name = "j", descriptor = "I")
    private val paletteSize: Int = paletteSize

    /**
     * Indexed by row. In full mode a non-null entry only marks the row as filled; in eviction mode
     * it maps the row to its slot.
     */
    @OriginalMember(owner = "client!qk", name = "h", descriptor = "[Lclient!gba;")
    private var nodes: Array<MonochromeImageCacheSlot?>? =
        arrayOfNulls(paletteSize)

    /**
     * maxCachedEntries buffers of width ints each; a slot's slot field indexes into this.
     */
    @OriginalMember(owner = "client!qk", name = "i", descriptor = "[[I")
    private var paletteData: Array<IntArray?>? = Array(maxCachedEntries) {
        IntArray(width)
    }

    @OriginalMember(owner = "client!qk", name = "a", descriptor = "(B)[[I")
    fun getAllPaletteData(): Array<IntArray?>? {
        // Only valid when there is a buffer for every row, so each row's data sits at its own
        // index.
        if (maxCachedEntries != paletteSize) {
            throw RuntimeException("Can only retrieve a full image cache")
        }
        // Marks every row as filled, so later gets for these rows report clean and do not
        // recompute.
        for (i in 0 until maxCachedEntries) {
            nodes!![i] = EMPTY
        }
        return paletteData
    }

    @OriginalMember(owner = "client!qk", name = "b", descriptor = "(B)V")
    fun reset() {
        for (i in 0 until maxCachedEntries) {
            paletteData!![i] = null
        }
        nodes = null
        paletteData = null
        history!!.clear()
        history = null
    }

    @OriginalMember(owner = "client!qk", name = "a", descriptor = "(II)[I")
    operator fun get(@OriginalArg(1) row: Int): IntArray? {
        var slot: MonochromeImageCacheSlot?
        return if (maxCachedEntries == paletteSize) {
            // Full mode: the row is dirty only on its first request, since its buffer is never
            // shared.
            dirty = nodes!![row] == null
            nodes!![row] = EMPTY
            paletteData!![row]
        } else if (maxCachedEntries == 0x1) {
            // Single-buffer mode: get(5) then get(5) is clean, but a following get(6) is dirty
            // because row 6 overwrites the one shared buffer.
            dirty = row != lastUsedNodeIndex
            lastUsedNodeIndex = row
            paletteData!![0x0]
        } else {
            slot = nodes!![row]
            if (slot == null) {
                dirty = true
                // Buffers are handed out in order while unused ones remain; with four entries, the
                // first four distinct rows get buffers 0 to 3.
                if (maxCachedEntries > allocatedEntryCount) {
                    slot = MonochromeImageCacheSlot(row, allocatedEntryCount)
                    ++allocatedEntryCount
                } else {
                    // All buffers are in use, so the least recently used slot gives up its buffer
                    // and its row mapping is cleared, making that row dirty on its next request.
                    val last = history!!.last() as MonochromeImageCacheSlot
                    slot = MonochromeImageCacheSlot(row, last.slot)
                    nodes!![last.id] = null
                    last.unlink()
                }
                nodes!![row] = slot
            } else {
                dirty = false
            }
            // Also on a hit, so a row that keeps being read is not evicted.
            history!!.addFirst(slot)
            paletteData!![slot.slot]
        }
    }

    companion object {
        /**
         * Shared marker for full mode; only the fact that it is non-null is used there.
         */
        @OriginalMember(owner = "client!nba", name = "j", descriptor = "Lclient!gba;")
        @JvmField
        val EMPTY: MonochromeImageCacheSlot = MonochromeImageCacheSlot(0x0, 0x0)
    }
}
