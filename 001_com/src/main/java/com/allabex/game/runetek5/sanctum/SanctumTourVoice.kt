package com.allabex.game.runetek5.sanctum

import com.allabex.game.runetek5.cinematic.audio.Clip
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.sound.pridalix.PcmStream
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import java.util.concurrent.ConcurrentHashMap
import org.lwjgl.stb.STBVorbis
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.system.libc.LibCStdlib

// Voice-over for the sanctum tour. One mixer sub-stream plays one line at a
// time over ducked music. A missing clip just skips that line; any audio
// failure turns the voice off for the rest of the session.
object SanctumTourVoice {
    // voice level relative to the sound-effect volume, and the music ducking
    private const val VOICE_GAIN = 0.9
    private const val MUSIC_DUCK = 0.30
    private const val DUCK_SECONDS = 0.6
    private const val RESTORE_SECONDS = 1.5

    // linear fade applied when a line starts and when it is stopped
    private const val FADE_SECONDS = 0.04
    private const val FULL_VOLUME = 127.0

    // mixer sub-stream that plays one clip at a time; it has no child streams
    private class VoiceStream : PcmStream() {
        override fun getFirstStream(): PcmStream? = null

        override fun getNextStream(): PcmStream? = null

        override fun getActiveVoiceCount(): Int = 1

        override fun skip(length: Int) {
        }

        @Synchronized
        override fun fill(
            buffer: IntArray,
            offset: Int,
            length: Int,
        ) {
            // swap to a staged line only once it's due
            queued?.let {
                // Subtracting before comparing keeps the check right even if nanoTime wraps past
                // Long.MAX_VALUE.
                if (System.nanoTime() - queuedAt >= 0) {
                    queued = null
                    switchTo(it, queuedGain)
                }
            }
            // With no clip the stream adds nothing, so other sub-streams in the mix pass through
            // unchanged.
            val current = clip ?: return
            val data = current.samples
            val frames = current.frames
            val stereoIn = current.channels == 2
            // 2^23: scale from [-1, 1] floats to the mixer's sample range
            val scale = (gain * 8388608.0).toFloat()
            for (i in 0 until length) {
                val n = pos.toInt()
                // line over, or its fade-out has finished
                if (n >= frames - 1 ||
                    fadeOutLeft == 0
                ) {
                    clip = null
                    return
                }
                // Fractional position between frames n and n+1; step is usually not 1, so linear
                // interpolation resamples the clip to the mixer rate.
                val t = (pos - n).toFloat()
                val l: Float
                val r: Float
                if (stereoIn) {
                    // Stereo samples are interleaved, so frame n's left and right sit at 2n and
                    // 2n+1, and the next frame starts at 2n+2.
                    l = data[n * 2] + (data[n * 2 + 2] - data[n * 2]) * t
                    r = data[n * 2 + 1] + (data[n * 2 + 3] - data[n * 2 + 1]) * t
                } else {
                    l = data[n] + (data[n + 1] - data[n]) * t
                    r = l
                }
                var env = 1f
                if (fadeIn < fadeFrames) env *= fadeIn++.toFloat() / fadeFrames
                // Fade-in and fade-out multiply, so stopping a line that is still fading in never
                // jumps the level up.
                if (fadeOutLeft > 0) env *= fadeOutLeft-- / fadeFrames.toFloat()
                val k = scale * env
                if (PcmPlayerManager.stereo) {
                    // Stereo mixer buffers interleave left and right, so the frame index is
                    // doubled.
                    val o = (offset + i) shl 1
                    // Adding rather than assigning mixes the voice over whatever is already in the
                    // buffer.
                    buffer[o] += (l * k).toInt()
                    buffer[o + 1] += (r * k).toInt()
                } else {
                    buffer[offset + i] += ((l + r) * 0.5f * k).toInt()
                }
                pos += step
            }
        }

        /**
         * A sample rate of zero or less is treated as 22050 Hz, the same fallback setGain uses.
         */
        private val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050

        private var clip: Clip? = null
        private var pos = 0.0
        private var step = 1.0
        private var gain = 1.0

        // frames already faded in, and frames left in a running fade-out (-1: none)
        private var fadeIn = 0
        private var fadeOutLeft = -1
        /**
         * At 22050 Hz the fade is 0.04 * 22050 = 882 frames; at least 1, so the fade divisions
         * never divide by zero.
         */
        private val fadeFrames = (FADE_SECONDS * rate).toInt().coerceAtLeast(1)

        private fun switchTo(
            next: Clip,
            level: Double,
        ) {
            clip = next
            pos = 0.0
            // A 44100 Hz clip on a 22050 Hz mixer gives step 2.0, skipping every other source
            // frame.
            step = next.rate.toDouble() / rate
            gain = level
            fadeIn = 0
            fadeOutLeft = -1
        }

        // staged next clip, swapped in by fill once it is due
        private var queued: Clip? = null
        private var queuedAt = 0L
        private var queuedGain = 1.0

