package com.allabex.game.runetek5.sound.combat

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.sound.pridalix.PcmStream
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintWriter

/**
 * Hit-confirm capture: records what the client plays so the confirm timing
 * can be measured afterwards.
 *   - the game stream (the sound effect player's output) into game.wav
 *   - the music stream into music.wav
 *   - per-event marks into marks.csv
 *   - the blocks played on [ConfirmLine], laid over game.wav at the frame
 *     they are estimated to be heard, so the game capture is self-sufficient.
 * Marks carry [HitConfirm.clock] and the client cycle counter.
 */
object ConfirmCapture {
    /** Records everything a PcmPlayer plays by interposing on its reads. */
    private class Tap(@JvmField val inner: PcmStream, private val maxFrames: Long) : PcmStream() {
        /**
         * Bytes are written only while the frame counter is under maxFrames, so a capture holds at
         * most MAX_SECONDS of audio.
         */
        private val pcm = ByteArrayOutputStream()
        private val channels = if (PcmPlayerManager.stereo) 2 else 1

        @Volatile var frames = 0L
            private set

        override fun getFirstStream(): PcmStream? = inner
        override fun getNextStream(): PcmStream? = null
        override fun getActiveVoiceCount(): Int = 0

        /**
         * The inner stream is always pulled first, so playback is unchanged whether or not the
         * capture is full.
         */
        override fun fill(buffer: IntArray, offset: Int, length: Int) {
            inner.fill(buffer, offset, length)
            if (frames < maxFrames) {
                synchronized(pcm) {
                    // Each frame holds one sample per channel, so the interleaved slice spans
                    // (offset + length) * channels.
                    for (i in offset * channels until (offset + length) * channels) {
                        // Quantized to signed 16-bit, little-endian.
                        val s = (buffer[i] shr 8).coerceIn(-32768, 32767)
                        pcm.write(s and 0xFF)
                        pcm.write((s shr 8) and 0xFF)
                    }
                }
            }
            // The frame count keeps advancing past the cap so marks and overlay positions stay in
            // game time.
            frames += length
        }

        /**
         * Skipped frames are counted but not recorded, so the saved file can run shorter than the
         * frame counter.
         */
        override fun skip(length: Int) {
            inner.skip(length)
            frames += length
        }

        /**
         * Writes the capture as a 16-bit PCM WAV, first adding [overlays]
         * (frame -> block of samples) onto the recorded data.
         */
        fun save(file: File, overlays: List<Pair<Long, IntArray>> = emptyList()) {
            // A copy is taken under the lock so overlays can be mixed without blocking the audio
            // thread.
            val data = synchronized(pcm) { pcm.toByteArray() }
            for ((frame, block) in overlays) {
                for (i in block.indices) {
                    // Byte offset of the sample: 2 bytes per sample, channels samples per frame;
                    // frame 10 in stereo starts at byte 40.
                    val bo = (frame * channels + i) * 2
                    // Overlays that land before the start or past the recorded data are dropped,
                    // including ones beyond the cap.
                    if (bo < 0 || bo + 1 >= data.size) continue
                    val at = bo.toInt()
                    // The high byte is sign-extended by toInt, so this rebuilds the signed 16-bit
                    // sample.
                    val cur = (data[at].toInt() and 0xFF) or (data[at + 1].toInt() shl 8)
                    val s = (cur + (block[i] shr 8)).coerceIn(-32768, 32767)
                    data[at] = (s and 0xFF).toByte()
                    data[at + 1] = (s shr 8).toByte()
                }
            }
            val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
            file.outputStream().buffered().use { out ->
                fun int32(v: Int) { for (i in 0..24 step 8) out.write((v ushr i) and 0xFF) }
                fun int16(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }
                out.write("RIFF".toByteArray(Charsets.US_ASCII))
                // RIFF size counts everything after this field: the 36 header bytes that follow
                // plus the data.
                int32(36 + data.size)
                out.write("WAVEfmt ".toByteArray(Charsets.US_ASCII))
                int32(16)
                int16(1) // PCM
                int16(channels)
                int32(rate)
                // Byte rate is rate * channels * 2, so 22050 Hz stereo gives 88200.
                int32(rate * channels * 2)
                int16(channels * 2)
                int16(16)
                out.write("data".toByteArray(Charsets.US_ASCII))
                int32(data.size)
                out.write(data)
            }
        }
    }

    private var dir: File? = null
    private var game: Tap? = null
    private var music: Tap? = null
    private var marks: PrintWriter? = null

    /** The block overlays, collected live by [confirmBlock] and baked in at save. */
    private val overlays = ArrayList<Pair<Long, IntArray>>()
    private const val MAX_SECONDS = 120L
    private const val MAX_OVERLAYS = 100_000

