/*
 * Starts music and jingle playback through AreaSoundPlayer and records the start position or
 * pending stream. playJingle scales the volume by the music volume preference. It may move the
 * current MIDI stream aside before it plays the jingle through playMusic. playMusic and
 * playMusicOnStream both funnel into playMusicFromPosition, which loads the archive and then
 * stores the start position.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.midi.SongReference
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.pridalix.MidiPcmStream
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object PlayMusic {
	@OriginalMember(owner = "client!pu", name = "a", descriptor = "(IIIB)V")
	@JvmStatic
	@Suppress("UNUSED_PARAMETER")
	fun playJingle(
		@OriginalArg(0) jingleId: Int,
		@OriginalArg(1) volume: Int,
		@OriginalArg(2) unused: Int
	) {
		val uid = PreferenceManager.preferences!!
		val ingameMusicVolume = uid.musicVolume!!

		// Infix shr binds looser than *, so this is (volume * value) shr 8: a volume of 255 at
		// setting 128 gives 32640 shr 8 = 127.
		val scaledVolume = volume * ingameMusicVolume.value shr 8
		// A zero result, such as 255 at setting 1, or a jingle id of -1 skips playback with no
		// state change.
		if (scaledVolume == 0 || jingleId == -1) {
			return
		}

		// The current stream is kept as jingleStream only when no jingle is playing, a music
		// archive is set, a song is loading and no transition is running.
		if (!SoundEffectPlayer.soundJinglePlaying
			&& AreaSoundPlayer.currentMusicArchive != -1
			&& SongReference.isSongLoading()
			&& !StaticMethods.isSongTransitioning()) {
			SoundEffectPlayer.jingleStream = SoundResourceManager.midiPcmStream

			val mixBuss = MidiPcmStream.getStream(SoundEffectPlayer.jingleStream)

			SoundEffectPlayer.setJingleStream(mixBuss)
		}

		playMusic(jingleId, Resource.JINGLE, scaledVolume)

		// Runs after playMusic starts the jingle, then marks the jingle as playing so a later call
		// skips the stream handoff.
		SongPlayer.setChannelVolume(-1, 255)
		SoundEffectPlayer.soundJinglePlaying = true
	}

	@OriginalMember(owner = "client!or", name = "a", descriptor = "(Lclient!in;IZJIII)V")
	@JvmStatic
	fun playMusicFromPosition(
		@OriginalArg(0) musicResource: Js5ResourceProvider?,
		@OriginalArg(3) songStartPosition: Long,
		@OriginalArg(4) volume: Int,
		@OriginalArg(6) musicArchiveId: Int
	) {
		AreaSoundPlayer.loadAndPlayMusic(musicResource!!, musicArchiveId, 0, volume, false)
		// The start position is stored only after loadAndPlayMusic returns.
		SoundResourceManager.songStartPosition = songStartPosition
	}

	@OriginalMember(owner = "client!gu", name = "a", descriptor = "(IIZILclient!in;I)V")
	@JvmStatic
	fun playMusic(
		@OriginalArg(1) musicArchiveId: Int,
		@OriginalArg(4) musicResource: Js5ResourceProvider?,
		@OriginalArg(5) volume: Int
	) {
		playMusicFromPosition(musicResource, 0L, volume, musicArchiveId)
	}

	@OriginalMember(owner = "client!pba", name = "a", descriptor = "(ILclient!ma;ILclient!in;ZII)V")
	@JvmStatic
	fun playMusicOnStream(
		@OriginalArg(1) mixBuss: MidiPcmStream?,
		@OriginalArg(2) volume: Int,
		@OriginalArg(3) musicResource: Js5ResourceProvider?,
		@OriginalArg(6) musicArchiveId: Int
	) {
		playMusic(musicArchiveId, musicResource, volume)
		// Recorded after playMusic has started the archive.
		SoundResourceManager.pendingMidiStream = mixBuss
	}
}
