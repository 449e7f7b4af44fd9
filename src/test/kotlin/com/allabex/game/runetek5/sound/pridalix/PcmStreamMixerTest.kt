/*
 * Drives PcmStreamMixer with a stub stream, Tone, that adds a constant level and unlinks itself
 * once its sample count is used up. The first test checks that sub-streams are summed, that a
 * muted one is skipped instead of filled, and that a stream that ends drops out of the mixer's
 * list. The second checks that a silent looping AudioBufferStream told to fade out leaves the
 * mixer.
 */
package com.allabex.game.runetek5.sound.pridalix

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class PcmStreamMixerTest {
    /** Adds [level] to each sample for [samples] samples, then unlinks itself as a finished stream does. */
    private class Tone(private val level: Int, private var samples: Int) : PcmStream() {
        /**
         * Total length passed to skip, which the mixer calls for a stream whose fill flag is
         * false.
         */
        var skipped = 0
        override fun getFirstStream(): PcmStream? = null
        override fun getNextStream(): PcmStream? = null
        override fun getActiveVoiceCount(): Int = 1
        /**
         * Only the first min(length, samples) slots get the level, but the count drops by the
         * whole length.
         */
        override fun fill(buffer: IntArray, offset: Int, length: Int) {
            val n = minOf(length, samples)
            for (i in offset until offset + n) buffer[i] += level
            advance(length)
        }
        override fun skip(length: Int) {
            skipped += length
            advance(length)
        }
        /**
         * The count may go negative; unlinking at zero or below is how a finished stream leaves
         * the mixer.
         */
        private fun advance(length: Int) {
            samples -= length
            if (samples <= 0) unlink()
        }
    }

    @Test
    fun `sub streams are summed, a muted one only advances, and an ended one leaves the mixer`() {
        val mixer = PcmStreamMixer()
        val short = Tone(10, 2)
        val long = Tone(100, 10)
        val muted = Tone(1000, 10).apply { fill = false }
        mixer.addSubStream(short)
        mixer.addSubStream(long)
        mixer.addSubStream(muted)

        val buffer = IntArray(6)
        // Offset 1, length 4 covers slots 1..4: short adds 10 to slots 1 and 2 and ends, long adds
        // 100 to all four, and muted is skipped 4.
        mixer.process(buffer, 1, 4)
        assertArrayEquals(intArrayOf(0, 110, 110, 100, 100, 0), buffer)
        assertEquals(4, muted.skipped)

        // The short tone ended during the first fill and unlinked itself.
        assertSame(long, mixer.getFirstStream())
        assertSame(muted, mixer.getNextStream())
        assertNull(mixer.getNextStream())

        mixer.fill(buffer, 0, 2)
        // Only long adds 100, to slots 0 and 1 (0 becomes 100, 110 becomes 210), and muted is
        // skipped 2 more.
        assertArrayEquals(intArrayOf(100, 210, 110, 100, 100, 0), buffer)

        mixer.removeSubStream(long)
        mixer.skip(8)
        // Only muted is left: 6 + 8 = 14 skipped, more than its 10 samples, so it unlinks and the
        // mixer is empty.
        assertEquals(14, muted.skipped)
        assertNull(mixer.getFirstStream())
    }

    @Test
    fun `a looping stream that is already silent leaves the mixer when told to fade out and stop`() {
        val mixer = PcmStreamMixer()
        val stream = AudioBufferStream(AudioBuffer(22050, FloatArray(100), 0, 100, false), 256, 0, 8192)
        // -1 loops, so only the fade can end it.
        stream.setNumLoops(-1)
        mixer.addSubStream(stream)
        stream.fadeOutAndStop(100)
        // A fill of 200 samples, past the 100 given to fadeOutAndStop, drops the stream.
        mixer.fill(IntArray(400), 0, 200)
        assertNull(mixer.getFirstStream())
    }
}
