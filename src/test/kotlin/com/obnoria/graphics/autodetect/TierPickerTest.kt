/*
 * Checks TierPicker's choice for each profile in HardwareProfile.FAKES, how a launcher frame cap
 * and the Java heap size pull the tier down, and how GpuCatalog classes renderer strings. pick()
 * looks a profile up by name and lets a test alter a copy of it before picking.
 */
package com.obnoria.graphics.autodetect

import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class TierPickerTest {
    private fun pick(name: String, change: (HardwareProfile) -> HardwareProfile = { it }) =
        TierPicker.pick(change(HardwareProfile.FAKES.getValue(name)))

    @Test
    fun `each known rig gets its tier, ceiling, frame cap and texture pack choice`() {
        // rig to "tier ceiling fpsCap packOff"
        val expected = mapOf(
            "rtx4070" to "HIGH HIGH 120 false",
            "rtx4070-165hz" to "ULTRA ULTRA 165 false",
            "gtx1060" to "HIGH HIGH 60 false",
            "uhd620" to "PERFORMANCE PERFORMANCE 60 false",
            "laptop4gb" to "PERFORMANCE PERFORMANCE 60 true",
            "amd-igpu" to "BALANCED BALANCED 60 false",
            "hybrid" to "BALANCED BALANCED 60 false",
            "unknown" to "BALANCED HIGH 60 false",
            "nodriver" to "PERFORMANCE PERFORMANCE 60 true",
        )
        // The key sets must match, so adding a profile to HardwareProfile.FAKES needs an entry
        // here too.
        assertEquals(HardwareProfile.FAKES.keys, expected.keys)
        for ((rig, summary) in expected) {
            val r = pick(rig)
            // Each summary gives the tier, ceiling, frame cap and whether the texture pack is
            // turned off; only "unknown" gets a ceiling above its tier.
            assertEquals(summary, "${r.tier} ${r.ceiling} ${r.fpsCap} ${r.texturePackOff}", rig)
            assertTrue(r.reasons.isNotEmpty(), rig)
        }
        // The refresh-rate reason is the last one given for a 165 Hz display.
        assertEquals("Your 165 Hz display: the frame rate follows it.", pick("rtx4070-165hz").reasons.last())
        assertTrue(pick("nodriver").warning!!.startsWith("No graphics driver"))
        assertTrue(pick("hybrid").warning!!.contains("NVIDIA GeForce RTX 3060 Laptop GPU"))
        assertTrue(pick("gtx1060").warning!!.contains("-Xmx5g"))
        assertNull(pick("uhd620").warning)
    }

    @Test
    fun `launcher cap and Java heap limit the choice`() {
        // A launcher cap of 100 takes this rig from ULTRA down to HIGH and becomes the frame cap,
        // while a cap of 144 keeps ULTRA.
        val capped = pick("rtx4070-165hz") { it.copy(launchFps = 100) }
        assertEquals(QualityTier.HIGH, capped.tier)
        assertEquals(100, capped.fpsCap)
        assertEquals(QualityTier.ULTRA, pick("rtx4070-165hz") { it.copy(launchFps = 144) }.tier)

        // 1500 MB of heap drops this rig to PERFORMANCE with the texture pack off, and 2500 MB
        // drops it to BALANCED.
        val smallHeap = pick("rtx4070-165hz") { it.copy(heapMb = 1500) }
        assertEquals(QualityTier.PERFORMANCE, smallHeap.tier)
        assertTrue(smallHeap.texturePackOff)
        assertEquals(QualityTier.BALANCED, pick("rtx4070-165hz") { it.copy(heapMb = 2500) }.tier)
        // A limit never raises a tier the graphics chip already lowered.
        assertEquals(QualityTier.PERFORMANCE, pick("uhd620") { it.copy(heapMb = 2500) }.tier)

        // ULTRA stops at 240 for a rate of 300. For HIGH, a rate of 0 gives 120 and a rate of 75
        // is kept as given.
        assertEquals(240, TierPicker.fpsCap(QualityTier.ULTRA, 300))
        assertEquals(120, TierPicker.fpsCap(QualityTier.HIGH, 0))
        assertEquals(75, TierPicker.fpsCap(QualityTier.HIGH, 75))
    }

    @Test
    fun `renderer strings are classed by model, not brand`() {
        // The vendor passed in does not decide the class: a software renderer string is SOFTWARE
        // even under GpuVendor.NVIDIA, and a null renderer is UNKNOWN.
        val expected = listOf(
            Triple(GpuVendor.NVIDIA, "NVIDIA GeForce GTX 1050 Ti/PCIe/SSE2", GpuClass.DISCRETE_ENTRY),
            Triple(GpuVendor.NVIDIA, "GeForce GTX 980", GpuClass.DISCRETE_MID),
            Triple(GpuVendor.NVIDIA, "GeForce MX250", GpuClass.DISCRETE_ENTRY),
            Triple(GpuVendor.NVIDIA, "llvmpipe (LLVM 15.0.6, 256 bits)", GpuClass.SOFTWARE),
            Triple(GpuVendor.AMD, "AMD Radeon RX 6500 XT", GpuClass.DISCRETE_ENTRY),
            Triple(GpuVendor.AMD, "Radeon RX 580 Series", GpuClass.DISCRETE_MID),
            Triple(GpuVendor.AMD, "AMD Radeon(TM) Vega 8 Graphics", GpuClass.OLD_INTEGRATED),
            Triple(GpuVendor.INTEL, "Intel(R) Arc(TM) A770 Graphics", GpuClass.DISCRETE_HIGH),
            Triple(GpuVendor.INTEL, "Intel(R) Arc(TM) A370M Graphics", GpuClass.DISCRETE_MID),
            Triple(GpuVendor.APPLE, "Apple M2", GpuClass.MODERN_INTEGRATED),
            Triple(GpuVendor.OTHER, null, GpuClass.UNKNOWN),
        )
        for ((vendor, renderer, gpuClass) in expected) {
            assertEquals(gpuClass, GpuCatalog.classify(vendor, renderer), renderer)
        }
        // The trademark marks and the "/SSE2" suffix are dropped from the display name.
        assertEquals("Intel UHD Graphics 630", GpuCatalog.displayName("Intel(R) UHD Graphics 630 /SSE2"))
        // An older vendor string maps to GpuVendor.AMD.
        assertEquals(GpuVendor.AMD, GpuVendor.of("ATI Technologies Inc.", "Radeon"))
    }
}
