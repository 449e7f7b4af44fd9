/*
 * Prepares decoded audio clips for cinematics. Callers register sounds with want, call pump
 * repeatedly with a time budget, and read results with get. pump builds synthesized effects in one
 * step and decodes instrument samples in slices, keeping a partly decoded sample in decoding
 * between calls so the next call resumes it. The companion loads whole Ogg files for a movie on
 * its own.
 */
package com.allabex.game.runetek5.cinematic.audio

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.midi.instrument.MusicSample
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import java.io.File
import kotlin.math.max
import org.lwjgl.stb.STBVorbis
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.system.libc.LibCStdlib

class CinematicClips {

    private val ready = HashMap<Long, Clip>()
    private val pending = ArrayList<Long>()

    private var decoding: MusicSample? = null
    private var decodingKey = 0L

    fun want(id: Int, synth: Boolean) {
        val key = key(id, synth)
        if (!ready.containsKey(key) && !pending.contains(key)) pending += key
    }

    fun get(id: Int, synth: Boolean): Clip? = ready[key(id, synth)]

    val outstanding: Int get() = pending.size

    /**
     * Returns true once nothing is pending. A sound that throws is logged and dropped, not
     * retried. Entries with no data yet are skipped and stay pending. If the current decode runs
     * out of budget, it returns false at once, so the next call continues that same sample.
     */
    fun pump(budgetNanos: Long): Boolean {
        val deadline = System.nanoTime() + budgetNanos
        var i = 0
        while (i < pending.size && System.nanoTime() < deadline) {
            val key = pending[i]
            val id = (key shr 1).toInt()
            val clip = try {
                if (key and 1L == 1L) synth(id) else vorbis(key, id, deadline)
            } catch (e: Exception) {
                System.err.println("[CinematicAudio] sound $id failed: $e")
                pending.removeAt(i)
                continue
            }
            if (clip != null) {
                ready[key] = clip
                pending.removeAt(i)
            } else {
                if (decodingKey == key) return false
                i++
            }
        }
        return pending.isEmpty()
    }

    /**
     * Mixes the effect and divides by 128 to bring it to about -1..1, giving a mono 22050 Hz clip.
     * Returns null if the archive or the effect is absent.
     */
    private fun synth(id: Int): Clip? {
        val effects = Resource.SOUND_EFFECT ?: return null
        val sound = SoundEffectPlayer.getSoundEffect(effects, id, 0) ?: return null
        val pcm = sound.mix()
        val out = FloatArray(pcm.size)
        for (i in out.indices) out[i] = pcm[i] / 128f
        return Clip(out, 1, 22050)
    }

    private fun vorbis(key: Long, id: Int, deadline: Long): Clip? {
        val instruments = Resource.MIDI_INSTRUMENT ?: return null
        val sample = (if (decodingKey == key) decoding else null)
            ?: MusicSample.list(instruments, id)?.also {
                decoding = it; decodingKey = key
            } ?: return null

        // Each step decodes at least 2048 samples, or a quarter second when that is longer: 22050
        // Hz gives 5512 and 8000 Hz gives 2048.
        val batch = max(sample.sampleRate / 4, 2048)
        while (sample.hasMoreSamples() && System.nanoTime() < deadline) {
            sample.getAudiobufferLength(sample.sampleLength + batch)
        }
        // The budget ran out mid-sample: decoding and decodingKey stay set so pump can resume it.
        if (sample.hasMoreSamples()) return null
        decoding = null
        decodingKey = 0L
        val n = sample.sampleLength
        val samples = sample.samples ?: return null
        return Clip(samples.copyOf(n), 1, sample.sampleRate)
    }

    fun clear() {
        ready.clear()
        pending.clear()
        decoding = null
        decodingKey = 0L
    }

    companion object {

        /**
         * Puts the id above a low bit that flags synthesized sounds: id 5 gives 11 when synth and
         * 10 otherwise.
         */
        private fun key(id: Int, synth: Boolean): Long =
            (id.toLong() shl 1) or (if (synth) 1L else 0L)

        /**
         * Uses movie/file under the directory named by the cinematic.dir property when that file
         * exists, else /cinematics on the classpath. Decodes it whole with STB Vorbis into
         * interleaved samples scaled by 1/32768. Returns null if neither source has the file or
         * decoding fails. Both native buffers are released in finally blocks.
         */
        fun oggResource(movie: String, file: String): Clip? {
            val bytes = System.getProperty("cinematic.dir")
                ?.let { File(it, "$movie/$file") }
                ?.takeIf { it.isFile }
                ?.readBytes()
                ?: CinematicClips::class.java
                    .getResourceAsStream("/cinematics/$movie/$file")
                    ?.use { it.readBytes() }
                ?: return null
            val encoded = MemoryUtil.memAlloc(bytes.size)
            return try {
                encoded.put(bytes).flip()
                MemoryStack.stackPush().use { stack ->
                    val channels = stack.mallocInt(1)
                    val rate = stack.mallocInt(1)
                    val decoded = STBVorbis.stb_vorbis_decode_memory(encoded, channels, rate)
                        ?: return null
                    try {
                        FloatArray(decoded.remaining()) { decoded[it] / 32768f }
                            .let { Clip(it, channels.get(0), rate.get(0)) }
                    } finally {
                        LibCStdlib.free(decoded)
                    }
                }
            } finally {
                MemoryUtil.memFree(encoded)
            }
        }
    }
}
