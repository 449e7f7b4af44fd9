package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.cache.node.impl.AudioNode

/**
 * A decoded sample that a patch key or an area sound can play: a music sample ([AudioBuffer]) or a
 * synthesised effect. [sampleRate] is the rate the samples were recorded at.
 */
abstract class AbstractAudioFile(@JvmField val sampleRate: Int) : AudioNode() {

    /**
     * A new stream over this file. [rate] is the playback step in 1/256 sample units (256 plays
     * at the recorded pitch), [volume] is 16384 for unity and [pan] runs 0 (left) to 16384.
     */
    abstract fun getStream(rate: Int, volume: Int, pan: Int): AreaSoundStream?
}
