package com.allabex.game.runetek5.config.midi

import com.allabex.game.runetek5.buffer.Packet
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/**
 * A synthesised sound effect: up to [MAX_TONES] tones, each an oscillator shaped by pitch and volume
 * envelopes (with optional vibrato and tremolo, up to ten harmonics and a simple echo), placed at
 * its own offset in the effect, and a loop region. [mix] renders all tones into 8-bit signed PCM at
 * [SAMPLE_RATE]; [mixedAudio] is that PCM as a playable buffer.
 *
 * Layout (written from the callers; to be checked against the sound effect archive): for each of
 * the [MAX_TONES] slots a byte that is 0 for an empty slot, otherwise the first byte of the tone
 * ([SoundTone.decode]); then the loop start and end in milliseconds (unsigned shorts).
 *
 * The silence before the earliest tone is cut off when the effect is decoded and kept in [delay]
 * (milliseconds), which the players add to the sound's own delay.
 */
class SoundEffect(packet: Packet) {
    /**
     * An empty slot stays null. Tones keep the index of their slot.
     */
    private val tones = arrayOfNulls<SoundTone>(MAX_TONES)
    private var loopStart: Int
    private var loopEnd: Int

    @JvmField
    val delay: Int

    init {
        for (i in 0 until MAX_TONES) {
            val present = packet.readUByte()
            if (present != 0) {
                // Steps back so SoundTone.decode reads this non-zero byte again as the form of the
                // pitch envelope.
                packet.currentPosition--
                tones[i] = SoundTone().also { it.decode(packet) }
            }
        }
        loopStart = packet.readUShort()
        loopEnd = packet.readUShort()
        // trim runs after the loop points are read, because it moves them too.
        delay = trim()
    }

    /** Moves every tone (and the loop) earlier by the offset of the earliest tone; returns that offset. */
    private fun trim(): Int {
        var earliest = Int.MAX_VALUE
        for (tone in tones) {
            if (tone != null && tone.offset < earliest) {
                earliest = tone.offset
            }
        }
        // With no tones, or a tone already at 0, nothing moves and the delay is 0.
        if (earliest == Int.MAX_VALUE || earliest == 0) {
            return 0
        }
        for (tone in tones) {
            if (tone != null) {
                tone.offset -= earliest
            }
        }
        // Example: with the earliest tone at 100 ms, a loop of 50..300 becomes 0..200. A loop
        // starting at 0 keeps both ends unchanged.
        if (loopStart > 0) {
            loopStart = maxOf(0, loopStart - earliest)
            loopEnd = maxOf(0, loopEnd - earliest)
        }
        return earliest
    }

    /** The effect's length in milliseconds: the end of its last tone. */
    private fun lengthMillis(): Int {
        // An effect with no tones has length 0, so mix returns an empty array.
        var length = 0
        for (tone in tones) {
            if (tone != null && tone.offset + tone.duration > length) {
                length = tone.offset + tone.duration
            }
        }
        return length
    }

    /** All tones rendered and summed into 8-bit signed samples at [SAMPLE_RATE]. */
    fun mix(): ByteArray {
        val sampleCount = millisToSamples(lengthMillis())
        if (sampleCount <= 0) {
            return ByteArray(0)
        }
        val mixed = IntArray(sampleCount)
        for (tone in tones) {
            if (tone == null) {
                continue
            }
            // Tones may overlap; where they do, their samples add.
            val start = millisToSamples(tone.offset)
            val rendered = tone.synthesize(millisToSamples(tone.duration))
            for (i in rendered.indices) {
                val at = start + i
                if (at >= sampleCount) {
                    break
                }
                mixed[at] += rendered[i]
            }
        }
        val pcm = ByteArray(sampleCount)
        for (i in 0 until sampleCount) {
            // shr 8 takes the 16-bit range to 8 bits: 32767 becomes 127. Summed tones can go past
            // that, so 65534 gives 255 and is clamped to 127.
            pcm[i] = (mixed[i] shr 8).coerceIn(-128, 127).toByte()
        }
        return pcm
    }

    /** The mixed PCM with its loop region, rendered on first use. */
    val mixedAudio: MixedAudioBuffer by lazy {
        val pcm = mix()
        var start = millisToSamples(loopStart)
        var end = millisToSamples(loopEnd)
        // A loop that is out of range or empty, such as 0..0, falls back to the whole effect.
        if (start < 0 || end > pcm.size || start >= end) {
            start = 0
            end = pcm.size
        }
        MixedAudioBuffer(SAMPLE_RATE, pcm, start, end, false)
    }

