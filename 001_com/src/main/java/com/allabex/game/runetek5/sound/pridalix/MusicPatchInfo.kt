/*
 * Holds per-patch envelope data and settings that MusicPatch decodes and shares across runs of
 * keys; fields keep their defaults unless the patch data supplies them.
 */
package com.allabex.game.runetek5.sound.pridalix

class MusicPatchInfo {
    @JvmField
    var releaseEnvelopeData: ByteArray? = null
    @JvmField
    var volumeEnvelopeKeyScaling = 0
    @JvmField
    var volumeEnvelopeDecay = 0
    @JvmField
    var volumeEnvelopeData: ByteArray? = null
    @JvmField
    var releaseEnvelopeKeyScaling = 0
    @JvmField
    var decayKeyScaling = 0
    @JvmField
    var vibratoLfoPitch = 0
    @JvmField
    var volumeEnvelopeRelease = 0
    @JvmField
    var vibratoDelay = 0
}
