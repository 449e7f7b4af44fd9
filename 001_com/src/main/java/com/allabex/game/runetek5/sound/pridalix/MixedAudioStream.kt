package com.allabex.game.runetek5.sound.pridalix

/**
 * Plays a synthesised sound effect (its instruments already mixed into one signal). The 8-bit
 * signed samples of the effect are turned into an [AudioBuffer] and played like any other buffer.
 */
open class MixedAudioStream(buffer: AudioBuffer, sampleRate: Int, volume: Int, pan: Int) :
    AudioBufferStream(buffer, sampleRate, volume, pan) {

    constructor(
        samples: ByteArray,
        bufferRate: Int,
        start: Int,
        end: Int,
        enableLoop: Boolean,
        sampleRate: Int,
        volume: Int,
        pan: Int,
    ) : this(toAudioBuffer(samples, bufferRate, start, end, enableLoop), sampleRate, volume, pan)

    companion object {
        @JvmStatic
        fun toAudioBuffer(samples: ByteArray, bufferRate: Int, start: Int, end: Int, enableLoop: Boolean): AudioBuffer {
            // Signed bytes -128..127 divided by 128 give -1.0..0.992. For example, 64 becomes 0.5.
            val floats = FloatArray(samples.size) { samples[it] / 128.0f }
            return AudioBuffer(bufferRate, floats, start, end, enableLoop)
        }
    }
}