    companion object {
        const val MAX_TONES = 10
        const val SAMPLE_RATE = 22050

        @JvmStatic
        fun millisToSamples(millis: Int): Int = (millis.toLong() * SAMPLE_RATE / 1000).toInt()
    }
}

/**
 * A value that changes over a tone: [form] is the oscillator waveform it drives (0 silent,
 * 1 square, 2 sine, 3 saw, 4 noise), [start] and [end] the range, and the segments give the
 * position in the range (0..65535) at points through the tone (0..65535), linear in between.
 *
 * Layout: form byte, start int, end int, segment count byte, then per segment the point through
 * the tone and the position in the range (unsigned shorts).
 */
class SoundEnvelope {
    @JvmField var form: Int = 0
    @JvmField var start: Int = 0
    @JvmField var end: Int = 0
    /**
     * By default the level ramps linearly from start to end over the tone. A count of 0 keeps the
     * arrays as they were.
     */
    private var points = intArrayOf(0, 65535)
    private var levels = intArrayOf(0, 65535)

    fun decode(packet: Packet) {
        form = packet.readUByte()
        start = packet.readInt()
        end = packet.readInt()
        val count = packet.readUByte()
        if (count > 0) {
            points = IntArray(count)
            levels = IntArray(count)
            for (i in 0 until count) {
                points[i] = packet.readUShort()
                levels[i] = packet.readUShort()
            }
        }
    }

    /** The value at [position] (0..65535 through the tone). */
    fun valueAt(position: Int): Double {
        // Past the last point, the last level holds.
        var level = levels[levels.size - 1].toDouble()
        if (position <= points[0]) {
            level = levels[0].toDouble()
        } else {
            for (i in 1 until points.size) {
                if (position <= points[i]) {
                    val span = points[i] - points[i - 1]
                    // A repeated point gives a zero span; the level jumps to the later one instead
                    // of dividing by zero.
                    val t = if (span <= 0) 1.0 else (position - points[i - 1]).toDouble() / span
                    level = levels[i - 1] + (levels[i] - levels[i - 1]) * t
                    break
                }
            }
        }
        // Example: start 0, end 1000, level 32768 gives 500. Level 65535 stays just below end.
        return start + (end.toDouble() - start) * level / 65536.0
    }

    companion object {
        /** One cycle of waveform [form] at [phase] (cycles; only the fraction counts), in -1..1. */
        @JvmStatic
        fun oscillate(form: Int, phase: Double): Double {
            // floor also wraps negative phases: -0.25 gives 0.75.
            val fraction = phase - kotlin.math.floor(phase)
            return when (form) {
                1 -> if (fraction < 0.5) 1.0 else -1.0
                2 -> sin(fraction * 2.0 * PI)
                3 -> fraction * 2.0 - 1.0
                // Noise comes from Math.random, so two renders differ.
                4 -> Math.random() * 2.0 - 1.0
                else -> 0.0
            }
        }
    }
}

/**
 * One tone of a [SoundEffect]. The pitch envelope gives the frequency in 1/100 Hz and its form the
 * waveform; the volume envelope the amplitude (32768 full scale). Vibrato (rate in 1/100 Hz, depth
 * in 1/65536 of the frequency) and tremolo (rate in 1/100 Hz, depth in 1/65536 of the amplitude)
 * are optional. Each harmonic plays the waveform at a volume (percent), a pitch offset (semitones)
 * and a start delay (ms). The echo repeats the tone after [reverbDelay] ms at [reverbVolume] percent.
 *
 * Layout: pitch envelope, volume envelope; a byte that is 0 for no vibrato, otherwise the first
 * byte of its rate and depth envelopes; the same for tremolo; up to ten harmonics, each a volume
 * (unsigned smart, 0 ends the list), a semitone offset (smart) and a delay (unsigned smart); the
 * echo delay and volume (unsigned smarts); the duration and offset in ms (unsigned shorts).
 */
class SoundTone {
    private val pitch = SoundEnvelope()
    private val volume = SoundEnvelope()
    private var vibratoRate: SoundEnvelope? = null
    private var vibratoDepth: SoundEnvelope? = null
    private var tremoloRate: SoundEnvelope? = null
    private var tremoloDepth: SoundEnvelope? = null
    private val harmonicVolumes = IntArray(10)
    private val harmonicSemitones = IntArray(10)
    private val harmonicDelays = IntArray(10)
    private var reverbDelay = 0
    private var reverbVolume = 0

