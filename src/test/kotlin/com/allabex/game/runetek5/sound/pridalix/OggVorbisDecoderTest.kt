/*
 * Feeds OggVorbisDecoder the Vorbis stream SoundFiles builds, packet by packet through the
 * decoder's own packet type, and checks the PCM stream it gives. The three headers come first and
 * set the rate. The audio blocks then become queued sample blocks, resampled to the output rate
 * set in PcmPlayerManager. A stream whose first packet is not a header is refused.
 */
package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.SoundFiles
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pridalix.ogg.OggPacket
import pridalix.ogg.OggStreamState

class OggVorbisDecoderTest {
    /**
     * Carries over only the bytes, offset, length and begin-of-stream flag; packetno and
     * granulepos are left out.
     */
    private fun ogg(packet: com.jcraft.jogg.Packet) = OggPacket().also {
        it.packet.packet_base = packet.packet_base
        it.packet.packet = packet.packet
        it.packet.bytes = packet.bytes
        it.packet.b_o_s = packet.b_o_s
    }

    @Test
    fun `a Vorbis stream is decoded block by block into the PCM stream at the output rate`() {
        // PcmPlayerManager's rate and channel mode are global and set before the decoder runs,
        // since the doubled block length checked below comes from them.
        PcmPlayerManager.sampleRate = 22050
        PcmPlayerManager.stereo = false
        val decoder = OggVorbisDecoder(OggStreamState(1))
        val packets = SoundFiles.vorbisPackets(5)
        packets.take(3).forEach { decoder.processPacket(ogg(it)) }
        val stream = decoder.getPcmStream()!!
        assertEquals(11025, decoder.sampleRate)
        packets.drop(3).forEach { decoder.processPacket(ogg(it)) }
        // The first block only primes the overlap; each later one gives half of two half-blocks.
        assertEquals(4 * 128L, decoder.decodedSamples)
        // One queued block for each of the four blocks after the first.
        assertEquals(4, stream.getBufferedCount())
        // Resampled to 22050 Hz: twice as many samples, the first block ending at 128 / 11025 s.
        assertEquals(256, stream.getFirst()!!.samples[0].size)
        // Both terms are about 11.6 ms and cancel, so the stream starts playing at 0 s.
        assertEquals(128.0 / 11025 - 256.0 / 22050, stream.getPlaybackTime(), 1e-9)
        val out = IntArray(1024)
        // 1024 output samples are the four resampled blocks of 256, so the queue empties.
        stream.fill(out, 0, 1024)
        assertEquals(0, stream.getBufferedCount())
        assertTrue(out.count { it != 0 } > 100, "${out.count { it != 0 }} samples sound")
    }

    @Test
    fun `a stream whose headers are not Vorbis is refused`() {
        val decoder = OggVorbisDecoder(OggStreamState(2))
        // Packet 3 is an audio block; as the stream's first packet it is no identification header,
        // so it throws and no stream is made.
        assertThrows(IllegalStateException::class.java) { decoder.processPacket(ogg(SoundFiles.vorbisPackets(1)[3])) }
        assertNull(decoder.getPcmStream())
    }
}
