/*
 * Three distinct integer constants, 1 through 3, grouped in one object.
 */
package com.allabex.game.runetek5.sound

public object SoundType {

    public const val SYNTH: Int = 1

    public const val VORBIS: Int = 2

    public const val VORBIS_VOICE_OVER: Int = 3
}
