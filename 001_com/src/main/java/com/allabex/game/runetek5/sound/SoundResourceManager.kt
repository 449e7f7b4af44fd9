/*
 * Keeps the shared music state in mutable globals and drives a song load across repeated calls.
 * initializePcmResources stores the three providers, the stream and the player, and sets all 16
 * channel volumes to 255. discardSongData silences the stream and sets songLoadState to 1.
 * loadPendingSong acts only while songLoadState is 2: it keeps the loaded track and sound bank in
 * StaticMethods fields and retries on each call until the stream reports ready, then applies
 * volumes, starts the track, hands the stream to the player and clears all pending state.
 */
package com.allabex.game.runetek5.sound

import com.allabex.game.runetek5.config.midi.SongReference
import com.allabex.game.runetek5.config.midi.SoundBankCache
import com.allabex.game.runetek5.config.midi.VorbisNode
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.sound.pridalix.MidiPcmStream
import com.allabex.game.runetek5.sound.pridalix.MusicTrack
import com.allabex.game.runetek5.sound.pridalix.OggKateDecoder
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import kotlin.math.min

/**
 * Manages background music playback and subtitle display for video content.
 * Handles music track loading, transitions, and video subtitle retrieval.
 */
object SoundResourceManager {
    /**
     * Archive the song data is read from; loadPendingSong unwraps it with !!, so it must be set
     * before a load.
     */
    @JvmField
    var SOUND_MIDI_PROVIDER: Js5ResourceProvider? = null

    /**
     * Passed, with the sound effect archive, to the SoundBankCache built on the first load
     * attempt.
     */
    @JvmField
    var MIDI_INSTRUMENT_PROVIDER: Js5ResourceProvider? = null

    @JvmField
    var SOUND_EFFECT_PROVIDER: Js5ResourceProvider? = null

    /**
     * The stream that plays music; other methods here unwrap it with !!, so initializePcmResources
     * must run first.
     */
    @JvmField
    var midiPcmStream: MidiPcmStream? = null

    /**
     * File id of the track to load, read together with SongPlayer.musicArchiveId from
     * AreaSoundPlayer.MUSIC_RESOURCE.
     */
    @JvmField
    var musicFileId: Int = 0

    /**
     * A value above 0 makes the next load start at this position via setMusicTrackAtPosition; it
     * is reset to 0 after each successful load.
     */
    @JvmField
    var songStartPosition: Long = 0L

    /**
     * loadPendingSong acts only on 2 and leaves 3 when a fade-in rate is positive, otherwise 0;
     * discardSongData sets 1.
     */
    @JvmField
    var songLoadState: Int = 0

    /**
     * When set, this stream is readied and made current instead of midiPcmStream, but no track is
     * started on it and no transition runs.
     */
    @JvmField
    var pendingMidiStream: MidiPcmStream? = null

    /**
     * Retrieves video subtitle text for the given file ID at the current playback time.
     * Returns null if no subtitle is available.
     */
    @JvmStatic
    fun getVideoSubtitleText(fileId: Int): String? {
        // Looked up by the same long key that preloadVorbisSound stores nodes under.
        val vorbisNode: VorbisNode? = StaticMethods.INDEX36_FILE_CACHE.get(fileId.toLong())
        if (vorbisNode != null) {
            val kateDecoder: OggKateDecoder? = vorbisNode.vfReference.kateDecoder
            if (kateDecoder != null) {
                val currentTime: Double = vorbisNode.vfReference.playbackTime
                // Both bounds are inclusive: with start 1.0 and end 2.5, times 1.0 and 2.5 both
                // return the text.
                if (kateDecoder.startTime <= currentTime && kateDecoder.endTime >= currentTime) {
                    return kateDecoder.subtitleText
                }
            }
        }
        return null
    }

    /**
     * Discards the current song data and stops playback.
     * Turns off sound, resets loading state, and clears pending resources.
     */
    @JvmStatic
    fun discardSongData() {
        midiPcmStream!!.turnOffSound()
        songLoadState = 1
        AreaSoundPlayer.MUSIC_RESOURCE = null
        pendingMidiStream = null
    }

    /**
     * Initializes all PCM-related resources and sets up music playback.
     * Configures sound effect providers, MIDI providers, and PCM streams.
     * Always returns true.
     */
    @JvmStatic
    fun initializePcmResources(
        midiProvider: Js5ResourceProvider,
        instrumentProvider: Js5ResourceProvider,
        soundEffectProvider: Js5ResourceProvider,
        pcmStream: MidiPcmStream,
        pcmPlayer: PcmPlayer
    ): Boolean {
        SOUND_MIDI_PROVIDER = midiProvider
        MIDI_INSTRUMENT_PROVIDER = instrumentProvider
        SOUND_EFFECT_PROVIDER = soundEffectProvider
        midiPcmStream = pcmStream
        SongPlayer.pcmPlayer = pcmPlayer
        SongPlayer.channelVolumes = IntArray(16)
        // 0..15 covers all 16 channels; 255 is the full volume each channel is also reset to after
        // a load.
        for (i in 0..15) {
            SongPlayer.channelVolumes!![i] = 255
        }
        return true
    }

