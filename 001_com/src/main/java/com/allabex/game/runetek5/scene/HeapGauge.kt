/*
 * Reads JVM heap, collector and thread-allocation figures through the java.lang.management beans,
 * resolving each bean once when the object initializes. Every lookup and every reading is wrapped
 * in a try that falls back to an empty list, null or -1, so callers must treat -1 as "unavailable"
 * rather than as a count.
 */
package com.allabex.game.runetek5.scene

import com.sun.management.HotSpotDiagnosticMXBean
import com.sun.management.ThreadMXBean

import java.lang.management.GarbageCollectorMXBean
import java.lang.management.ManagementFactory
import java.lang.management.MemoryPoolMXBean
import java.lang.management.MemoryType

import kotlin.jvm.JvmField

object HeapGauge {
    /**
     * Only HEAP pools are kept, so non-heap memory never reaches liveAfterGc.
     */
    private val heapPools: List<MemoryPoolMXBean> =
        try {
            ManagementFactory.getMemoryPoolMXBeans().filter { it.type == MemoryType.HEAP }
        } catch (_: Throwable) {
            emptyList()
        }

    private val collectors: List<GarbageCollectorMXBean> =
        try {
            ManagementFactory.getGarbageCollectorMXBeans()
        } catch (_: Throwable) {
            emptyList()
        }

    /**
     * A collector whose name cannot be read counts as an empty name and matches neither pattern.
     */
    @JvmField
    val concurrentCollector: Boolean = collectors.any { gc ->
        val name =
            try {
                gc.name
            } catch (_: Throwable) {
                ""
            }
        name.contains("ZGC") || name.contains("Shenandoah")
    }

    private val diagnostic: HotSpotDiagnosticMXBean? =
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java)
        } catch (_: Throwable) {
            null
        }

    private val threads: ThreadMXBean? =
        try {
            ManagementFactory.getThreadMXBean() as? ThreadMXBean
        } catch (_: Throwable) {
            null
        }

    /**
     * Prefers beans with "Cycles" in their name; if there are none, it falls back to every bean
     * whose name lacks "Pauses".
     */
    private val cycleCollectors: List<GarbageCollectorMXBean> =
        run {
            val cycles =
                collectors.filter { gc ->
                    val name =
                        try {
                            gc.name
                        } catch (_: Throwable) {
                            ""
                        }
                    name.contains("Cycles")
                }
            cycles.ifEmpty {
                collectors.filter { gc ->
                    val name =
                        try {
                            gc.name
                        } catch (_: Throwable) {
                            ""
                        }
                    !name.contains("Pauses")
                }
            }
        }

    /**
     * Sums collectionUsage.used, the usage after each pool's latest collection, skipping pools
     * that report null. Pools of 30 MB and 10 MB give 40 MB; no reports or a zero total give -1.
     */
    fun liveAfterGc(): Long {
        var sum = 0L
        var any = false
        for (pool in heapPools) {
            val usage =
                try {
                    pool.collectionUsage
                } catch (_: Throwable) {
                    null
                } ?: continue
            any = true
            sum += usage.used
        }
        return if (any && sum > 0) sum else -1L
    }

    /**
     * Returns maxHeap when SoftMaxHeapSize is absent, unparsable, non-positive or above maxHeap.
     * For example, with maxHeap 4 GB, a 2 GB option gives 2 GB and an option of 0 gives 4 GB.
     */
    fun softMax(maxHeap: Long): Long {
        val softMax =
            try {
                diagnostic?.getVMOption("SoftMaxHeapSize")?.value?.toLong()
            } catch (_: Throwable) {
                null
            }
        return when {
            softMax == null || softMax <= 0 || softMax > maxHeap -> maxHeap
            else -> softMax
        }
    }

    /**
     * Counts only n > 0, so undefined (-1) counts are ignored; the result is 0, not -1, when
     * nothing is readable.
     */
    fun collections(): Long {
        var sum = 0L
        for (gc in collectors) {
            val n = try { gc.collectionCount } catch (_: Throwable) { -1L }
            if (n > 0) sum += n
        }
        return sum
    }

    fun cycles(): Long {
        var sum = 0L
        var any = false
        for (gc in cycleCollectors) {
            val n = try { gc.collectionCount } catch (_: Throwable) { -1L }
            // Zero counts still mark a reading as present, so -1 means every bean failed or the
            // list is empty.
            if (n >= 0) { sum += n; any = true }
        }
        return if (any) sum else -1L
    }

    /**
     * Gives -1 when the thread bean is not the com.sun subtype or the call throws.
     */
    fun threadAllocated(): Long =
        try { threads?.getThreadAllocatedBytes(Thread.currentThread().id) ?: -1L } catch (_: Throwable) { -1L }
}
