package com.allabex.game.runetek5.sound.combat

import com.allabex.game.runetek5.sound.pridalix.PcmStream
import com.allabex.game.runetek5.sound.pridalix.PcmStreamMixer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager

import java.util.Arrays

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine

/**
 * A separate audio line for the hit-confirm streams: a daemon thread mixes
 * [mixer] in blocks and writes them to a SourceDataLine holding about
 * [Config.bufferMs] of device buffer, so confirms play on the device's clock
 * instead of going through the game mixer's queue.
 */
object ConfirmLine {
    object Config {
        /** Master switch, and the testing opt-out: -Ddarkan.hitconfirm.line=false. */
        @JvmField
        var enabled: Boolean = System.getProperty("obnoria.hitconfirm.line")?.toBooleanStrictOrNull() ?: true

        /** Device buffer, rounded up to whole blocks. */
        @JvmField
        var bufferMs: Int = System.getProperty("obnoria.hitconfirm.linems")?.toIntOrNull() ?: 30
    }

    /**
     * Frames mixed per write; the device buffer is a whole number of these.
     */
    private const val BLOCK = 256

    /** The private confirm-stream mixer, pulled only by the writer thread. */
    @JvmField
    val mixer = PcmStreamMixer()

    /** Receives each mixed block before it is written to the line. */
    @JvmField
    @Volatile
    var outputTap: ((IntArray, Int) -> Unit)? = null

    @Volatile
    private var line: SourceDataLine? = null

    @Volatile
    private var started = false

    @Volatile
    private var failed = false
    /**
     * Written by the writer thread before line is published; the volatile write of line makes them
     * visible to readers.
     */
    private var bufferFrames = 0
    private var frameBytes = 0
    private var rate = 0

    /** Opens the line and starts the writer thread. Quiet no-op repeats. */
    fun start() {
        // Once the line has failed it is never retried, so confirms stay on the game mixer.
        if (Config.enabled && !started && !failed && PcmPlayerManager.sampleRate > 0) {
            // Set before the thread starts so concurrent callers do not open a second line.
            started = true
            Thread(::run, "confirm-line").apply {
                isDaemon = true
                priority = Thread.NORM_PRIORITY + 2
                start()
            }
        }
    }

    /** Starts the line on first use; true while it is open and writing. */
    fun ready(): Boolean {
        if (!started) {
            start()
        }
        // This returns false until the writer thread has opened the line, so the first confirms
        // use the game mixer.
        return Config.enabled && line != null
    }

    /** Bytes-to-play on the device, as frames; -1 when not ready. */
    fun queuedFrames(): Int {
        val l = line ?: return -1
        return try {
            (bufferFrames - l.available() / frameBytes).coerceAtLeast(0)
        } catch (_: RuntimeException) {
            -1
        }
    }

    /** Current device queue as milliseconds. */
    fun latencyMs(): Long? {
        val f = queuedFrames()
        return if (f >= 0 && rate > 0) f * 1000L / rate else null
    }

    private fun run() {
        try {
            rate = PcmPlayerManager.sampleRate
            val channels = if (PcmPlayerManager.stereo) 2 else 1
            frameBytes = channels * 2
            // Rounds up to whole blocks: 22050 Hz at 30 ms gives 661.5 frames, which becomes 3
            // blocks.
            val wantBlocks = (rate.toLong() * Config.bufferMs / 1000 + BLOCK - 1).toInt() / BLOCK
            // At least two blocks, so one can be written while the other plays.
            val wantFrames = maxOf(2, wantBlocks) * BLOCK
            val format = AudioFormat(rate.toFloat(), 16, channels, true, false)
            val opened =
                AudioSystem.getLine(DataLine.Info(SourceDataLine::class.java, format, wantFrames * frameBytes)) as SourceDataLine
            opened.open(format, wantFrames * frameBytes)
            // The device may grant a different buffer size than asked, so the actual size is read
            // back.
            bufferFrames = opened.bufferSize / frameBytes
            opened.start()
            line = opened
            System.err.println("[HitConfirm] confirm line open: $bufferFrames frames (${bufferFrames * 1000L / rate} ms) at $rate Hz")

            val samples = IntArray(BLOCK * channels)
            val bytes = ByteArray(BLOCK * frameBytes)
            while (Config.enabled) {
                Arrays.fill(samples, 0)
                mixer.fill(samples, 0, BLOCK)
                // The tap sees the raw mixed samples before they are converted to 16-bit.
                outputTap?.invoke(samples, samples.size)
                // 24-bit engine samples -> signed 16-bit little-endian,
                // clamped only on overshoot.
                for (i in samples.indices) {
                    var s = samples[i]
                    // This is non-zero only when s lies outside the signed 24-bit range.
                    if (((s + 0x800000) and 0xFF000000.toInt()) != 0) {
                        // Gives 0x7FFFFF for positive overshoot and its complement, -0x800000, for
                        // negative.
                        s = 0x7FFFFF xor (s shr 31) // clamp to the 24-bit range
                    }
                    // Keeps the upper 16 of 24 bits, little-endian.
                    bytes[i * 2] = (s shr 8).toByte()
                    bytes[i * 2 + 1] = (s shr 16).toByte()
                }
                // Blocks on the device: the writer rides the DAC's clock.
                opened.write(bytes, 0, bytes.size)
            }
            // Disabled: play out what the device still holds, then close.
            line = null
            opened.drain()
            opened.close()
            // Reset so that re-enabling can start a new thread.
            started = false
        } catch (e: Exception) {
            line = null
            // A failed open or write is permanent for the session.
            failed = true
            System.err.println("[HitConfirm] confirm line unavailable, confirms stay on the game mixer: $e")
        }
    }

    /**
     * Queues a confirm stream for the line's next pulls. False when the line
     * is closed, so the caller keeps the game-mixer path.
     */
    fun play(stream: PcmStream): Boolean {
        if (!ready()) {
            return false
        }
        mixer.addSubStream(stream)
        return true
    }
}
