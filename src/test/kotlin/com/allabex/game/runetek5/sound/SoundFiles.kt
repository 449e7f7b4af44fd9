package com.allabex.game.runetek5.sound

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.js5.Js5MasterIndex
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.js5.request.FileWorker
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.jcraft.jogg.Buffer
import com.jcraft.jogg.Packet as OggBlock
import com.jcraft.jogg.Page
import com.jcraft.jogg.StreamState
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32

/** Test data laid out as the sound code reads it. */
object SoundFiles {
    /** An archive whose group g holds one file, id 0: [groups][g]. Groups are stored raw (compression 0). */
    fun archive(vararg groups: ByteArray): Js5ResourceProvider {
        // Protocol 5 index: a format byte, a flags byte and a group count, then one run of each
        // field across all groups.
        val index = Packet(ByteArray(16 + groups.size * 12))
        index.writeByte(5); index.writeByte(0); index.writeShort(groups.size)
        // Ids are stored as deltas from the previous id, so 0 then 1s gives ids 0, 1, 2 and so on.
        groups.indices.forEach { index.writeShort(if (it == 0) 0 else 1) } // group ids 0, 1, ...
        groups.forEach { index.writeInt(0) }   // crcs
        groups.forEach { index.writeInt(0) }   // versions
        groups.forEach { index.writeShort(1) } // one file each
        groups.forEach { index.writeShort(0) } // file id 0
        // Trimmed to the bytes written, so the unused tail of the buffer is not part of the index.
        val packedIndex = stored(index.buffer.copyOf(index.currentPosition))
        // The CRC is taken over the same container bytes the master index hands out.
        val crc = CRC32().apply { update(packedIndex) }.value.toInt()
        return Js5ResourceProvider(object : FileWorker() {
            override fun getMasterIndex() = Js5MasterIndex(packedIndex, crc, null)
            // Each requested id returns that group, wrapped like the index; an id past the last
            // group throws.
            override fun requestArchive(archiveId: Int) = stored(groups[archiveId])
            override fun prefetch(fileId: Int) {}
            // Always 100, so every group counts as fully fetched as soon as it is asked for.
            override fun getProgress(fileId: Int) = 100
        }, false, 0)
    }

    /**
     * Uncompressed container: compression byte 0, a 4-byte length, then the data (5 bytes of
     * overhead).
     */
    private fun stored(data: ByteArray): ByteArray {
        val p = Packet(ByteArray(data.size + 5))
        p.writeByte(0); p.writeInt(data.size); p.writeBytes(data, 0, data.size)
        return p.buffer
    }

    /**
     * A synth effect of one sine tone at [hz] lasting [millis] ms from [offset] ms, full volume, one
     * harmonic (SoundEffect's layout: tone slots, loop start and end).
     */
    fun sineEffect(hz: Int, millis: Int, offset: Int = 0): ByteArray {
        val p = Packet(ByteArray(64))
        p.writeByte(2); p.writeInt(hz * 100); p.writeInt(hz * 100); p.writeByte(0) // pitch: sine
        p.writeByte(1); p.writeInt(32768); p.writeInt(32768); p.writeByte(0)        // volume
        p.writeByte(0); p.writeByte(0)                  // no vibrato, no tremolo
        p.writeByte(100); p.writeByte(64); p.writeByte(0) // harmonic: 100 %, +0 semitones, no delay
        p.writeByte(0)                                  // end of harmonics
        p.writeByte(0); p.writeByte(0)                  // no echo
        p.writeShort(millis); p.writeShort(offset)      // duration, offset
        // The nine remaining slots are each marked empty by a zero byte.
        repeat(9) { p.writeByte(0) }                    // empty tone slots
        p.writeShort(0); p.writeShort(0)                // loop
        // Trimmed so the unused zeros of the 64-byte buffer are not read as more data.
        return p.buffer.copyOf(p.currentPosition)
    }

    /**
     * Starts the client's audio as at startup, with synth [effects] and music [patches]; with no
     * sound device here the players fall back to ones with no line.
     */
    fun startAudio(effects: List<ByteArray>, patches: ByteArray = ByteArray(1), samples: ByteArray = ByteArray(1)) {
        // Each call replaces the preferences and all three archives, so calling it again starts
        // from a fresh state.
        PreferenceManager.preferences = GamePreferences(Game.RUNESCAPE)
        Resource.SOUND_EFFECT = archive(*effects.toTypedArray())
        Resource.SOUND_MIDI = archive(patches)
        Resource.MIDI_INSTRUMENT = archive(samples)
        SoundEffectPlayer.initializeAudio()
    }

