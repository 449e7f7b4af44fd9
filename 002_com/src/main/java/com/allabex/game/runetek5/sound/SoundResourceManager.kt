package com.allabex.game.runetek5.sound

import com.allabex.game.runetek5.config.midi.SoundBankCache
import com.allabex.game.runetek5.config.midi.VorbisNode
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.sound.pridalix.MidiPcmStream
import com.allabex.game.runetek5.sound.pridalix.MusicTrack
import com.allabex.game.runetek5.sound.pridalix.PcmStream
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object SoundResourceManager {

    @JvmField
    @OriginalMember(owner = "client!ko", name = "n", descriptor = "Lclient!in;")
    public var SOUND_MIDI_PROVIDER: Js5ResourceProvider? = null

    @JvmField
    @OriginalMember(owner = "client!mda", name = "a", descriptor = "Lclient!ma;")
    public var midiPcmStream: MidiPcmStream? = null

    @JvmField
    @OriginalMember(owner = "client!aga", name = "d", descriptor = "Lclient!in;")
    public var MIDI_INSTRUMENT_PROVIDER: Js5ResourceProvider? = null

    @JvmField
    @OriginalMember(owner = "client!iia", name = "a", descriptor = "Lclient!in;")
    public var SOUND_EFFECT_PROVIDER: Js5ResourceProvider? = null

    @JvmField
    @OriginalMember(owner = "client!jl", name = "d", descriptor = "I")
    public var SOUND_LEVEL: Int = 0

    @OriginalMember(owner = "client!iaa", name = "a", descriptor = "(Z)Lclient!ma;")
    @JvmStatic
    public fun getMidiPcmStream(): MidiPcmStream? {
        return midiPcmStream
    }

    @OriginalMember(owner = "client!er", name = "a", descriptor = "(II)Ljava/lang/String;")
    @JvmStatic
    public fun getVideoSubtitleText(@OriginalArg(0) videoId: Int): String? {
        val node = VorbisNode.INDEX36_FILE_CACHE[videoId] as VorbisNode?
        if (node != null) {
            val vf = node.vfReference!!
            val stream = vf.kateDecoder
            if (stream != null) {
                val time = vf.time
                if (stream.startTime <= time && time <= stream.endTime) {
                    return stream.subtitle
                }
            }
        }
        return null
    }

    @JvmField
    @OriginalMember(owner = "client!vv", name = "r", descriptor = "I")
    public var songLoadState: Int = 0

    @OriginalMember(owner = "client!mha", name = "b", descriptor = "(I)V")
    @JvmStatic
    public fun stopMusic() {
        midiPcmStream!!.turnOffSound()
        pendingMidiStream = null
        songLoadState = 1
        AreaSoundPlayer.MUSIC_RESOURCE = null
    }

    @JvmField
    @OriginalMember(owner = "client!vi", name = "i", descriptor = "Lclient!ma;")
    public var pendingMidiStream: MidiPcmStream? = null

    @OriginalMember(owner = "client!tia", name = "b", descriptor = "(Z)Z")
    @JvmStatic
    public fun loadPendingSong(): Boolean {
        try {
            // State 2 means a track is queued and its resources are still loading; this is polled
            // until it returns true, and any other state returns false without work.
            if (songLoadState == 2) {
                if (pendingMusicTrack == null) {
                    // A null track means the archive file is not available yet, so the attempt is
                    // retried on a later call with nothing else changed.
                    pendingMusicTrack = MusicTrack.loadMusictrack(AreaSoundPlayer.MUSIC_RESOURCE, SongPlayer.musicArchiveId, SongPlayer.musicFileId)
                    if (pendingMusicTrack == null) {
                        return false
                    }
                }
                if (pendingSoundBankCache == null) {
                    pendingSoundBankCache = SoundBankCache(SOUND_EFFECT_PROVIDER, MIDI_INSTRUMENT_PROVIDER)
                }
                // A stream handed over in pendingMidiStream takes priority over the current one,
                // and it replaces midiPcmStream once it is ready.
                var mixBuss: MidiPcmStream? = midiPcmStream
                if (pendingMidiStream != null) {
                    mixBuss = pendingMidiStream
                }
                // ready() returns false while patches or samples are still loading; the cached
                // track and bank are kept so the next poll carries on from the same point.
                if (mixBuss!!.ready(pendingMusicTrack, pendingSoundBankCache, SOUND_MIDI_PROVIDER)) {
                    midiPcmStream = mixBuss
                    midiPcmStream!!.resetMusicPatches()
                    // A fade-in rate of zero or less starts at full SOUND_LEVEL; otherwise state 3
                    // starts at the rate, capped at SOUND_LEVEL, and updateSongFade raises it by
                    // the rate each call. For example, rate 8 and level 255 start at 8, then 16,
                    // and so on.
                    if (songFadeInRate <= 0) {
                        songLoadState = 0
                        midiPcmStream!!.volume = SOUND_LEVEL
                        // Queued per-channel volumes are applied once and then reset to 255, so
                        // they affect only this song.
                        for (i in SongPlayer.channelVolumes!!.indices) {
                            midiPcmStream!!.setChannelVolume(SongPlayer.channelVolumes?.get(i)!!, i)
                            SongPlayer.channelVolumes!![i] = 255
                        }
                    } else {
                        songLoadState = 3
                        midiPcmStream!!.volume = if (songFadeInRate > SOUND_LEVEL) SOUND_LEVEL else songFadeInRate
                        for (i in SongPlayer.channelVolumes!!.indices) {
                            midiPcmStream!!.setChannelVolume(SongPlayer.channelVolumes?.get(i)!!, i)
                            SongPlayer.channelVolumes!![i] = 255
                        }
                    }
                    // The track is set only on the existing stream; a handed-over stream is used
                    // as it stands.
                    if (pendingMidiStream == null) {
                        if (songStartPosition <= 0L) {
                            midiPcmStream!!.setMusicTrack(pendingMusicTrack, SongPlayer.songLooping)
                        } else {
                            midiPcmStream!!.setMusicTrackAtPosition(pendingMusicTrack, songStartPosition, SongPlayer.songLooping)
                        }
                    }
                    if (SongPlayer.pcmPlayer != null) {
                        SongPlayer.pcmPlayer!!.currentPcmStream = midiPcmStream as PcmStream
                    }
                    AreaSoundPlayer.MUSIC_RESOURCE = null
                    pendingMusicTrack = null
                    songStartPosition = 0L
                    pendingSoundBankCache = null
                    pendingMidiStream = null
                    return true
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            midiPcmStream!!.turnOffSound()
            pendingMidiStream = null
            pendingSoundBankCache = null
            pendingMusicTrack = null
            AreaSoundPlayer.MUSIC_RESOURCE = null
            songLoadState = 0
        }

        return false
    }

    @JvmField
    @OriginalMember(owner = "client!oda", name = "o", descriptor = "Lclient!hs;")
    public var pendingSoundBankCache: SoundBankCache? = null

    @OriginalMember(owner = "client!de", name = "b", descriptor = "(B)Z")
    @JvmStatic
    public fun isSongTransitioning(): Boolean {
        return songLoadState != 0
    }

    @OriginalMember(owner = "client!rs", name = "a", descriptor = "(I)V")
    @JvmStatic
    public fun updateSongFade() {
        try {
            var volume = 0
            // State 1 fades out by musicFadeStep per call, with the floor at 0; at zero volume, or
            // once playback ends, it moves to state 2 if another track is queued, or to state 0 if
            // not.
            if (songLoadState == 1) {
                volume = midiPcmStream!!.volume
                if (volume <= 0 || !midiPcmStream!!.isPlaying()) {
                    midiPcmStream!!.turnOffSound()
                    midiPcmStream!!.unlinkMusicPatches()
                    pendingSoundBankCache = null
                    songLoadState = if (AreaSoundPlayer.MUSIC_RESOURCE == null) {
                        0
                    } else {
                        2
                    }
                    pendingMusicTrack = null
                } else {
                    volume -= musicFadeStep
                    if (volume < 0) {
                        volume = 0
                    }
                    midiPcmStream!!.volume = volume
                    return
                }
            }
            // State 3 fades in until SOUND_LEVEL is reached or playback stops, then clears the
            // rate and returns to state 0.
            if (songLoadState == 3) {
                volume = midiPcmStream!!.volume
                if (volume >= SOUND_LEVEL || !midiPcmStream!!.isPlaying()) {
                    songFadeInRate = 0
                    songLoadState = 0
                } else {
                    volume += songFadeInRate
                    if (volume > SOUND_LEVEL) {
                        volume = SOUND_LEVEL
                    }
                    midiPcmStream!!.volume = volume
                    return
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            midiPcmStream!!.turnOffSound()
            AreaSoundPlayer.MUSIC_RESOURCE = null
            pendingMusicTrack = null
            pendingMidiStream = null
            pendingSoundBankCache = null
            songLoadState = 0
        }
    }

    @JvmField
    @OriginalMember(owner = "client!pp", name = "A", descriptor = "I")
    public var musicFadeStep: Int = 0

    @JvmField
    @OriginalMember(owner = "client!dda", name = "N", descriptor = "I")
    public var songFadeInRate: Int = 0

    @JvmField
    @OriginalMember(owner = "client!vk", name = "c", descriptor = "Lclient!dl;")
    public var pendingMusicTrack: MusicTrack? = null

    @JvmField
    @OriginalMember(owner = "client!av", name = "z", descriptor = "J")
    public var songStartPosition: Long = 0L

    @OriginalMember(owner = "client!pga", name = "a", descriptor = "(Z)Z")
    @JvmStatic
    public fun isSongLoading(): Boolean {
        // Unlike isSongTransitioning, this is also true while a song is merely playing.
        return songLoadState != 0 || midiPcmStream!!.isPlaying()
    }

    @OriginalMember(owner = "client!rba", name = "a", descriptor = "(Lclient!in;Lclient!ma;Lclient!in;ZLclient!cba;Lclient!in;)Z")
    @JvmStatic
    public fun initializePcmResources(@OriginalArg(0) soundEffectProvider: Js5ResourceProvider?, @OriginalArg(1) mixBuss: MidiPcmStream?, @OriginalArg(2) midiInstrumentProvider: Js5ResourceProvider?, @OriginalArg(4) pcmPlayer: PcmPlayer?, @OriginalArg(5) soundMidiProvider: Js5ResourceProvider?): Boolean {
        SongPlayer.pcmPlayer = pcmPlayer
        midiPcmStream = mixBuss
        SOUND_EFFECT_PROVIDER = soundEffectProvider
        SOUND_MIDI_PROVIDER = soundMidiProvider
        MIDI_INSTRUMENT_PROVIDER = midiInstrumentProvider
        // Sixteen entries, one for each MIDI channel, all starting at 255.
        SongPlayer.channelVolumes = IntArray(16)
        for (i in 0..15) {
            SongPlayer.channelVolumes!![i] = 255
        }
        return true
    }

}
