package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class VorbisPcmStreamTest {
    /** Queues a block as the Vorbis decoder hands decoded PCM on: one array a channel, its end time. */
    private fun VorbisPcmStream.block(endSeconds: Double, vararg channels: IntArray) {
        // Sized by the first channel, so every other channel must be no longer than it or the copy
        // runs past the block.
        val data = allocateSampleData(channels[0].size, endSeconds)
        // toShort keeps only the low 16 bits, so test values must stay within the short range.
        channels.forEachIndexed { c, s -> s.forEachIndexed { i, v -> data.samples[c][i] = v.toShort() } }
        enqueueSampleData(data)
    }

    @Test
    fun `decoded blocks play in order at the stream volume and a stopped stream leaves the mixer once drained`() {
        // Both are shared statics, so they are set before the stream is made and each test sets
        // the mode it relies on.
        PcmPlayerManager.sampleRate = 22050
        PcmPlayerManager.stereo = false
        val stream = VorbisPcmStream(1)
        stream.block(0.5, intArrayOf(1, 2, 3))
        stream.block(1.0, intArrayOf(4, 5))
        stream.volume = 128
        val mixer = PcmStreamMixer()
        mixer.addSubStream(stream)
        // Playback time is the first block's end less its three unplayed samples: 0.5 - 3/22050.
        assertEquals(0.5 - 3.0 / 22050, stream.getPlaybackTime(), 1e-9)

        val out = IntArray(4) { 7 }
        mixer.fill(out, 0, 4)
        // A mono source feeds both sides, each at the volume (256 = unity): 2 x 128 = 256 a unit.
        assertArrayEquals(intArrayOf(7 + 256, 7 + 512, 7 + 768, 7 + 1024), out)
        assertEquals(1.0 - 2.0 / 22050, stream.getPlaybackTime(), 1e-9)

        stream.stop()
        out.fill(0)
        mixer.fill(out, 0, 4)
        // After stop the one queued sample still plays (5 x 256 = 1280), and then the stream gives
        // nothing.
        assertArrayEquals(intArrayOf(1280, 0, 0, 0), out)
        mixer.fill(out, 0, 4)
        // This second fill finds the stream drained, so the mixer drops it and its playback time
        // reads -1.
        assertNull(mixer.getFirstStream())
        assertEquals(-1.0, stream.getPlaybackTime())
    }

    @Test
    fun `in stereo the two channels are added to what the mixer already holds`() {
        PcmPlayerManager.stereo = true
        val stream = VorbisPcmStream(2)
        stream.block(0.1, intArrayOf(1, 2), intArrayOf(-1, -2))
        val mixer = PcmStreamMixer()
        mixer.addSubStream(stream)
        // Interleaved left, right; 100 stands for a sound mixed in before the stream.
        val out = IntArray(4) { 100 }
        mixer.fill(out, 0, 2)
        // With no volume set, each unit adds 256 to its own side only.
        assertArrayEquals(intArrayOf(100 + 256, 100 - 256, 100 + 512, 100 - 512), out)
    }

    @Test
    fun `in stereo a fill from an offset starts at that frame`() {
        PcmPlayerManager.stereo = true
        val stream = VorbisPcmStream(2)
        stream.block(0.1, intArrayOf(1, 2), intArrayOf(-1, -2))
        val mixer = PcmStreamMixer()
        mixer.addSubStream(stream)
        // Frame 0 (ints 0 and 1) is left as it was; the two frames go to ints 2..5.
        val out = IntArray(6) { 100 }
        mixer.fill(out, 1, 2)
        assertArrayEquals(intArrayOf(100, 100, 100 + 256, 100 - 256, 100 + 512, 100 - 512), out)
    }
}