    /**
     * Loads the pending song when one is queued for loading.
     * Handles music track loading, soundbank initialization, and transition effects.
     * Returns true if song was loaded successfully, false otherwise.
     */
    @JvmStatic
    fun loadPendingSong(): Boolean {
        try {
            if (songLoadState == 2) {
                // The track survives failed attempts, so later calls skip reloading; a null result
                // returns false with state still 2, so the next call retries.
                if (StaticMethods.pendingMusicTrack == null) {
                    StaticMethods.pendingMusicTrack = MusicTrack.loadMusictrack(
                        AreaSoundPlayer.MUSIC_RESOURCE!!,
                        SongPlayer.musicArchiveId,
                        musicFileId
                    )
                    if (StaticMethods.pendingMusicTrack == null) {
                        return false
                    }
                }
                // Built once and reused across retries until a successful load or a failure clears
                // it.
                if (StaticMethods.pendingSoundBankCache == null) {
                    StaticMethods.pendingSoundBankCache = SoundBankCache(
                        SOUND_EFFECT_PROVIDER!!,
                        MIDI_INSTRUMENT_PROVIDER!!
                    )
                }
                var activeMidiPcmStream: MidiPcmStream? = SoundResourceManager.midiPcmStream
                if (pendingMidiStream != null) {
                    activeMidiPcmStream = pendingMidiStream
                }
                val pendingMusicTrack = StaticMethods.pendingMusicTrack!!
                // While ready returns false nothing changes and the method falls through to return
                // false, leaving state 2 for another try.
                if (activeMidiPcmStream!!.ready(
                        pendingMusicTrack,
                        SOUND_MIDI_PROVIDER!!,
                        StaticMethods.pendingSoundBankCache!!
                    )
                ) {
                    midiPcmStream = activeMidiPcmStream
                    midiPcmStream!!.resetMusicPatches()
                    // With songFadeInRate 20 and SOUND_LEVEL 255 the stream starts at volume 20
                    // and state becomes 3; with a rate of 0 it starts at 255 and state becomes 0.
                    if (StaticMethods.songFadeInRate > 0) {
                        songLoadState = 3
                        midiPcmStream!!.setMusicVolume(
                            min(StaticMethods.songFadeInRate, AreaSoundPlayer.SOUND_LEVEL)
                        )
                        // Stored channel volumes are applied, then reset to 255 so the next song
                        // starts every channel at full volume.
                        for (i in SongPlayer.channelVolumes!!.indices) {
                            midiPcmStream!!.setChannelVolume(i, SongPlayer.channelVolumes!![i])
                            SongPlayer.channelVolumes!![i] = 255
                        }
                    } else {
                        songLoadState = 0
                        midiPcmStream!!.setMusicVolume(AreaSoundPlayer.SOUND_LEVEL)
                        for (i in SongPlayer.channelVolumes!!.indices) {
                            midiPcmStream!!.setChannelVolume(i, SongPlayer.channelVolumes!![i])
                            SongPlayer.channelVolumes!![i] = 255
                        }
                    }
                    if (pendingMidiStream == null) {
                        if (songStartPosition > 0L) {
                            midiPcmStream!!.setMusicTrackAtPosition(
                                pendingMusicTrack, StaticMethods.songLooping, songStartPosition
                            )
                        } else {
                            midiPcmStream!!.setMusicTrack(pendingMusicTrack, StaticMethods.songLooping)
                        }
                        if (SongPlayer.songTransition != null) {
                            SongPlayer.songTransition!!.transition()
                        }
                    }
                    if (SongPlayer.pcmPlayer != null) {
                        SongPlayer.pcmPlayer!!.currentPcmStream = midiPcmStream
                    }

                    // Clearing these makes the next song request load a fresh track, sound bank
                    // and resource.
                    StaticMethods.pendingMusicTrack = null
                    StaticMethods.pendingSoundBankCache = null
                    AreaSoundPlayer.MUSIC_RESOURCE = null
                    songStartPosition = 0L
                    pendingMidiStream = null
                    SongPlayer.songTransition = null
                    return true
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            // On any failure sound is stopped, the pending state cleared, songLoadState reset to 0
            // and the song reference reset.
            songLoadState = 0
            StaticMethods.pendingMusicTrack = null
            StaticMethods.pendingSoundBankCache = null
            AreaSoundPlayer.MUSIC_RESOURCE = null
            pendingMidiStream = null
            midiPcmStream!!.turnOffSound()
            SongReference.reset()
        }

        // Reached when songLoadState is not 2, when the track or stream is not ready yet, or after
        // a failure.
        return false
    }
}
