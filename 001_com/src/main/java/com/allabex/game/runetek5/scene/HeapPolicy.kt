package com.allabex.game.runetek5.scene

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

/**
 * Heap sizing policy for map builds.
 *
 * Allocation budgets scale linearly from [MIN_SCALE] at [SMALL_HEAP] up to full size at [REFERENCE_HEAP] and
 * never grow beyond their base on larger heaps. [softMaxTarget] never exceeds the real maximum heap.
 */
object HeapPolicy {
    const val MB: Long = 1L shl 20

    /**
     * Budgets reach full scale at 3 GiB; the interpolation divides by the 1.5 GiB span down to
     * SMALL_HEAP.
     */
    const val REFERENCE_HEAP = 3L * 1024 * MB // heap size at which budgets reach full scale
    const val SMALL_HEAP = 1536 * MB
    const val MIN_SCALE = 0.25
    const val BUILD_HEADROOM = 400 * MB // frame allocation + GC working set around the build
    const val HYSTERESIS = 128 * MB // band prevents level chatter on de-escalation

    /** Reserve past the build for ordinary frame allocation and GC working set, capped for big heaps. */
    @JvmStatic
    fun headroom(maxHeap: Long): Long = minOf(BUILD_HEADROOM, maxHeap / 5)

    /** Concurrent or synchronous build peak budget. */
    @JvmStatic
    fun buildNeed(sceneTiles: Int, concurrent: Boolean): Long =
            if (concurrent) AsyncMapLoader.buildAllocBytes(sceneTiles)
            else AsyncMapLoader.sceneEstimateBytes(sceneTiles)

    /** Heap-aware 0.25x..1.0x allocation scale, capped at 1.0x for larger heaps. */
    @JvmStatic
    fun budgetScale(maxHeap: Long): Double = when {
        maxHeap >= REFERENCE_HEAP -> 1.0
        maxHeap <= SMALL_HEAP -> MIN_SCALE
        else -> MIN_SCALE + (1.0 - MIN_SCALE) * (maxHeap - SMALL_HEAP) / (REFERENCE_HEAP - SMALL_HEAP)
    }

    /**
     * Result lies between min and max(base, min). For example, base 100 MB at a 2304 MB heap gives
     * scale 0.625, so 62.5 MB unless min is higher; a min above base wins outright.
     */
    @JvmStatic
    fun scaled(base: Long, maxHeap: Long, min: Long): Long =
            max(min, (base * budgetScale(maxHeap)).toLong()).coerceAtMost(max(base, min))

    @JvmStatic
    fun scaled(base: Int, maxHeap: Long, min: Int): Int =
            scaled(base.toLong(), maxHeap, min.toLong()).toInt()

    /** Build/elevated boundary for [sceneTiles]; downstream budgets share this source of truth. */
    @JvmStatic
    @JvmOverloads
    fun buildEnvelope(maxHeap: Long, sceneTiles: Int, concurrent: Boolean = true): Long =
            maxHeap - buildNeed(sceneTiles, concurrent) - headroom(maxHeap)

    /**
     * A build fits when the live heap leaves room for the build peak plus headroom below the
     * maximum heap.
     */
    @JvmStatic
    @JvmOverloads
    fun buildFits(live: Long, maxHeap: Long, sceneTiles: Int, concurrent: Boolean = true): Boolean =
            live <= buildEnvelope(maxHeap, sceneTiles, concurrent)

    /**
     * Above this live size even the build itself, without headroom, would not fit in the heap.
     */
    @JvmStatic
    @JvmOverloads
    fun criticalLive(maxHeap: Long, sceneTiles: Int, concurrent: Boolean = true): Long =
            maxHeap - buildNeed(sceneTiles, concurrent)

    /** Three-level classifier; escalation is immediate, de-escalation waits out [HYSTERESIS]. */
    @JvmStatic
    @JvmOverloads
    fun level(live: Long, maxHeap: Long, sceneTiles: Int, previous: MemoryLevel, concurrent: Boolean = true): MemoryLevel {
        // Non-positive readings are treated as unavailable samples and keep the previous level.
        if (live <= 0 || maxHeap <= 0) return previous
        val elevated = buildEnvelope(maxHeap, sceneTiles, concurrent)
        val critical = criticalLive(maxHeap, sceneTiles, concurrent)
        val raw = when {
            live > critical -> MemoryLevel.CRITICAL
            live > elevated -> MemoryLevel.ELEVATED
            else -> MemoryLevel.NORMAL
        }
        if (raw >= previous) return raw // escalation is immediate; enum order is NORMAL < ELEVATED < CRITICAL
        // De-escalation is measured against the threshold of the level being left, so dropping out
        // of CRITICAL needs live to fall HYSTERESIS below the critical line.
        val bar = if (previous == MemoryLevel.CRITICAL) critical else elevated
        return when {
            live >= bar - HYSTERESIS -> previous
            // Leaving CRITICAL while still within HYSTERESIS of the elevated line steps down only
            // one level instead of jumping to NORMAL.
            previous == MemoryLevel.CRITICAL && raw == MemoryLevel.NORMAL && live >= elevated - HYSTERESIS -> MemoryLevel.ELEVATED
            else -> raw
        }
    }

    /**
     * Soft-max target: the maximum heap less [SOFT_MAX_RESERVE], capped at [SOFT_MAX_CAP] and floored at half
     * the heap.
     */
    @JvmStatic
    fun softMaxTarget(maxHeap: Long): Long =
            min(maxHeap - SOFT_MAX_RESERVE, SOFT_MAX_CAP).coerceAtLeast(maxHeap / 2)

    /** Reserve kept below the maximum heap for the soft-max target. */
    const val SOFT_MAX_RESERVE = 768 * MB

    /** Upper bound for the soft-max target. */
    const val SOFT_MAX_CAP = 2560 * MB

    /**
     * Default scene size passed as sceneTiles when callers have no explicit value.
     */
    const val DEFAULT_SCENE_TILES = 216
}
