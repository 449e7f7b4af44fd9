/*
 * Controls music playback through shared state in SoundResourceManager, AreaSoundPlayer and
 * CutsceneBasicMovement. The archive-and-volume playSong either starts a song that is already
 * prepared in currentSong, or scales the volume by the music preference and hands off to
 * transitionToNextSong. transitionToNextSong either arms a stepped fade by setting the load state,
 * target resource and fade step, or switches at once. The SongReference overload swaps the active
 * MIDI stream into the PCM player. Channel volumes go to the stream and are also kept in
 * channelVolumes while a song load state is set.
 */
package com.allabex.game.runetek5.sound.player.song

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.cutscene.action.CutsceneBasicMovement
import com.allabex.game.runetek5.config.midi.SongReference
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.sound.AbstractSongTransition
import com.allabex.game.runetek5.sound.SongTransition
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.AreaSoundRange
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object SongPlayer {
    @JvmField
    var musicArchiveId: Int = 0

    @JvmField
    var songTransition: AbstractSongTransition? = null

    @JvmField
    var currentSong: SongReference? = null

    @JvmField
    var secondarySound: AreaSoundRange? = null

    @JvmField
    var primarySound: AreaSoundRange? = null

    @JvmField
    var channelVolumes: IntArray? = null

    @JvmField
    var pcmPlayer: PcmPlayer? = null

    @JvmStatic
    fun playSong(musicArchive: Int, volume: Int, fadeDuration: Int) {
        // A prepared song whose id matches is started at once, and SONG_LOADED is sent with -1;
        // currentSong and the jingle stream are then cleared.
        if (currentSong != null && currentSong!!.isLoaded && musicArchive == currentSong!!.musicId) {
            play(currentSong, volume)
            AreaSoundPlayer.currentMusicArchive = musicArchive
            currentSong = null
            SoundEffectPlayer.jingleStream = null
            val songLoadedPacket: TcpPacket = PacketEncoder.createPacket(ClientProt.SONG_LOADED, Client.GAME_CONNECTION_CONTEXT!!.isaac)
            songLoadedPacket.buffer.writeInt(-1)
            Client.GAME_CONNECTION_CONTEXT!!.queuePacket(songLoadedPacket)
            return
        } else {
            val preferences = PreferenceManager.preferences
            // The preference scales the volume on a 0-256 basis, e.g. volume 255 at preference 128
            // gives (255 * 128) shr 8 = 127.
            val adjustedVolume: Int = ((volume * preferences!!.musicVolume!!.value) shr 8)
            // Archive -1 discards song data unless a jingle is playing; a new transition needs a
            // different archive or no song loading, a nonzero scaled volume and no jingle.
            if (musicArchive == -1 && !SoundEffectPlayer.soundJinglePlaying) {
                SoundResourceManager.discardSongData()
            } else if (musicArchive != -1
                    && (musicArchive != AreaSoundPlayer.currentMusicArchive || !SongReference.isSongLoading())
                    && adjustedVolume != 0
                    && !SoundEffectPlayer.soundJinglePlaying) {
                transitionToNextSong(fadeDuration, Resource.MUSIC!!, musicArchive, adjustedVolume, SongTransition())
                resetChannelVolumes()
            }
            if (musicArchive != AreaSoundPlayer.currentMusicArchive) {
                SoundEffectPlayer.jingleStream = null
            }
        }
        AreaSoundPlayer.currentMusicArchive = musicArchive
        // secondarySound is always cleared here, so playSongAtPosition must set it after this
        // call.
        secondarySound = null
    }

    @JvmStatic
    fun playSongAtPosition(x: Int, z: Int, near: Int, far: Int, musicArchive: Int, volume: Int) {
        playSong(musicArchive, volume, 100)
        // Coordinates are shifted left by 9 and the near and far ranges by 8, e.g. x = 10 becomes
        // 5120.
        secondarySound = AreaSoundRange(x shl 9, z shl 9, near shl 8, far shl 8)
    }

    @JvmStatic
    fun transitionToNextSong(fadeSteps: Int, musicResource: Js5ResourceProvider, musicArchive: Int, soundLevel: Int, transition: AbstractSongTransition) {
        // A positive step count defers the switch: state 1 and the stored resource, archive and
        // level are acted on by code elsewhere as the fade runs.
        if (fadeSteps > 0) {
            SoundResourceManager.songLoadState = 1
            AreaSoundPlayer.MUSIC_RESOURCE = musicResource
            musicArchiveId = musicArchive
            SoundResourceManager.musicFileId = 0
            SoundResourceManager.pendingMidiStream = null
            AreaSoundPlayer.SOUND_LEVEL = soundLevel
            StaticMethods.songLooping = false
            // The per-step decrease is the current volume divided by the steps, clamped to at
            // least 1, e.g. volume 256 over 100 steps gives 2.
            CutsceneBasicMovement.musicFadeStep = (SoundResourceManager.midiPcmStream!!.musicVolume / fadeSteps)
            if (CutsceneBasicMovement.musicFadeStep < 1) {
                CutsceneBasicMovement.musicFadeStep = 1
            }
            songTransition = transition
        } else {
            // With no steps, the transition runs and the new music starts at once.
            transition.transition()
            AreaSoundPlayer.playMusic(musicResource, musicArchive, soundLevel)
        }
    }

    /** Fades the current song out step by step (state 1 with no track queued), then stops it. */
    @JvmStatic
    fun fadeOutMusic() {
        SoundResourceManager.songLoadState = 1
        AreaSoundPlayer.MUSIC_RESOURCE = null
        SoundResourceManager.pendingMidiStream = null
        CutsceneBasicMovement.musicFadeStep = 2
        songTransition = null
    }

    @JvmStatic
    fun clearPrimarySound() {
        if (primarySound != null) {
            primarySound = null
            // The multiplier is put back to 256 only when a primary range was set.
            AreaSoundPlayer.setVolumeMultiplier(256)
        }
    }

    @JvmStatic
    fun play(songReference: SongReference?, volume: Int) {
        val preferences = PreferenceManager.preferences
        val adjustedVolume: Int = ((volume * preferences!!.musicVolume!!.value) shr 8)
        if (songReference == null) {
            SoundResourceManager.discardSongData()
        } else {
            // This calls the SongReference overload with the already scaled volume.
            playSong(songReference, adjustedVolume)
            clearPrimarySound()
        }
    }

    @JvmStatic
    fun resetChannelVolumes() {
        // Channel -1 with volume 255 sets every channel in the cache and is passed to the stream
        // as is.
        setChannelVolume(-1, 255)
    }

    @JvmStatic
    fun playSong(song: SongReference, volume: Int) {
        // The old stream is silenced first, so a reference with no stream leaves music off.
        SoundResourceManager.midiPcmStream!!.turnOffSound()
        val midiPcmStream = song.stream
        if (midiPcmStream != null) {
            pcmPlayer!!.start()
            SoundResourceManager.midiPcmStream = midiPcmStream
            SoundResourceManager.midiPcmStream!!.setMusicTrack(song.musicTrack!!, false)
            SoundResourceManager.midiPcmStream!!.setMusicVolume(volume)
            if (pcmPlayer != null) {
                pcmPlayer!!.currentPcmStream = SoundResourceManager.midiPcmStream
            }
            SongReference.reset()
        }
    }

    @JvmStatic
    fun setChannelVolume(channel: Int, volume: Int) {
        // channelVolumes is only written while a song load state is set, but the stream is updated
        // every time.
        if (SoundResourceManager.songLoadState != 0) {
            // A negative channel applies the volume to all 16 channels
            if (channel < 0) {
                for (channelIndex in 0..15) {
                    channelVolumes!![channelIndex] = volume
                }
            } else {
                channelVolumes!![channel] = volume
            }
        }
        SoundResourceManager.midiPcmStream!!.setChannelVolume(channel, volume)
    }
}
