/*
 * Checks that TierStore saves and reloads a tier decision, keeps what it can read from a damaged
 * file, and how a hardware profile compares with a saved fingerprint.
 */
package com.obnoria.graphics.autodetect

import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class TierStoreTest {
    @Test
    fun `a saved decision reads back and is kept only on the same hardware`() {
        val dir = Files.createTempDirectory("tier").toFile()
        try {
            // The subfolder does not exist yet, so save must create it; before any save, load
            // gives null.
            val store = TierStore(dir.resolve("sub/" + TierStore.FILE_NAME))
            assertNull(store.load())
            val rig = HardwareProfile.FAKES.getValue("gtx1060")
            val state = TierStore.State(QualityTier.BALANCED, TierStore.Source.MANUAL, rig.fingerprint, true,
                setOf(QualityTier.ULTRA, QualityTier.HIGH))
            store.save(state)
            assertEquals(state, store.load())
            store.save(TierStore.State())
            assertEquals(TierStore.State(), store.load())

            // The bad tier and the x fall back or drop out, the padded source still parses, and
            // the empty item between commas is skipped.
            dir.resolve("sub/" + TierStore.FILE_NAME).writeText("tier=bogus\nsource= manual \ndeclined=HIGH,,x\n")
            assertEquals(TierStore.State(source = TierStore.Source.MANUAL, declined = setOf(QualityTier.HIGH)), store.load())

            val saved = state.fingerprint
            assertTrue(rig.sameHardware(saved))
            // Renderer case, a zero VRAM and an empty fingerprint still match; another VRAM size
            // or vendor does not.
            assertTrue(rig.copy(renderer = rig.renderer.uppercase(), vramMb = 0).sameHardware(saved))
            assertTrue(rig.sameHardware(""))
            assertFalse(rig.copy(vramMb = 12288).sameHardware(saved))
            assertFalse(rig.copy(vendor = GpuVendor.AMD).sameHardware(saved))
        } finally {
            dir.deleteRecursively()
        }
    }
}
