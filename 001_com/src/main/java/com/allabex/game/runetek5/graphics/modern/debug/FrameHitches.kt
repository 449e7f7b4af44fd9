package com.allabex.game.runetek5.graphics.modern.debug

import com.allabex.game.runetek5.client.Client
import java.lang.management.ManagementFactory
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Logs frames whose gap since the previous frame reaches [thresholdMs]
 * (`-Ddarkan.hitchms`, default 150), with the GC, CPU and JIT time spent in between.
 */
object FrameHitches {

    private const val NANOS_PER_MILLI = 1_000_000L
    private const val BYTES_PER_MEGABYTE = 1024L * 1024L

    /** The gap at which a frame is a hitch, in milliseconds. Read once. */
    @JvmField
    val thresholdMs = Integer.getInteger("obnoria.hitchms", 150).toLong()

    /**
     * Beans are fetched once; each frame only reads their counters.
     */
    private val collectors = ManagementFactory.getGarbageCollectorMXBeans()
    private val threads = ManagementFactory.getThreadMXBean()
    private val compiler = ManagementFactory.getCompilationMXBean()
    /**
     * Without CPU time, cpu is -1 and the cause reads "unknown".
     */
    private val cpuTimed = try {
        threads.isCurrentThreadCpuTimeSupported && threads.isThreadCpuTimeEnabled
    } catch (e: UnsupportedOperationException) {
        false
    }

    // Last frame's readings, diffed against the next.
    private var lastNs = 0L
    private var lastGcMs = 0L
    private var lastGcCount = 0L
    private var lastCpuNs = 0L
    private var lastJitMs = 0L
    private var lastCycles = 0

    // Run-long totals.
    private var frames = 0L
    private var late = 0
    private var worstMs = 0L
    private var lateMs = 0L

    /**
     * What explains a gap between two frames: "gc" when collection took at least half of it,
     * "unknown" when thread CPU time could not be read, "busy" when the thread ran for at
     * least half of it, and "starved" otherwise.
     */
    @JvmStatic
    fun cause(gapMs: Long, gcMs: Long, cpuMs: Long): String = when {
        // GC is checked first, so a gap mostly spent in collection says gc even when CPU time is
        // missing.
        gcMs * 2 >= gapMs -> "gc"
        cpuMs < 0 -> "unknown"
        cpuMs * 2 >= gapMs -> "busy"
        else -> "starved"
    }

    /**
     * Called once per rendered frame with [now] in nanoseconds; reports the gap since the
     * last call when it reaches [thresholdMs].
     */
    fun frame(now: Long, label: String) {
        var gcTime = 0L
        for (collector in collectors) {
            // Collectors report -1 when a value is unavailable; clamping keeps that from lowering
            // the sum.
            gcTime += collector.collectionTime.coerceAtLeast(0)
        }
        var gcCount = 0L
        for (collector in collectors) {
            gcCount += collector.collectionCount.coerceAtLeast(0)
        }
        val cpu = if (cpuTimed) threads.currentThreadCpuTime else -1L
        val jit = if (compiler != null && compiler.isCompilationTimeMonitoringSupported) {
            compiler.totalCompilationTime
        } else {
            // Without compile-time monitoring jit stays 0, so its delta prints 0.
            0L
        }
        val cycles = Client.cycles

        // The first call only records readings, because there is no previous frame to diff.
        if (lastNs != 0L) {
            frames += 1
            // Integer division drops the fraction: a gap of 149.9 ms counts as 149 and is not late
            // at the default 150.
            val gapMs = (now - lastNs) / NANOS_PER_MILLI
            if (gapMs >= thresholdMs) {
                late += 1
                lateMs += gapMs
                worstMs = Math.max(worstMs, gapMs)

                val gcMs = gcTime - lastGcMs
                // Only a valid current and previous reading give a CPU delta; otherwise -1 is
                // passed on.
                val cpuMs = if (cpu >= 0 && lastCpuNs >= 0) (cpu - lastCpuNs) / NANOS_PER_MILLI else -1L
                val runtime = Runtime.getRuntime()
                val heapMb = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MEGABYTE

                System.err.println(
                    "[Hitch] c=$cycles gap=${gapMs}ms cycles=${cycles - lastCycles} " +
                        "gc=${gcMs}ms/${gcCount - lastGcCount} cpu=${cpuMs}ms jit=${jit - lastJitMs}ms " +
                        "heap=$heapMb/${runtime.maxMemory() / BYTES_PER_MEGABYTE}MB " +
                        "cause=${cause(gapMs, gcMs, cpuMs)} step=$label",
                )
            }
        }

        // Readings are saved every frame, late or not, so each diff covers only the latest gap.
        lastNs = now
        lastGcMs = gcTime
        lastGcCount = gcCount
        lastCpuNs = cpu
        lastJitMs = jit
        lastCycles = cycles
    }

    /** The run's count of late frames, their cost, and the worst of them. */
    fun summary(): String =
        "[Hitch] summary frames=$frames late=$late over ${thresholdMs}ms, " +
            "worst ${worstMs}ms, ${lateMs}ms in late frames"
}
