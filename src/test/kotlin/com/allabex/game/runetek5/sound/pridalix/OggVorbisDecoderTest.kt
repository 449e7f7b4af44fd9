package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.jcraft.jogg.Buffer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pridalix.ogg.OggPacket
import pridalix.ogg.OggStreamState

class OggVorbisDecoderTest {
    /** A Vorbis packet written bit by bit (least significant first), as the format packs it. */
    private fun packet(first: Boolean = false, write: Buffer.() -> Unit): OggPacket {
        val bits = Buffer().apply { writeinit(); write() }
        return OggPacket().apply {
            packet.packet_base = bits.buffer().copyOf(bits.bytes())
            packet.packet = 0
            packet.bytes = bits.bytes()
            packet.b_o_s = if (first) 1 else 0
        }
    }

    private fun Buffer.header(type: Int) {
        write(type, 8); "vorbis".forEach { write(it.code, 8) }
    }

    /** Mono at 11025 Hz, 256-sample blocks, one mode: floor 1 (two posts), residue 1 over all 128 lines. */
    private val headers = listOf(
        packet(first = true) { header(1); write(0, 32); write(1, 8); write(11025, 32); repeat(3) { write(0, 32) }; write(8, 4); write(8, 4); write(1, 1) },
        packet { header(3); write(0, 32); write(0, 32); write(1, 1) },
        packet {
            header(5); write(1, 8)                                   // two codebooks of 2 one-bit entries:
            write(0x564342, 24); write(1, 16); write(2, 24); write(0, 2); write(0, 10); write(0, 4) // classes
            write(0x564342, 24); write(1, 16); write(2, 24); write(0, 2); write(0, 10); write(1, 4)  // values:
            write(0xE0100000.toInt(), 32); write(0x60300000, 32); write(0, 4); write(0, 1); write(0, 1); write(1, 1) // -1 + 2 x {0, 1}
            write(0, 6); write(0, 16)                                // one time slot
            write(0, 6); write(1, 16); write(0, 5); write(0, 2); write(7, 4) // floor 1, no partitions, 128 wide
            write(0, 6); write(1, 16); write(0, 24); write(128, 24); write(127, 24); write(0, 6); write(0, 8) // residue 1
            write(1, 3); write(0, 1); write(1, 8)                   // its one class reads book 1
            write(0, 6); write(0, 16); write(0, 4); repeat(3) { write(0, 8) } // mapping 0
            write(0, 6); write(0, 1); write(0, 16); write(0, 16); write(0, 8) // mode: short blocks
            write(1, 1)
        })

    /** An audio block: a flat floor at full level over residue lines of +1. */
    private fun tone() = packet { write(0, 1); write(1, 1); write(255, 8); write(255, 8); write(0, 1); repeat(128) { write(1, 1) } }

    @Test
    fun `a Vorbis stream is decoded block by block into the PCM stream at the output rate`() {
        PcmPlayerManager.sampleRate = 22050
        val decoder = OggVorbisDecoder(OggStreamState(1))
        headers.forEach { decoder.processPacket(it) }
        val stream = decoder.getPcmStream()!!
        assertEquals(11025, decoder.sampleRate)
        repeat(5) { decoder.processPacket(tone()) }
        // The first block only primes the overlap; each later one gives half of two half-blocks.
        assertEquals(4 * 128L, decoder.decodedSamples)
        assertEquals(4, stream.getBufferedCount())
        // Resampled to 22050 Hz: twice as many samples, the first block ending at 128 / 11025 s.
        assertEquals(256, stream.getFirst()!!.samples[0].size)
        assertEquals(128.0 / 11025 - 256.0 / 22050, stream.getPlaybackTime(), 1e-9)
        val out = IntArray(1024)
        stream.fill(out, 0, 1024)
        assertEquals(0, stream.getBufferedCount())
        assertTrue(out.count { it != 0 } > 100, "${out.count { it != 0 }} samples sound")
    }

    @Test
    fun `a stream whose headers are not Vorbis is refused`() {
        val decoder = OggVorbisDecoder(OggStreamState(2))
        assertThrows(IllegalStateException::class.java) { decoder.processPacket(tone()) }
        assertNull(decoder.getPcmStream())
    }
}
