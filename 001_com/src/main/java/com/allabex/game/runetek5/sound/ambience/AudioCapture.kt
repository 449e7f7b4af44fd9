/*
 * Records the music and effects players' mixed output into raw PCM files while a capture folder is
 * set by system property. cycle is polled: it starts capture once both players exist, then flushes
 * each buffered file about once a second and stops when the time limit passes. The output taps
 * write from the player, so every write, flush and close locks on that track's stream. stop
 * removes the taps and closes the files, and console either reports status or stops capture.
 */
package com.allabex.game.runetek5.sound.ambience

import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/** Debug capture of the game's PCM output into raw files, enabled by a system property. */
object AudioCapture {

    private class Track(val player: PcmPlayer, val out: BufferedOutputStream)

    private val folder: String? = System.getProperty("obnoria.audio.capture")
    /**
     * Capture limit in seconds; an absent or unparseable value falls back to 900.
     */
    private val maxSeconds: Double = System.getProperty("obnoria.audio.capture.seconds")?.toDoubleOrNull() ?: 900.0
    private var tracks: List<Track>? = null
    private var tried = false
    private var startedNanos = 0L
    private var lastFlush = 0L

    @JvmStatic
    fun cycle() {
        if (folder == null) return
        if (tracks == null) {
            if (!tried) start()
            return
        }
        val now = System.nanoTime()
        if ((now - startedNanos) / 1e9 >= maxSeconds) {
            stop()
            return
        }
        if (now - lastFlush >= 1_000_000_000L) {
            lastFlush = now
            for (t in tracks!!) synchronized(t.out) { t.out.flush() }
        }
    }

    private fun start() {
        val music = SoundEffectPlayer.jinglePlayer ?: return
        val fx = SoundEffectPlayer.soundEffectPlayer ?: return
        // Set only once both players exist, so missing players are retried on a later cycle, while
        // a failure below is never retried.
        tried = true
        try {
            val dir = File(folder!!).absoluteFile
            dir.mkdirs()
            val channels = if (PcmPlayerManager.stereo) 2 else 1
            // Rate and channel count are only recorded in capture.txt, falling back to 22050 Hz.
            val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
            val start = System.currentTimeMillis()
            val list = listOf(music to "music", fx to "effects").map { (player, name) ->
                val out = BufferedOutputStream(FileOutputStream(File(dir, "$name.pcm")), 65536)
                Track(player, out).also {
                    // Writes each mixed sample as signed 16-bit little-endian.
                    player.outputTap = { data, length ->
                        synchronized(out) {
                            for (i in 0 until length) {
                                // Drops the low 8 bits, then clamps: 2560 becomes 10, and 16777216
                                // becomes 65536, clamped to 32767.
                                val s = (data[i] shr 8).coerceIn(-32768, 32767)
                                out.write(s and 0xFF)
                                out.write((s shr 8) and 0xFF)
                            }
                        }
                    }
                }
            }
            File(dir, "capture.txt").writeText(
                "startMillis=$start\nrate=$rate\nchannels=$channels\nformat=s16le\n")
            startedNanos = System.nanoTime()
            tracks = list
            System.err.println("[AudioCapture] recording music.pcm and effects.pcm to $dir from $start " +
                "($rate Hz, $channels ch)")
        } catch (e: Exception) {
            System.err.println("[AudioCapture] not started: $e")
        }
    }

    @JvmStatic
    fun stop() {
        val ts = tracks ?: return
        // Cleared first so cycle stops flushing and later calls return early.
        tracks = null
        for (t in ts) {
            // The tap is removed before closing so the player stops writing into a closed stream.
            t.player.outputTap = null
            synchronized(t.out) { t.out.close() }
        }
        System.err.println("[AudioCapture] stopped")
    }

    @JvmStatic
    fun console(arguments: String) {
        if (arguments.trim().equals("stop", ignoreCase = true)) {
            stop()
            Console.writeLine("Audio capture stopped")
        } else {
            Console.writeLine(if (tracks != null) "Audio capture running into $folder"
            else "No audio capture (-Ddarkan.audio.capture=<folder>)")
        }
    }
}
