package com.allabex.game.runetek5.sound.pridalix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream

class MidiFileReaderTest {
    /**
     * Chunk: a 4-byte type, a 4-byte big-endian length, then the body. write(Int) keeps only the
     * low byte.
     */
    private fun chunk(out: ByteArrayOutputStream, type: String, body: IntArray) {
        out.write(type.toByteArray())
        val n = body.size
        out.write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
        body.forEach { out.write(it) }
    }

    /** Two tracks at 96 ticks a quarter note, with an unknown chunk between them. */
    private fun song(): ByteArray {
        val out = ByteArrayOutputStream()
        // Format 1, two tracks, 96 ticks a quarter note.
        chunk(out, "MThd", intArrayOf(0, 1, 0, 2, 0, 96))
        chunk(out, "MTrk", intArrayOf(
            0x00, 0xFF, 0x51, 0x03, 0x0F, 0x42, 0x40,     // tick 0: tempo 1,000,000 us a quarter note
            0x81, 0x40, 0x90, 0x3C, 0x64,                 // tick 192 (delta 0x81 0x40): note on C4
            0x00, 0x3E, 0x50,                             // tick 192: running status, note on D4
            0x00, 0xFF, 0x2F, 0x00))                      // end of track
        // An unknown chunk is skipped; the track count stays 2.
        chunk(out, "XFIH", intArrayOf(1, 2, 3))
        chunk(out, "MTrk", intArrayOf(
            0x60, 0xC1, 0x05,                             // tick 96: program change on channel 1
            0x00, 0xFF, 0x2F, 0x00))
        return out.toByteArray()
    }

    @Test
    fun `events of all tracks come in time order with their times`() {
        val reader = MidiFileReader(song())
        assertEquals(2, reader.getTrackCount())
        reader.reset()
        val events = ArrayList<String>()
        // The loop MidiPcmStream runs: take the earliest track, read one event, read the next delta.
        while (true) {
            val track = reader.getPrioritizedTrack()
            if (track < 0) break
            // The absolute tick of the track's next event.
            val tick = reader.trackLengths!![track]
            reader.getGotoTrack(track)
            // 1 marks the end of the track.
            val message = reader.readMessage(track)
            if (message == 1) {
                reader.setTrackDone()
                reader.markTracePosition(track)
                events += "end $track @$tick"
                continue
            }
            // Status in the low byte, then key, then velocity: 0x643c90 is note on, key 0x3C,
            // velocity 0x64. At 1,000,000 us a quarter note and 96 ticks, tick 96 is 1 s and tick
            // 192 is 2 s.
            events += "%x @%d %dus".format(message, tick, reader.getTimeMicros(tick))
            // Reads the next delta, which moves the track's tick on.
            reader.getTrackLength(track)
            reader.markTracePosition(track)
        }
        assertEquals(listOf(
            "2 @0 0us",
            "5c1 @96 1000000us",
            "end 1 @96",
            "643c90 @192 2000000us",
            "503e90 @192 2000000us",
            "end 0 @192"), events)
        assertTrue(reader.isDone())

        reader.reset()
        assertEquals(0, reader.getPrioritizedTrack())
        // reset restores the default tempo, even though the song set 1,000,000.
        assertEquals(500000, reader.tempo)
    }
}