        @Synchronized
        fun start(
            next: Clip,
            level: Double,
            atNanos: Long,
        ) {
            // stage the line; fill switches to it once atNanos has passed
            queued = next
            queuedAt = atNanos
            queuedGain = level
        }

        @Synchronized
        fun fadeOut() {
            queued = null
            // A fade-out already running is not restarted, so calling this twice never lengthens
            // the fade.
            if (clip != null && fadeOutLeft < 0) fadeOutLeft = fadeFrames
        }
    }

    private var stream: VoiceStream? = null
    private val clips = ConcurrentHashMap<String, Clip>()
    private var failed = false

    // attach the stream, duck the music and start decoding all lines
    fun begin() {
        // Once anything has failed, begin does nothing until the process restarts.
        if (failed || stream != null) return
        try {
            val engine = AmbientSound.gameSounds ?: return
            val s = VoiceStream()
            engine.addSubStream(s)
            stream = s
            setGain(SoundEffectPlayer.jinglePlayer, MUSIC_DUCK, DUCK_SECONDS)
            // Daemon thread, so decoding never keeps the JVM alive at exit.
            Thread({ preload() }, "sanctum-tour-voice")
                .apply { isDaemon = true }
                .start()
        } catch (t: Throwable) {
            fail(t)
        }
    }

    fun play(
        id: String,
        atNanos: Long = System.nanoTime(),
    ) {
        val s = stream ?: return
        // Lines not preloaded yet are decoded on the caller's thread; if both threads decode the
        // same id, the later result simply overwrites the earlier one.
        val clip = clips[id] ?: decode(id)?.also { clips[id] = it } ?: return
        // Volume is read when the line is staged, so a preference change applies from the next
        // line on.
        s.start(clip, gain(), atNanos)
    }

    // drop any staged line and fade out the current one
    fun stopLine() {
        stream?.fadeOut()
    }

    // detach the stream and unduck the music with a slow glide
    fun end() {
        val s = stream ?: return
        // Cleared first so later play calls return at once, even if removing the stream throws.
        stream = null
        AmbientSound.gameSounds?.removeSubStream(s)
        setGain(SoundEffectPlayer.jinglePlayer, 1.0, RESTORE_SECONDS)
    }

    // decodes every line listed in lines.json that isn't cached yet
    private fun preload() {
        try {
            val ids =
                Regex("\"id\"\\s*:\\s*\"([a-z0-9_]+)\"")
                    .findAll(SanctumTour.resource("lines.json"))
                    .map {
                        it.groupValues[1]
                    }.toList()
            for (id in ids) {
                if (!clips.containsKey(id)) decode(id)?.let { clips[id] = it }
            }
        } catch (t: Throwable) {
            fail(t)
        }
    }

    private fun gain(): Double {
        val fx = PreferenceManager.preferences?.soundEffectVolume?.value ?: 127
        // Full effect volume 127 gives 0.9; effect volume 0 mutes the voice.
        return VOICE_GAIN * fx / FULL_VOLUME
    }

    private fun decode(id: String): Clip? {
        val bytes =
            SanctumTourVoice::class.java.getResourceAsStream("/sanctum/tour/voice/$id.ogg")
                ?.use { it.readBytes() }
                ?: return null
        val input = MemoryUtil.memAlloc(bytes.size)
        try {
            input.put(bytes).flip()
            return MemoryStack.stackPush().use { s ->
                val channels = s.mallocInt(1)
                val rate = s.mallocInt(1)
                // A null result means the data would not decode, and the line is skipped without
                // turning the voice off.
                val pcm = STBVorbis.stb_vorbis_decode_memory(input, channels, rate) ?: return null
                try {
                    // Decoded 16-bit samples are divided by 32768 to get floats in [-1, 1).
                    val samples = FloatArray(pcm.remaining()) { pcm[it] / 32768f }
                    Clip(samples, channels.get(0), rate.get(0))
                } finally {
                    // The PCM buffer comes from the C allocator, so it is freed with libc free
                    // rather than MemoryUtil.
                    LibCStdlib.free(pcm)
                }
            }
        } catch (t: Throwable) {
            fail(t)
            return null
        } finally {
            MemoryUtil.memFree(input)
        }
    }

    private fun setGain(
        player: PcmPlayer?,
        target: Double,
        seconds: Double,
    ) {
        if (player == null) return
        val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
        // Gain steps once per 256-frame block; 0.6 s at 22050 Hz is about 51.7 blocks, a step of
        // about 0.019.
        val blocks = (seconds * rate / 256.0).coerceAtLeast(1.0)
        player.outputGainStep = (1.0 / blocks).toFloat()
        player.outputGain = target.toFloat()
    }

    private fun fail(t: Throwable) {
        if (failed) return
        failed = true
        SanctumTour.log("voice off for this session: $t")
    }
}