    val running: Boolean get() = marks != null

    fun start(path: File): String {
        // A new capture first restores and saves any running one.
        stop()
        val sfx = SoundEffectPlayer.soundEffectPlayer
            ?: return "No audio device: nothing to capture"
        val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
        val maxFrames = MAX_SECONDS * rate
        path.mkdirs()

        val gameRaw = sfx.currentPcmStream
        if (gameRaw != null) {
            val t = Tap(gameRaw, maxFrames)
            // The tap is swapped in as the player's stream, so it sees exactly what the player
            // renders.
            sfx.setCurrentPcmStream(t)
            game = t
        }
        SongPlayer.pcmPlayer?.let { music ->
            val musicRaw = music.currentPcmStream
            if (musicRaw != null) {
                val t = Tap(musicRaw, maxFrames)
                music.setCurrentPcmStream(t)
                this.music = t
            }
        }
        // Bake every block's patch into the saved game.wav as it passes.
        synchronized(overlays) { overlays.clear() }
        // The overlays are cleared before the tap is attached so no block from an earlier run is
        // baked in.
        ConfirmLine.outputTap = this::confirmBlock

        val m = PrintWriter(File(path, "marks.csv").bufferedWriter())
        m.println("cycle,ms,gameFrames,musicFrames,lineFrames,what,set,out")
        marks = m
        dir = path
        mark("start", "-")
        return "Capturing the game sounds${if (music != null) " and the music" else " (no music playing)"} to ${path.path}"
    }

    fun mark(what: String, set: String) {
        val m = marks ?: return
        // Frames still queued on the game player ahead of playback; -1 when unknown.
        val line = SoundEffectPlayer.soundEffectPlayer?.let { lineFrames(it) } ?: -1
        val out = game?.frames ?: -1L
        // A confirm row records the estimated heard frame in place of the raw frame count, and the
        // confirm line queue in place of the game backlog.
        if (what == "confirm" && ConfirmLine.ready() && out >= 0 && line >= 0) {
            m.println(
                "${Client.cycles},${HitConfirm.clock()}," +
                    // Game frames at the moment of audibility: rendered minus
                    // the player's backlog.
                    "${out - line},${music?.frames ?: -1}," +
                    "${ConfirmLine.queuedFrames()},$what,$set,confirm"
            )
        } else {
            m.println("${Client.cycles},${HitConfirm.clock()},$out,${music?.frames ?: -1},$line,$what,$set,game")
        }
    }

    /**
     * Output tap of [ConfirmLine]: lays each non-silent block mixed on the
     * confirm line into game.wav at the frame where it is estimated to be
     * heard. Best effort; skipped while either queue size is unknown.
     */
    internal fun confirmBlock(block: IntArray, length: Int) {
        val g = game ?: return
        // Only the first length samples are checked and copied; the buffer is reused by the
        // writer.
        if ((0 until length).all { block[it] == 0 }) return // silent block: nothing to overlay
        val sfx = SoundEffectPlayer.soundEffectPlayer ?: return
        val line = lineFrames(sfx)
        val q = ConfirmLine.queuedFrames()
        if (line < 0 || q < 0) return
        synchronized(overlays) {
            // The cap bounds memory if the capture runs for a long time.
            if (overlays.size < MAX_OVERLAYS) {
                // Estimated frame ≈ game frames rendered − game backlog + confirm line queue.
                overlays.add((g.frames - line + q) to block.copyOf(length))
            }
        }
    }

    fun stop(): String {
        val d = dir ?: return "No capture running"
        SoundEffectPlayer.soundEffectPlayer?.let { sfx ->
            game?.let { if (sfx.currentPcmStream === it) sfx.setCurrentPcmStream(it.inner) }
        }
        SongPlayer.pcmPlayer?.let { m -> music?.let { if (m.currentPcmStream === it) m.setCurrentPcmStream(it.inner) } }
        ConfirmLine.outputTap = null
        // The list is taken and cleared under one lock, so no block is counted twice or lost
        // during the save.
        game?.save(File(d, "game.wav"), synchronized(overlays) { overlays.toList().also { overlays.clear() } })
        music?.save(File(d, "music.wav"))
        marks?.close()
        marks = null
        game = null
        music = null
        dir = null
        return "Capture written to ${d.path}"
    }

    /**
     * Any runtime failure while querying the player reads as -1 so callers skip the estimate.
     */
    private fun lineFrames(player: PcmPlayer): Int = try {
        player.dataLeft()
    } catch (_: RuntimeException) {
        -1
    }
}
