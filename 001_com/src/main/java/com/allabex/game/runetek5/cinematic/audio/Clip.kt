package com.allabex.game.runetek5.cinematic.audio

/*
    Decoded audio held whole: [samples] are interleaved floats, [channels] per frame, at [rate].
*/
class Clip(@JvmField val samples: FloatArray, @JvmField val channels: Int, @JvmField val rate: Int) {
    /**
     * Integer division drops a trailing partial frame; channels must be non-zero.
     */
    val frames: Int get() = samples.size / channels
}
