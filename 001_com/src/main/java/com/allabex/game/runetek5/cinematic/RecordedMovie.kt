/*
 * Plays a movie by decoding it on a daemon worker thread, taking the file either from a path or
 * from a packaged resource copied to a temporary file. The worker first decodes the whole audio
 * track into 16-bit stereo little-endian PCM and opens it as one clip, then decodes BGRA frames
 * into a queue that holds at most four pictures. The caller runs prepare(), waits for ready, calls
 * start(volume), and then on each tick reads time() and passes it to pictureAt and complete. The
 * worker and close() share the closed flag, which is also the lock guarding the clip.
 */
package com.allabex.game.runetek5.cinematic

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import kotlin.math.log10
import org.bytedeco.javacv.FFmpegFrameGrabber

/**
 * Decodes a movie on a background thread, queueing its pictures and playing its audio as one PCM clip.
 */
class RecordedMovie(
    private val source: Path? = null,
    private val openAudio: Boolean = true,
    private val resource: String = INTRO_RESOURCE,
) : AutoCloseable {
    data class Picture(
        val seconds: Double,
        val width: Int,
        val height: Int,
        val pixels: IntArray,
    )

    /**
     * Capacity four bounds memory: the decoder waits in offer until pictureAt drains entries.
     */
    private val pictures = ArrayBlockingQueue<Picture>(4)
    private val closed = AtomicBoolean()

    @Volatile private var clip: Clip? = null
    /**
     * Zero means not started yet, and start and time both test for it.
     */
    private var startedNanos = 0L
    /**
     * Set the first time time() sees the finished clip, so the clock can then run on from the
     * clip's length.
     */
    private var audioEndedNanos = 0L
    @Volatile var duration = 0.0
        private set
    @Volatile var ready = false
        private set
    @Volatile var decoded = false
        private set
    @Volatile var decodedFrames = 0
        private set
    @Volatile var decodedAudioBytes = 0
        private set
    @Volatile var failure: Throwable? = null
        private set

    private var worker: Thread? = null

    fun prepare() {
        // prepare may run only once; a second call throws IllegalStateException.
        check(worker == null)
        worker = Thread(::decode, "intro-movie-decoder").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
    }

    fun start(volume: Double) {
        // At least one picture must be queued; repeated calls return early without restarting the
        // clip.
        check(ready)
        if (startedNanos != 0L) return
        startedNanos = System.nanoTime()
        clip?.let { active ->
            if (active.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                (active.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl).run {
                    // Converts linear volume to decibels: 0.5 gives about -6.02 dB, 1.0 gives 0
                    // dB, and zero or negative values mute at the control's minimum.
                    value = when {
                        volume <= 0.0 -> minimum
                        else -> (20.0 * log10(volume)).toFloat().coerceIn(minimum, maximum)
                    }
                }
            }
            // With no clip (no audio, audio disabled or no device), time() falls back to the wall
            // clock.
            active.start()
        }
    }

    /** Playback position in seconds: the audio clip's position while it plays, otherwise the wall clock. */
    fun time(): Double {
        if (startedNanos == 0L) return 0.0
        val active = clip
        return when {
            active != null && active.isRunning -> active.microsecondPosition / 1_000_000.0
            // Once the audio has played out, time continues from its length: for a 30 s clip, 0.5
            // s later this returns 30.5.
            active != null && active.microsecondPosition >= active.microsecondLength -> {
                if (audioEndedNanos == 0L) audioEndedNanos = System.nanoTime()
                active.microsecondLength / 1_000_000.0 + (System.nanoTime() - audioEndedNanos) / 1_000_000_000.0
            }
            else -> (System.nanoTime() - startedNanos) / 1_000_000_000.0
        }
    }

    /**
     * Drops every queued picture that is due and returns only the newest one, or null when none is
     * due yet; 0.002 s of slack lets a picture stamped 1.001 count as due at 1.0.
     */
    fun pictureAt(seconds: Double): Picture? {
        var selected: Picture? = null
        while (true) {
            val next = pictures.peek() ?: return selected
            if (next.seconds > seconds + 0.002) return selected
            selected = pictures.poll()
        }
    }

    /**
     * The 25 ms slack lets a 10.0 s movie finish at 9.98 once decoding has ended and the queue is
     * empty.
     */
    fun complete(seconds: Double): Boolean = decoded && pictures.isEmpty() && seconds >= duration - 0.025

    private fun decode() {
        var extracted: Path? = null
        try {
            // Remembering the temporary copy lets the finally block delete it.
            val input = source ?: extract(resource).also { extracted = it }
            // Audio is fully decoded and the clip opened before any picture is queued, so by the
            // time ready is true the clip is already in place.
            readAudio(input)
            if (closed.get()) return
            FFmpegFrameGrabber(input.toFile()).use { video ->
                video.pixelFormat = 28 // AV_PIX_FMT_BGRA
                video.start()
                // lengthInTime is in microseconds.
                duration = video.lengthInTime / 1_000_000.0
                require(duration in 0.1..120.0) { "Invalid intro movie duration: $duration" }
                while (!closed.get()) {
                    val grabbed = video.grabImage() ?: break
                    // duplicate keeps position changes off the grabber's buffer, and little-endian
                    // order turns each B,G,R,A byte group into a 0xAARRGGBB int.
                    val data = (grabbed.image[0] as ByteBuffer).duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    val width = grabbed.imageWidth
                    val height = grabbed.imageHeight
                    require(width in 1..4096 && height in 1..2160) { "Unsupported movie size ${width}x$height" }
                    val pixels = IntArray(width * height)
                    for (y in 0 until height) {
                        // Rows can be padded past width*4 bytes, so each row seeks to its own
                        // stride offset.
                        data.position(y * grabbed.imageStride)
                        data.asIntBuffer().get(pixels, y * width, width)
                    }
                    val picture = Picture(grabbed.timestamp / 1_000_000.0, width, height, pixels)
                    // The 100 ms timeout rechecks closed while the queue is full.
                    while (!closed.get() && !pictures.offer(picture, 100, TimeUnit.MILLISECONDS)) Unit
                    if (closed.get()) break
                    decodedFrames++
                    ready = true
                }
            }
            decoded = true
            // A movie with no frames throws here, and the catch below stores that as failure.
            check(ready || closed.get()) { "Intro movie contains no video frames" }
        } catch (interrupted: InterruptedException) {
            // close() interrupts the worker, so an interruption after closing is not a failure.
            if (!closed.get()) failure = interrupted
        } catch (error: Throwable) {
            if (!closed.get()) failure = error
        } finally {
            extracted?.let { runCatching { Files.deleteIfExists(it) } }
        }
    }

    private fun readAudio(source: Path) {
        val pcm = ByteArrayOutputStream()
        FFmpegFrameGrabber(source.toFile()).use { grabber ->
            grabber.sampleFormat = 1 // AV_SAMPLE_FMT_S16
            grabber.sampleRate = AUDIO_RATE
            grabber.audioChannels = AUDIO_CHANNELS
            grabber.start()
            require(grabber.lengthInTime <= 120_000_000) { "Intro audio exceeds two minutes" }
            // If the grabber reports zero channels, the method returns with decodedAudioBytes left
            // at zero and no clip.
            if (grabber.audioChannels == 0) return
            while (!closed.get()) {
                val frame = grabber.grabSamples() ?: break
                val samples = (frame.samples[0] as ShortBuffer).duplicate()
                // Each sample becomes two bytes, low byte first: -2 gives 0xFE, 0xFF.
                val little = ByteArray(samples.remaining() * 2)
                var offset = 0
                while (samples.hasRemaining()) {
                    val sample = samples.get().toInt()
                    little[offset++] = sample.toByte()
                    little[offset++] = (sample ushr 8).toByte()
                }
                pcm.write(little)
                // 48,000,000 bytes is 250 s of 48 kHz stereo 16-bit audio.
                require(pcm.size() <= 48_000_000) { "Intro audio exceeded decode budget" }
            }
        }
        decodedAudioBytes = pcm.size()
        if (closed.get() || pcm.size() == 0 || !openAudio) return
        try {
            val format = AudioFormat(48_000f, 16, AUDIO_CHANNELS, true, false)
            val candidate = AudioSystem.getClip()
            try {
                val bytes = pcm.toByteArray()
                candidate.open(format, bytes, 0, bytes.size)
                // Shares the lock with close(), so a clip that finishes opening after close runs
                // is closed here instead of being kept.
                synchronized(closed) {
                    if (closed.get()) {
                        candidate.close()
                    } else {
                        clip = candidate
                    }
                }
            } catch (error: Throwable) {
                // A clip that fails to open is closed before the error is passed on.
                candidate.close()
                throw error
            }
        } catch (error: Exception) {
            // Exceptions only: playback continues without sound, while Errors reach decode's
            // handler.
            System.err.println("[IntroMovie] Audio device unavailable; continuing picture: ${error.message}")
        }
    }

    override fun close() {
        synchronized(closed) {
            // compareAndSet makes close idempotent.
            if (!closed.compareAndSet(false, true)) return
            clip?.stop()
            clip?.close()
            clip = null
        }
        worker?.interrupt()
        pictures.clear()
    }

    companion object {
        private const val AUDIO_RATE = 48_000
        private const val AUDIO_CHANNELS = 2
        private const val INTRO_RESOURCE = "/cinematics/lumbridge_intro/intro.mp4"

        fun intro(): RecordedMovie = packaged("lumbridge_intro", "intro.mp4")

        fun packaged(folder: String, file: String): RecordedMovie {
            // When the cinematic.dir property points to an existing file at dir/folder/file, that
            // file is used instead of the packaged resource.
            val external = System.getProperty("cinematic.dir")?.let { Path.of(it, folder, file) }
            if (external != null && Files.isRegularFile(external)) return RecordedMovie(external)
            return RecordedMovie(
                resource = "/cinematics/$folder/$file",
            )
        }

        private fun extract(resource: String): Path {
            // decode's finally block deletes this file after playback.
            val path = Files.createTempFile("obnoria-movie-", ".mp4")
            try {
                RecordedMovie::class.java.getResourceAsStream(resource).use { input ->
                    checkNotNull(input) { "The packaged movie $resource is missing" }
                    Files.newOutputStream(path).use { output -> input.copyTo(output) }
                }
            } catch (error: Throwable) {
                Files.deleteIfExists(path)
                throw error
            }
            return path
        }
    }
}
