package com.allabex.game.runetek5.config.midi

import com.allabex.game.runetek5.config.midi.instrument.MusicSample
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream

import kotlin.jvm.JvmField

/**
 * A sound waiting to play or playing in the world or the interface: its kind ([type] 1 synth,
 * 2 vorbis, 3 voice over), id, repeats, the cycles left before it starts, its volume and place
 * (plane, tile x and z and radius packed as AreaSoundPlayer reads them; 0 for everywhere), and what
 * has been loaded for it so far.
 */
class AreaSound(
    @JvmField val type: Byte,
    @JvmField val soundId: Int,
    @JvmField val loops: Int,
    @JvmField var delay: Int,
    @JvmField val volume: Int,
    @JvmField val bitpackedPosition: Int,
    @JvmField val sampleRate: Int,
    @JvmField val emitter: SceneGraphEntity?,
) {
    /**
     * The tile the sound comes from when it follows its emitter; -1 to use [bitpackedPosition].
     */
    @JvmField
    var startX: Int = -1

    @JvmField
    var startZ: Int = -1

    @JvmField
    var soundEffect: SoundEffect? = null

    @JvmField
    var midiInstrument: MusicSample? = null

    @JvmField
    var buffer: MixedAudioBuffer? = null

    @JvmField
    var areaSoundStream: AreaSoundStream? = null

    /**
     * Whether the sound is recorded audio (vorbis or voice over) rather than synthesised.
     */
    fun spoken(): Boolean = type.toInt() == 2 || type.toInt() == 3
}
