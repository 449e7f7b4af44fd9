package com.allabex.game.runetek5.sound

import com.allabex.game.runetek5.cinematic.audio.CinematicAudio
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Playback check for cinematic audio, inactive unless a property is set:
 * -Dcinematic.audio.test=story4 plays that movie once after logging in.
 *
 * Optional extras:
 * -Dcinematic.audio.test.delay=8 (seconds after logging in before it starts; default 8)
 * -Dcinematic.audio.test.anystate=true (run in any game state instead of only when logged in)
 * -Dcinematic.audio.capture=path.wav writes the sound effect player's output mix to a WAV file,
 *   plus a .txt next to it with the start time, rate and channel count.
 */
object CinematicSoundCheck {
    /**
     * All settings are read once when the object first loads, so changing the properties later has
     * no effect.
     */
    private val movie = System.getProperty("cinematic.audio.test")
    private val captureFile = System.getProperty("cinematic.audio.capture")
    private val delaySeconds = System.getProperty("cinematic.audio.test.delay")?.toDoubleOrNull() ?: 8.0
    private val anyState = System.getProperty("cinematic.audio.test.anystate") == "true"

    private const val PREROLL_SECONDS = 3.0
    private const val RUNTIME_SECONDS = 31.2
    private const val TAIL_SECONDS = 2.5

    /**
     * Zero stands for "not yet" in these timestamps, so a real reading of zero would count as
     * unset.
     */
    private var loggedInAt = 0L
    private var startedAt = 0L
    private var testEnded = false
    private var testDone = false

    private var recording: ByteArrayOutputStream? = null
    private var recordingStartedMillis = 0L
    private var stopAtNanos = 0L

    @JvmStatic
    fun cycle() {
        // Write the capture once the tail after the layer's end has passed.
        if (stopAtNanos != 0L && System.nanoTime() >= stopAtNanos) writeCapture()
        // Capture writing is checked above, so a capture can finish even with no movie set or
        // after the test is done.
        val movie = movie ?: return
        if (testDone) return
        val now = System.nanoTime()
        if (!anyState && Client.gameState !== GameState.LOGGED_INGAME) {
            // Not logged in: end a running test and restart the login delay.
            if (startedAt != 0L) finishTest()
            loggedInAt = 0L
            return
        }
        // The login clock starts only once the sound banks and effect player are loaded, so the
        // delay counts from a usable audio state.
        if (loggedInAt == 0L) {
            if (AmbientSound.gameSounds == null
                || Resource.SOUND_EFFECT == null
                || Resource.MIDI_INSTRUMENT == null
            ) return
            loggedInAt = now
        }
        if (startedAt == 0L) {
            if ((now - loggedInAt) / 1_000_000_000.0 < delaySeconds) return
            startedAt = now
            CinematicAudio.begin(movie)
            System.err.println("[CinematicSoundCheck] $movie started")
        }
        // Movie time runs three seconds behind the start, so frames get negative times at first;
        // e.g. 5 s after start gives t = 2.0.
        val t = (now - startedAt) / 1_000_000_000.0 - PREROLL_SECONDS
        when {
            // Runtime 31.2 s plus 0.5 s means the test ends 34.7 s after start, counting the
            // preroll.
            t > RUNTIME_SECONDS + 0.5 -> finishTest() // half a second past the end of the movie
            else -> CinematicAudio.frame(t)
        }
    }

    private fun finishTest() {
        // end() runs at most once, even if the test is ended again after logging out.
        if (!testEnded) CinematicAudio.end()
        testEnded = true
        testDone = true
        System.err.println("[CinematicSoundCheck] $movie ended")
    }

    // Starts capturing the sound effect player's output when a cinematic layer begins.
    @JvmStatic
    fun layerBegan() {
        val path = captureFile ?: return
        stopAtNanos = 0L
        // A layer starting while one is already being recorded keeps the current recording but
        // cancels the pending stop.
        if (recording != null) return
        val player = SoundEffectPlayer.soundEffectPlayer ?: return
        val out = ByteArrayOutputStream()
        recording = out
        recordingStartedMillis = System.currentTimeMillis()
        // The tap runs on the player's thread, so writes and the final copy both lock the stream.
        player.outputTap = { buffer, count ->
            synchronized(out) {
                for (i in 0 until count) {
                    // Mix samples carry 8 extra bits; shifting by 8 and clamping gives 16-bit
                    // samples, written low byte first as WAV expects.
                    val s = (buffer[i] shr 8).coerceIn(-32768, 32767)
                    out.write(s and 0xff)
                    out.write((s shr 8) and 0xff)
                }
            }
        }
        System.err.println("[CinematicSoundCheck] capturing to $path from $recordingStartedMillis")
    }

    @JvmStatic
    fun layerEnded() {
        // Keep recording for the tail after the layer ends.
        if (recording != null && stopAtNanos == 0L) stopAtNanos = System.nanoTime() + (TAIL_SECONDS * 1_000_000_000.0).toLong()
    }

    private fun writeCapture() {
        stopAtNanos = 0L
        // The tap is removed before the buffer is taken, so no samples arrive after the copy.
        SoundEffectPlayer.soundEffectPlayer?.outputTap = null
        val out = recording ?: return
        recording = null
        val path = captureFile ?: return
        val bytes = synchronized(out) { out.toByteArray() }
        val stereo = PcmPlayerManager.stereo
        // Uses 22050 Hz when the player manager reports no positive rate.
        val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
        try {
            val file = File(path).absoluteFile
            file.parentFile?.mkdirs()
            BufferedOutputStream(FileOutputStream(file), 8192).use { output ->
                fun u32(value: Int) {
                    for (b in 0 until 4) output.write((value shr (8 * b)) and 0xff)
                }
                fun u16(value: Int) {
                    for (b in 0 until 2) output.write((value shr (8 * b)) and 0xff)
                }
                output.write("RIFF".toByteArray(Charsets.US_ASCII))
                // RIFF size is the 36 header bytes after this field plus the data; e.g. 1000 data
                // bytes gives 1036.
                u32(36 + bytes.size)
                output.write("WAVEfmt ".toByteArray(Charsets.US_ASCII))
                u32(16)
                u16(1)
                u16(if (stereo) 2 else 1)
                u32(rate)
                // Byte rate is rate × channels × 2; 22050 Hz stereo gives 88200.
                u32(rate * (if (stereo) 2 else 1) * 2)
                u16(if (stereo) 4 else 2)
                u16(16)
                output.write("data".toByteArray(Charsets.US_ASCII))
                u32(bytes.size)
                output.write(bytes)
            }
            File("$path.txt").writeText(
                "startMillis=$recordingStartedMillis\nrate=$rate\nchannels=${if (stereo) 2 else 1}\n",
            )
            System.err.println(
                "[CinematicSoundCheck] wrote $path " +
                    "(${bytes.size / (2 * (if (stereo) 2 else 1))} frames at $rate Hz)",
            )
        } catch (ex: Exception) {
            System.err.println("[CinematicSoundCheck] capture not written: $ex")
        }
    }
}
