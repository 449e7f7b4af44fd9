package com.allabex.game.runetek5.graphics.modern.batch

import java.nio.ByteBuffer
import org.lwjgl.system.MemoryUtil

/**
 * Cache for model GPU resources.
 *
 * Stores converted VBO data and index arrays to avoid per-frame conversion.
 *
 * @param maxCacheSize Maximum number of cached models
 * @param maxVertexBytes Maximum total bytes for cached vertex/index data
 */
class ModelCache(
    private var maxCacheSize: Int = 4096,
    private var maxVertexBytes: Long = 96 * 1024 * 1024 // 96MB
) {

    // Access-ordered (LRU) map from model id to cached data
    private val cache = LinkedHashMap<Long, CachedModel>(maxCacheSize, 0.75f, true)
    // Bumped on every structural change (insert/evict/clear) so the key snapshot can tell
    // when it is stale.
    private var modCount = 0L

    // Snapshot of the cache's keys, rebuilt lazily (on publish, when modCount changed).
    // Published as a [LongKeySet] via a volatile write so other threads can read it.
    private var snapshotModCount = -1L
    @Volatile private var keySnapshot: LongKeySet? = null
    fun keySnapshot(): LongKeySet? = keySnapshot
    /** Build a fresh snapshot iff the cache changed since the last one. Returns
     *  true if a new snapshot was published. */
    fun publishKeySnapshot(): Boolean {
        // Skips the rebuild when nothing structural changed. LRU reordering does not bump modCount
        // because the key set stays the same.
        if (modCount == snapshotModCount) return false
        val set = LongKeySet(cache.size)
        for (key in cache.keys) set.add(key)
        // Readers see either the old set or a fully built new one and must never mutate it, since
        // LongKeySet is not thread-safe.
        keySnapshot = set  // volatile write — safe handoff to readers
        snapshotModCount = modCount
        return true
    }
    private var totalCachedBytes = 0L
    private var cacheHits = 0L
    private var cacheMisses = 0L
    private var currentFrame = 0L
    // CPU nanoseconds spent in buildCache calls; read via [getBuildMillis] / [resetBuildTimer].
    private var buildNanos = 0L
    // Count of evictions since the last [getEvictions] call.
    private var evictions = 0L

    data class CacheStats(
        val cachedModels: Int,
        val totalBytes: Long,
        val hits: Long,
        val misses: Long,
        val hitRate: Float
    ) {
        /**
         * Worked example: 1,572,864 bytes gives 1.5.
         */
        val totalMB: Float get() = totalBytes / (1024f * 1024f)
    }

    /**
     * A primitive-specialized long-key hash set (open addressing, linear probing).
     * Stores keys in a raw long[] with no boxing. add-only (no remove/shrink); grows at
     * 50% load. Not thread-safe.
     */
    class LongKeySet(expected: Int) {
        private var table = LongArray(tableSize(expected))
        private var used = BooleanArray(table.size)
        private var mask = table.size - 1
        var size = 0
            private set

        private fun tableSize(expected: Int): Int {
            var s = 16
            // Keeps the load at or below 50% from the start. For example, expected = 20 needs at
            // least 40, which gives 64.
            while (s < expected * 2) s = s shl 1
            return s
        }
        private fun slot(key: Long, m: Int): Int {
            // Multiplies by the 64-bit golden-ratio constant, then folds the high half into the
            // low bits so that `and m` picks well-mixed bits. m must be a power of two minus one.
            val h = key * -0x61c8864680b583ebL  // golden-ratio scatter (signed long semantics)
            return (h xor (h ushr 32)).toInt() and m
        }
        fun add(key: Long) { addIfAbsent(key) }
        /** Inserts [key]; returns true iff it was newly added. */
        fun addIfAbsent(key: Long): Boolean {
            var i = slot(key, mask)
            // The probe always ends because the table is at most half full, so a free slot exists.
            while (used[i]) {
                if (table[i] == key) return false
                i = (i + 1) and mask
            }
            used[i] = true; table[i] = key; size++
            if (size * 2 > table.size) grow()
            return true
        }
        private fun grow() {
            val oldT = table; val oldU = used
            val newSize = oldT.size shl 1
            val m = newSize - 1
            val t = LongArray(newSize); val u = BooleanArray(newSize)
            for (j in oldT.indices) if (oldU[j]) {
                var i = slot(oldT[j], m)
                // Every key is distinct, so reinsertion only has to find a free slot, with no
                // equality check.
                while (u[i]) i = (i + 1) and m
                u[i] = true; t[i] = oldT[j]
            }
            table = t; used = u; mask = m
        }
        fun contains(key: Long): Boolean {
            var i = slot(key, mask)
            while (used[i]) {
                if (table[i] == key) return true
                i = (i + 1) and mask
            }
            return false
        }
    }

    /** Current entry limit. */
    fun getMaxEntries(): Int = maxCacheSize

    /** Current byte limit. */
    fun getMaxBytes(): Long = maxVertexBytes

    /** Raises the entry and byte limits (no-op unless larger); never lowers them. */
    fun growLimits(entries: Int, bytes: Long) {
        // Limits only grow, so existing entries never need eviction as a result of this call.
        if (entries > maxCacheSize) maxCacheSize = entries
        if (bytes > maxVertexBytes) maxVertexBytes = bytes
    }

    fun getBuildMillis(): Float = buildNanos / 1_000_000f

    fun resetBuildTimer() { buildNanos = 0L }

    /** Evictions since the last call, then resets. */
    fun getEvictions(): Long { val n = evictions; evictions = 0L; return n }

    fun getSize(): Int = cache.size

    /** Residency probe. No LRU touch. */
    fun containsKey(modelId: Long): Boolean = cache.containsKey(modelId)

    /** Current frame number. Monotonic; bumped by [onFrameStart]. */
    fun getFrame(): Long = currentFrame

    /**
     * Gets or creates cached data for a model.
     *
     * @param modelId Stable cache key identifying this model
     * @param buildCache Factory to create the cached model data if not in cache; returns
     *   null to signal the caller should bypass caching for this model.
     */
    fun getOrCreate(
        @Suppress("UNUSED_PARAMETER") model: Any,
        modelId: Long,
        buildCache: () -> CachedModel?
    ): CachedModel? {
        // The indexing get also promotes the entry to most-recently-used, because the map is
        // access-ordered.
        cache[modelId]?.let {
            cacheHits++
            it.lastUsedFrame = currentFrame
            return it
        }

        cacheMisses++
        val buildStart = System.nanoTime()
        // A null build returns early: no timing is recorded and nothing is inserted, but the miss
        // is already counted.
        val built = buildCache() ?: return null
        val cachedModel = built
        buildNanos += System.nanoTime() - buildStart
        cachedModel.creationFrame = currentFrame
        cachedModel.lastUsedFrame = currentFrame

        val newBytes = cachedModel.totalBytes.toLong()

        // Eviction-on-insert enforces both the byte and the entry limits.
        // Optional (`render.mcbatchevict`): first evict down to BATCH_EVICT_TARGET *
        // maxVertexBytes, leaving room for this entry. evictDownTo skips entries touched in
        // the current or previous frame.
        if (BATCH_EVICT && totalCachedBytes + newBytes > maxVertexBytes) {
            // Worked example: with 96 MB and target 0.92 this drains to about 88.3 MB minus the
            // new entry's bytes; a negative target just drains everything that is not recent.
            evictDownTo((maxVertexBytes * BATCH_EVICT_TARGET).toLong() - newBytes)
        }
        // Even with an empty cache the loop ends, so one entry larger than maxVertexBytes is still
        // admitted and the byte total then exceeds the limit.
        while (totalCachedBytes + newBytes > maxVertexBytes && cache.isNotEmpty()) {
            evictOldest()
        }
        // Only one eviction is needed, because inserts happen one at a time. After growLimits the
        // size is at most maxCacheSize - 1 here.
        if (cache.size >= maxCacheSize) {
            evictOldest()
        }

        cache[modelId] = cachedModel
        totalCachedBytes += newBytes
        modCount++
        return cachedModel
    }

    /**
     * Evicts a specific model.
     */
    private fun evict(modelId: Long) {
        cache.remove(modelId)?.let {
            // totalBytes is recomputed from the buffer capacity and batch sizes, so these must not
            // change while the entry is cached or the byte total will drift.
            totalCachedBytes -= it.totalBytes
            // The flag is set before free() so holders can check it rather than touch a released
            // buffer.
            it.evicted = true  // Mark stale for anything still holding this entry
            it.free()
            evictions++
            modCount++
        }
    }

    /**
     * Walks the LRU and evicts entries older than the previous frame until
     * [totalCachedBytes] is at or below [targetBytes]. The first pass evicts only GPU-resident
     * entries (those with a resident instance entry); the second pass may evict any of them.
     * Uses Iterator.remove (no recency promotion) and decrements the running byte total.
     */
    private fun evictDownTo(targetBytes: Long) {
        var pass = 0
        var recent: ArrayList<Long>? = null
        while (pass < 2 && totalCachedBytes > targetBytes) {
            val it = cache.entries.iterator()
            while (it.hasNext() && totalCachedBytes > targetBytes) {
                val e = it.next()
                val v = e.value
                // currentFrame - 1 keeps both this frame's and last frame's entries; at frame 0
                // that is -1, so every entry counts as recent.
                if (v.lastUsedFrame >= currentFrame - 1) {
                    // Recently touched — never evicted here; remembered on the first pass
                    // so it can be promoted afterwards.
                    if (pass == 0) (recent ?: ArrayList<Long>().also { recent = it }).add(e.key)
                    continue
                }
                // Pass 0 evicts only GPU-resident entries; pass 1 may evict anything.
                if (pass == 0) {
                    val gpu = (v.instanceEntry as? InstancedModelBatcher.MeshEntry)
                    if (gpu == null || !gpu.resident) continue
                }
                // Removing through the iterator is required here; calling cache.remove or
                // cache[...] while iterating an access-ordered map would throw
                // ConcurrentModificationException.
                it.remove()
                totalCachedBytes -= v.totalBytes
                v.evicted = true
                v.free()
                evictions++
                modCount++
            }
            pass++
        }
        // Promote each recent survivor we walked past so they become most-recently-used.
        recent?.forEach { cache[it] }
    }

    /**
     * Evicts one entry. Entries touched in the current or previous frame are skipped and
     * promoted to most-recently-used. Among the rest, the first one with a resident instance
     * entry is preferred; the scan stops after RESIDENT_VICTIM_SCAN non-resident candidates.
     * Without such a victim, the oldest non-recent entry is evicted, and failing that the
     * first entry in LRU order.
     */
    private fun evictOldest() {
        var recent: ArrayList<Long>? = null
        // Fallback = oldest non-recent entry; victim = first non-recent entry that is resident.
        var fallback: Long? = null
        var victim: Long? = null
        var scanned = 0
        for ((id, v) in cache) {
            if (v.lastUsedFrame >= currentFrame - 1) {
                (recent ?: ArrayList<Long>().also { recent = it }).add(id)
                continue
            }
            if ((v.instanceEntry as? InstancedModelBatcher.MeshEntry)?.resident == true) {
                victim = id
                break
            }
            if (fallback == null) fallback = id
            scanned++
            if (scanned >= RESIDENT_VICTIM_SCAN) break
        }
        // Reading through cache[...] in an access-ordered map moves each recent entry to the tail,
        // so later scans reach older entries first. This runs after the loop because touching
        // entries mid-iteration would break it.
        recent?.forEach { cache[it] }
        val target = victim ?: fallback
            ?: cache.keys.firstOrNull() ?: return
        evict(target)
    }

    /**
     * Call at frame boundary.
     */
    fun onFrameStart() {
        currentFrame++
    }

    /**
     * Returns current cache statistics.
     */
    fun getStats() = CacheStats(
        cachedModels = cache.size,
        totalBytes = totalCachedBytes,
        hits = cacheHits,
        misses = cacheMisses,
        hitRate = if (cacheHits + cacheMisses > 0) {
            // Worked example: 3 hits and 1 miss give 0.75.
            cacheHits.toFloat() / (cacheHits + cacheMisses)
        } else 0f
    )

    /**
     * Clears the cache.
     */
    fun clear() {
        // Every entry is marked and freed before the map is cleared. Evictions are not counted for
        // this.
        cache.values.forEach { it.evicted = true; it.free() }
        cache.clear()
        totalCachedBytes = 0
        modCount++
    }

    /**
     * Cached model data.
     *
     * @property vertexData Vertex buffer. When [heapOwned] is false it is released with
     *   `MemoryUtil.memFree` by [free]; when true it is left alone.
     */
    class CachedModel(
        /** Number of faces. */
        var faceCount: Int,
        var vertexCount: Int,
        var vertexData: ByteBuffer,
        var materialBatches: Array<MaterialBatch>,
        var creationFrame: Long = 0,
        /** True when [vertexData] is not freed by [free]. */
        var heapOwned: Boolean = false,
    ) {
        /** Set when this entry is evicted from the cache or cleared out of it. */
        @JvmField var evicted: Boolean = false

        /** Linked instance slot for this cached model (InstancedModelBatcher.MeshEntry).
         *  Null = not registered. */
        @JvmField var instanceEntry: Any? = null

        /** Optional packed vertex words; null when not built. */
        @JvmField var vertexWords: IntArray? = null
        @JvmField var vertexWordCount: Int = 0

        @JvmField
        var lastUsedFrame: Long = 0

        /**
         * Frees [vertexData] with MemoryUtil.memFree unless it is heap-owned.
         */
        fun free() {
            // The vertexData reference is kept after the free, so a second free() call on a
            // non-heap entry would release the memory twice.
            if (!heapOwned) MemoryUtil.memFree(vertexData)
        }

        /**
         * Counts the full index arrays at 4 bytes per int, not just the indexCount prefix.
         */
        val totalBytes: Int
            get() = vertexData.capacity() + materialBatches.sumOf { it.indices.size * 4 }
    }

    /**
     * A batch of indices sharing the same material.
     *
     * `indexCount` is the valid-prefix length of `indices`.
     */
    class MaterialBatch(
        val materialId: Int,
        val indices: IntArray,
        val indexCount: Int,
    )

    companion object {
        const val BYTES_PER_VERTEX = 40

        // Bound on how many non-recent, non-resident entries evictOldest scans while looking
        // for a resident victim.
        private const val RESIDENT_VICTIM_SCAN = 512

        /** Whether an evictDownTo pass runs before admitting a new entry
         *  (`render.mcbatchevict`, default off). */
        private val BATCH_EVICT: Boolean =
            System.getProperty("render.mcbatchevict")?.equals("true", ignoreCase = true) ?: false

        // Fraction of maxVertexBytes that evictDownTo drains to.
        private const val BATCH_EVICT_TARGET = 0.92
    }

}