    /** Length in milliseconds. */
    @JvmField var duration: Int = 0

    /** Start within the effect in milliseconds. */
    @JvmField var offset: Int = 0

    fun decode(packet: Packet) {
        pitch.decode(packet)
        volume.decode(packet)
        if (packet.readUByte() != 0) {
            // Steps back so this byte is read again as the form of the rate envelope.
            packet.currentPosition--
            vibratoRate = SoundEnvelope().also { it.decode(packet) }
            vibratoDepth = SoundEnvelope().also { it.decode(packet) }
        }
        if (packet.readUByte() != 0) {
            packet.currentPosition--
            tremoloRate = SoundEnvelope().also { it.decode(packet) }
            tremoloDepth = SoundEnvelope().also { it.decode(packet) }
        }
        for (i in 0 until 10) {
            // A volume of 0 ends the list. When all ten are present, no 0 follows.
            val harmonicVolume = packet.readUSmart()
            if (harmonicVolume == 0) {
                break
            }
            harmonicVolumes[i] = harmonicVolume
            harmonicSemitones[i] = packet.readSmart()
            harmonicDelays[i] = packet.readUSmart()
        }
        reverbDelay = packet.readUSmart()
        reverbVolume = packet.readUSmart()
        duration = packet.readUShort()
        offset = packet.readUShort()
    }

    /** The tone rendered into [sampleCount] samples (16-bit range, not yet clipped). */
    fun synthesize(sampleCount: Int): IntArray {
        val out = IntArray(sampleCount)
        if (sampleCount <= 0) {
            return out
        }
        val rate = SoundEffect.SAMPLE_RATE.toDouble()
        val phases = DoubleArray(10)
        // Semitones become a frequency ratio: 12 gives 2.0, -12 gives 0.5, 7 gives about 1.498.
        val ratios = DoubleArray(10) { 2.0.pow(harmonicSemitones[it] / 12.0) }
        val delays = IntArray(10) { SoundEffect.millisToSamples(harmonicDelays[it]) }
        var vibratoPhase = 0.0
        var tremoloPhase = 0.0
        for (i in 0 until sampleCount) {
            // Long arithmetic, because i * 65536 leaves the Int range past 32767 samples. Example:
            // i 11025 of 22050 gives 32768.
            val position = (i.toLong() * 65536 / sampleCount).toInt()
            var frequency = pitch.valueAt(position) / 100.0
            val vibRate = vibratoRate
            if (vibRate != null) {
                // Rate 500 adds 5 cycles per second of output.
                vibratoPhase += vibRate.valueAt(position) / 100.0 / rate
                // A depth of 6554 swings the frequency by about 10 percent either way.
                frequency *= 1.0 + vibratoDepth!!.valueAt(position) / 65536.0 *
                    SoundEnvelope.oscillate(vibRate.form, vibratoPhase)
            }
            var amplitude = volume.valueAt(position)
            val tremRate = tremoloRate
            if (tremRate != null) {
                tremoloPhase += tremRate.valueAt(position) / 100.0 / rate
                amplitude *= 1.0 + tremoloDepth!!.valueAt(position) / 65536.0 *
                    SoundEnvelope.oscillate(tremRate.form, tremoloPhase)
            }
            var sample = 0.0
            for (h in 0 until 10) {
                if (harmonicVolumes[h] == 0) {
                    break
                }
                // A delayed harmonic keeps phase 0 until it starts.
                if (i < delays[h]) {
                    continue
                }
                // Every harmonic uses the waveform of the pitch envelope.
                phases[h] += frequency * ratios[h] / rate
                sample += amplitude * harmonicVolumes[h] / 100.0 * SoundEnvelope.oscillate(pitch.form, phases[h])
            }
            // toInt rounds toward zero.
            out[i] = sample.toInt()
        }
        if (reverbDelay > 0 && reverbVolume > 0) {
            val echo = SoundEffect.millisToSamples(reverbDelay)
            for (i in echo until sampleCount) {
                // The loop runs forward over samples that already hold earlier echo, so the echo
                // repeats and fades. With volume 50, each repeat is half the one before.
                out[i] += out[i - echo] * reverbVolume / 100
            }
        }
        for (i in 0 until sampleCount) {
            // The clamp comes after the echo, which can push samples past the 16-bit range.
            out[i] = out[i].coerceIn(-32768, 32767)
        }
        return out
    }
}
