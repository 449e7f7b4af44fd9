package com.allabex.game.runetek5.config.midi

import com.allabex.game.runetek5.sound.Resampler
import com.allabex.game.runetek5.sound.pridalix.AbstractAudioFile
import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream
import com.allabex.game.runetek5.sound.pridalix.MixedAudioStream

/**
 * The 8-bit signed PCM of a synthesised [SoundEffect] (all its tones mixed), recorded at
 * [sampleRate], with the loop region [start]..[end] in samples; [enableLoop] makes the loop run
 * back and forth.
 */
class MixedAudioBuffer(
    sampleRate: Int,
    @JvmField val samples: ByteArray,
    @JvmField val start: Int,
    @JvmField val end: Int,
    @JvmField val enableLoop: Boolean,
) : AbstractAudioFile(sampleRate) {

    /** This buffer converted by [resampler] (to the output rate), loop points moved with it. */
    fun resample(resampler: Resampler): MixedAudioBuffer {
        val converted = resampler.resample(samples)
        // When the resampler hands back the same array, no conversion was needed and this buffer
        // is reused.
        if (converted === samples) {
            return this
        }
        // The loop points are scaled with the rate so they stay at the same time in the sound.
        return MixedAudioBuffer(
            resampler.scaleRate(sampleRate),
            converted,
            resampler.scalePosition(start),
            resampler.scalePosition(end),
            enableLoop,
        )
    }

    override fun getStream(rate: Int, volume: Int, pan: Int): AreaSoundStream? {
        // The stream buffer is built again on every call; nothing here caches it.
        val buffer = MixedAudioStream.toAudioBuffer(samples, sampleRate, start, end, enableLoop)
        return MixedAudioStream(buffer, buffer.scaleStep(rate), volume, pan)
    }
}

