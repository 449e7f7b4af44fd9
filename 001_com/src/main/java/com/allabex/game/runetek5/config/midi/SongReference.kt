/*
 * Loads one music track and prepares its MIDI PCM stream without blocking: initialize is called
 * repeatedly until it returns true, and loadingStage records how far it got. Stage 0 fetches the
 * track and builds a SoundBankCache from the globally registered providers; stage 1 waits until
 * the stream reports it is ready; stage 2 means done. The companion reads and clears song state
 * shared through SoundResourceManager, StaticMethods and AreaSoundPlayer.
 */
package com.allabex.game.runetek5.config.midi

import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.pridalix.MidiPcmStream
import com.allabex.game.runetek5.sound.pridalix.MusicTrack
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods

public class SongReference(@JvmField public val musicResource: Js5ResourceProvider, @JvmField public val musicId: Int) {
    @JvmField
    public var soundBankCache: SoundBankCache? = null
    /**
     * 0 = nothing loaded, 1 = track and sound bank held, 2 = stream ready; only initialize
     * advances it, and only forward.
     */
    @JvmField
    public var loadingStage: Int = 0
    @JvmField
    public val stream: MidiPcmStream = MidiPcmStream()
    @JvmField
    public var musicTrack: MusicTrack? = null

    public val isLoaded: Boolean
        get() = loadingStage == 2

    init {
        // The stream is loaded at construction, before any initialize call.
        stream.load()
    }

    public fun getStream(): MidiPcmStream = stream

    public fun getMusicTrack(): MusicTrack? = musicTrack

    public fun initialize(): Boolean {
        // Every call first clears the shared pending song state, even when this reference is
        // already loaded.
        reset()

        when (loadingStage) {
            0 -> {
                musicTrack = MusicTrack.loadMusictrack(musicResource, musicId, 0)
                if (musicTrack == null) return false

                soundBankCache = SoundBankCache(
                    SoundResourceManager.SOUND_EFFECT_PROVIDER!!,
                    SoundResourceManager.MIDI_INSTRUMENT_PROVIDER!!,
                )
                loadingStage = 1
            }
        }

        // A separate when, so a call that completes stage 0 goes straight on to stage 1 in the
        // same call.
        when (loadingStage) {
            1 -> {
                // While ready returns false the stage stays 1 and a later call retries; e.g. call
                // one loads the track, ready fails, returns false; call two succeeds, stage
                // becomes 2, returns true.
                if (!stream.ready(musicTrack!!, SoundResourceManager.SOUND_MIDI_PROVIDER!!, soundBankCache!!)) return false
                loadingStage = 2
            }
        }

        // Also reached when loadingStage was already 2.
        return true
    }

    public companion object {
        @JvmStatic
        public fun isSongLoading(): Boolean {
            // Reports not loading only when the load state is 0 and the shared stream plays no
            // song (none was set, or it has ended).
            if (SoundResourceManager.songLoadState == 0 && !SoundResourceManager.midiPcmStream!!.isPlaying()) {
                return false
            }
            return true
        }

        @JvmStatic
        public fun reset() {
            SoundResourceManager.songLoadState = 0
            StaticMethods.pendingMusicTrack = null
            StaticMethods.pendingSoundBankCache = null
            AreaSoundPlayer.MUSIC_RESOURCE = null
            SoundResourceManager.pendingMidiStream = null
        }
    }
}
