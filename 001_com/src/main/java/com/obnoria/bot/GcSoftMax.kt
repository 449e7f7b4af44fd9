/*
 * Reads the gc.softmax property, asks the HotSpot diagnostic bean for the active collector and
 * both heap sizes, and picks a target that it writes back as a VM option at runtime. Every error
 * along the way, such as a missing option or a rejected set, is caught and logged, so startup goes
 * on with the heap settings unchanged.
 */
package com.obnoria.bot

import com.allabex.game.runetek5.scene.HeapPolicy
import com.sun.management.HotSpotDiagnosticMXBean
import java.lang.management.ManagementFactory

/**
 * ZGC-only: sets SoftMaxHeapSize below MaxHeapSize so collections start before the hard limit.
 *
 * Override via -Dgc.softmax=auto|keep|<MB> (off/false also leave it unchanged).
 */
internal object GcSoftMax {
    private const val MB = 1024L * 1024L

    fun apply() {
        val mode = System.getProperty("gc.softmax", "auto").trim().lowercase()
        if (mode == "off" || mode == "keep" || mode == "false") return
        try {
            val hotspot = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java)
            val useZGC = hotspot.getVMOption("UseZGC").value
            if (useZGC != "true") return

            // HotSpot reports both sizes in bytes as decimal strings, which is why the log lines
            // divide by MB.
            val maxHeap = hotspot.getVMOption("MaxHeapSize").value.toLong()
            val current = hotspot.getVMOption("SoftMaxHeapSize").value.toLong()

            val target = when {
                mode == "auto" -> {
                    // Already set close enough to the maximum: leave it alone
                    if (current > 0L && current >= (maxHeap * 0.85).toLong()) return
                    HeapPolicy.softMaxTarget(maxHeap)
                }
                // explicit MB, clamped to [256MB, MaxHeapSize]
                mode.toLongOrNull() != null -> (mode.toLong() * MB).coerceIn(256L * MB, maxHeap)
                else -> {
                    println("[GC] -Dgc.softmax=$mode not understood (auto|keep|<MB>); SoftMaxHeapSize stays ${current / MB} MB")
                    return
                }
            }

            // A non-positive target or one equal to the current value skips both the set and the
            // log line.
            if (target <= 0L || target == current) return
            hotspot.setVMOption("SoftMaxHeapSize", target.toString())
            println("[GC] SoftMaxHeapSize ${current / MB} -> ${target / MB} MB (MaxHeapSize ${maxHeap / MB} MB, -Dgc.softmax=$mode)")
        } catch (t: Throwable) {
            println("[GC] SoftMaxHeapSize unchanged: $t")
        }
    }
}
