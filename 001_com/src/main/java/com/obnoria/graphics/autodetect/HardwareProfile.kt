package com.obnoria.graphics.autodetect

import java.util.Locale

/**
 * Everything the autoselector knows about the machine it runs on. [FAKES] holds named synthetic
 * rigs for exercising the pipeline without owning the hardware.
 *
 * [idleDiscrete] names an idle discrete adapter next to the active renderer, as on hybrid
 * (Optimus-style) laptops.
 */
data class HardwareProfile(
    val vendor: GpuVendor,
    val renderer: String,
    val glVersion: String = "",
    val vramMb: Int = 0,
    val ramMb: Long = 0,
    val threads: Int = 0,
    val screenWidth: Int = 0,
    val screenHeight: Int = 0,
    val refreshHz: Int = 0,
    /** Usable heap in MB; 0 when unknown. */
    val heapMb: Long = 0,
    val idleDiscrete: String? = null,
    val fake: Boolean = false,
    val launchFps: Int? = null,
) {
    /**
     * Recomputed on every read from vendor and renderer, so a copy with a changed renderer
     * reclassifies.
     */
    val gpuClass: GpuClass get() = GpuCatalog.classify(vendor, renderer)
    val gpuName: String get() = GpuCatalog.displayName(renderer)

    /** One line for the settings screen: the graphics chip, its memory, RAM and display. */
    fun summaryLine(): String = buildList {
        add(gpuName)
        // Integrated chips report shared memory as VRAM, so their figure is left out of the line.
        if (vramMb > 0 && !gpuClass.integrated) add(gb(vramMb.toLong()))
        if (ramMb > 0) add("${gb(ramMb)} RAM")
        if (screenWidth > 0 && screenHeight > 0) {
            // Refresh rate only appears alongside a known resolution; an unknown rate drops the
            // suffix.
            add("${screenWidth}×${screenHeight}" + if (refreshHz > 0) " @ ${refreshHz} Hz" else "")
        }
    }.joinToString("  ·  ")

    /** Stable key for "is the saved result still valid on this hardware". */
    val fingerprint: String
        get() = "${vendor.name}|${renderer.trim().lowercase()}|${if (vramMb > 0) (vramMb + 512) / 1024 else ""}"

    /**
     * Compares a saved fingerprint against this one field by field: vendor, lowercased renderer,
     * VRAM rounded to whole GB.
     */
    fun sameHardware(saved: String): Boolean {
        // An empty saved key means nothing was stored yet, which is treated as a match.
        if (saved.isEmpty()) return true
        val a = saved.split('|'); val b = fingerprint.split('|')
        // Vendor and renderer must match; two profiles that both failed to report VRAM still count as
        // the same machine, but a 4GB rig and a 12GB rig must not.
        if (a.size < 3 || a[0] != b[0] || a[1] != b[1]) return false
        // An empty VRAM field on either side matches anything, so an unreported VRAM never forces
        // a rerun; 12282 MB rounds to 12 and 6144 to 6, which differ.
        return a[2].isEmpty() || b[2].isEmpty() || a[2] == b[2]
    }

    /**
     * VRAM is rounded to the nearest GB in the fingerprint: (12282 + 512) / 1024 = 12.
     */
    companion object {
        /**
         * Whole or double-digit gigabytes print without decimals: 12288 gives "12 GB", 31900 gives
         * "31 GB", 3900 gives "3.8 GB".
         */
        fun gb(mb: Long): String {
            val g = mb / 1024.0
            // Locale.ROOT keeps the decimal point a dot whatever the system locale.
            return if (g >= 10 || g == Math.floor(g)) "${Math.round(g)} GB"
            else String.format(Locale.ROOT, "%.1f GB", g)
        }

        /** Named synthetic rigs. */
        @JvmStatic
        val FAKES: Map<String, HardwareProfile> = linkedMapOf(
            "rtx4070" to HardwareProfile(
                GpuVendor.NVIDIA, "NVIDIA GeForce RTX 4070 SUPER/PCIe/SSE2", "4.6.0 NVIDIA 566.36",
                vramMb = 12282, ramMb = 31900, threads = 16, screenWidth = 1600, screenHeight = 900,
                refreshHz = 120, heapMb = 3072, fake = true),
            // Same card on a QHD 165 Hz panel.
            "rtx4070-165hz" to HardwareProfile(
                GpuVendor.NVIDIA, "NVIDIA GeForce RTX 4070 SUPER/PCIe/SSE2", "4.6.0 NVIDIA 566.36",
                vramMb = 12282, ramMb = 31900, threads = 16, screenWidth = 2560, screenHeight = 1440,
                refreshHz = 165, heapMb = 3072, fake = true),
            "gtx1060" to HardwareProfile(
                GpuVendor.NVIDIA, "NVIDIA GeForce GTX 1060 6GB/PCIe/SSE2", "4.6.0 NVIDIA 472.12",
                vramMb = 6144, ramMb = 16300, threads = 8, screenWidth = 1920, screenHeight = 1080,
                refreshHz = 60, heapMb = 3072, fake = true),
            "uhd620" to HardwareProfile(
                GpuVendor.INTEL, "Intel(R) UHD Graphics 620", "4.6.0 - Build 31.0.101.2111",
                vramMb = 128, ramMb = 8100, threads = 8, screenWidth = 1920, screenHeight = 1080,
                refreshHz = 60, heapMb = 2048, fake = true),
            "laptop4gb" to HardwareProfile(
                GpuVendor.INTEL, "Intel(R) HD Graphics 520", "4.5.0 - Build 27.20.100.8681",
                vramMb = 128, ramMb = 3900, threads = 4, screenWidth = 1366, screenHeight = 768,
                refreshHz = 60, heapMb = 1000, fake = true),
            // AMD integrated.
            "amd-igpu" to HardwareProfile(
                GpuVendor.AMD, "AMD Radeon 780M Graphics", "4.6.0 Core Profile Context 24.10.1",
                vramMb = 2048, ramMb = 15800, threads = 16, screenWidth = 1920, screenHeight = 1200,
                refreshHz = 60, heapMb = 3072, fake = true),
            // Hybrid laptop: integrated Xe renderer with an idle discrete GPU beside it.
            "hybrid" to HardwareProfile(
                GpuVendor.INTEL, "Intel(R) Iris(R) Xe Graphics", "4.6.0 - Build 31.0.101.4502",
                vramMb = 128, ramMb = 16000, threads = 12, screenWidth = 1920, screenHeight = 1080,
                refreshHz = 144, heapMb = 3072, idleDiscrete = "NVIDIA GeForce RTX 3060 Laptop GPU",
                fake = true),
            // An unrecognised adapter.
            "unknown" to HardwareProfile(
                GpuVendor.OTHER, "Zhaoxin C-960 Graphics", "4.5",
                vramMb = 0, ramMb = 16000, threads = 8, screenWidth = 1920, screenHeight = 1080,
                refreshHz = 60, heapMb = 3072, fake = true),
            // Software rasterizer.
            "nodriver" to HardwareProfile(
                GpuVendor.MICROSOFT, "GDI Generic", "1.1.0",
                vramMb = 0, ramMb = 8000, threads = 4, screenWidth = 1024, screenHeight = 768,
                refreshHz = 60, heapMb = 2048, fake = true),
        )
    }
}
