package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.sound.player.PcmPlayerManager

/**
 * Float samples (about -1..1) recorded at [sampleRate], with an optional loop region
 * [start]..[end]; [enableLoop] makes the loop run back and forth instead of wrapping.
 */
open class AudioBuffer(
    sampleRate: Int,
    @JvmField val samples: FloatArray,
    @JvmField var start: Int,
    @JvmField var end: Int,
    @JvmField var enableLoop: Boolean,
) : AbstractAudioFile(sampleRate) {

    val totalSamples: Int
        get() = samples.size

    /**
     * The step is scaled from the recorded rate to the output rate, so 256 always plays at the
     * recorded pitch.
     */
    override fun getStream(rate: Int, volume: Int, pan: Int): AudioBufferStream {
        return AudioBufferStream(this, scaleStep(rate), volume, pan)
    }

    fun scaleStep(rate: Int): Int {
        val outputRate = PcmPlayerManager.sampleRate
        if (outputRate <= 0 || sampleRate <= 0 || outputRate == sampleRate) {
            return rate
        }
        // The Long product keeps rate times sampleRate from overflowing Int. For example, step 256
        // for a 22050 Hz sample on 44100 Hz output gives 128, which is half a source sample per
        // output sample.
        return (rate.toLong() * sampleRate / outputRate).toInt()
    }
}