    /** A Vorbis packet written bit by bit (least significant first), as the format packs it. */
    private fun packet(number: Int, write: Buffer.() -> Unit): OggBlock {
        // writeinit must come first; the bits are packed least significant first.
        val bits = Buffer().apply { writeinit(); write() }
        return OggBlock().apply {
            // Copied to the written length, so the packet holds no spare capacity.
            packet_base = bits.buffer().copyOf(bits.bytes()); packet = 0; bytes = bits.bytes()
            // Only packet 0 begins the stream. granulepos is 0 for the headers and the first audio
            // packet (number 3), then 128 per block: packet 4 is 128, packet 5 is 256.
            b_o_s = if (number == 0) 1 else 0; packetno = number.toLong(); granulepos = maxOf(0, number - 3) * 128L
        }
    }

    private fun Buffer.header(type: Int) {
        // Every Vorbis header starts with its type byte and the six letters of "vorbis".
        write(type, 8); "vorbis".forEach { write(it.code, 8) }
    }

    /**
     * A mono 11025 Hz Vorbis stream of 256-sample blocks: the three headers (one mode, floor 1 with
     * two posts, residue 1 over all 128 lines, two codebooks of two one-bit entries), then [blocks]
     * audio blocks, each a flat floor at full level over residue lines of +1.
     */
    fun vorbisPackets(blocks: Int): List<OggBlock> = listOf(
        packet(0) { header(1); write(0, 32); write(1, 8); write(11025, 32); repeat(3) { write(0, 32) }; write(8, 4); write(8, 4); write(1, 1) },
        packet(1) { header(3); write(0, 32); write(0, 32); write(1, 1) },
        packet(2) {
            header(5); write(1, 8)
            write(0x564342, 24); write(1, 16); write(2, 24); write(0, 2); write(0, 10); write(0, 4) // classes
            write(0x564342, 24); write(1, 16); write(2, 24); write(0, 2); write(0, 10); write(1, 4)  // values:
            write(0xE0100000.toInt(), 32); write(0x60300000, 32); write(0, 4); write(0, 1); write(0, 1); write(1, 1) // -1 + 2 x {0, 1}
            write(0, 6); write(0, 16)                                   // one time slot
            write(0, 6); write(1, 16); write(0, 5); write(0, 2); write(7, 4) // floor 1, no partitions, 128 wide
            // One partition of 128 lines, classified with book 0.
            write(0, 6); write(1, 16); write(0, 24); write(128, 24); write(127, 24); write(0, 6); write(0, 8) // residue 1
            write(1, 3); write(0, 1); write(1, 8)                      // its one class reads book 1
            // One submap using floor 0 and residue 0, with no coupling.
            write(0, 6); write(0, 16); write(0, 4); repeat(3) { write(0, 8) } // mapping 0
            // One mode, so audio packets spend no bits on the mode number.
            write(0, 6); write(0, 1); write(0, 16); write(0, 16); write(0, 8) // mode: short blocks
            // Framing bit that closes the setup header.
            write(1, 1)
        }) + (1..blocks).map { b ->
        packet(2 + b) { write(0, 1); write(1, 1); write(255, 8); write(255, 8); write(0, 1); repeat(128) { write(1, 1) } }
    }

    /** [packets] in Ogg pages, as a file. */
    fun oggFile(packets: List<OggBlock>): ByteArray {
        val stream = StreamState().apply { init(1) }
        packets.forEach { stream.packetin(it) }
        val out = ByteArrayOutputStream()
        val page = Page()
        // flush forces out pages that are not full, so the last packets are not left in the stream
        // state.
        while (stream.flush(page) != 0) {
            out.write(page.header_base, page.header, page.header_len)
            out.write(page.body_base, page.body, page.body_len)
        }
        return out.toByteArray()
    }

    /** [blocks] blocks of 256 samples as [player] mixes them (the left side in stereo). */
    fun mix(player: PcmPlayer, blocks: Int): IntArray {
        val out = IntArray(blocks * 256)
        // 512 ints hold 256 interleaved stereo frames.
        val block = IntArray(512)
        // In stereo, the left samples sit at the even indices.
        val step = if (PcmPlayerManager.stereo) 2 else 1
        for (b in 0 until blocks) {
            player.fillSoundBuffer(block)
            for (i in 0 until 256) out[b * 256 + i] = block[i * step]
        }
        return out
    }

    /** Sign changes of [samples] (a mono signal's zero crossings). */
    fun crossings(samples: IntArray, from: Int = 0, to: Int = samples.size): Int =
        (from + 1 until to).count { (samples[it - 1] < 0) != (samples[it] < 0) }
}
