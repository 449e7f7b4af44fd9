package com.allabex.game.runetek5.sound.player.area

import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.sound.Sound
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.player.song.SongPlayer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public object AreaSoundPlayer {
     @JvmStatic
     public fun resetAreaSounds() {
          // Swaps in a fresh array of 50 nulls, so every queued sound is discarded.
          AREA_SOUND_CACHE = Array(AREA_SOUND_CACHE_MAX_SIZE) { null }
          AREA_SOUND_CACHE_SIZE = 0
     }

     @JvmStatic
     public fun playSoundSynth(
          volume: Int,
          soundId: Int,
          loops: Int,
          delay: Int,
          rate: Int,
     ) {
          // A sound is queued only when effect volume is nonzero, loops is nonzero, soundId is not
          // -1 and fewer than 50 are held; otherwise it is dropped without notice.
          if (GamePreferences.uid!!.soundEffectVolume!!.getValue() != 0 && loops != 0 && AREA_SOUND_CACHE_SIZE < AREA_SOUND_CACHE_MAX_SIZE && soundId != -1) {
               // Writes at the current count, then bumps it. Coord is fixed at 0 here, unlike
               // playAreaSoundSynth.
               AREA_SOUND_CACHE[AREA_SOUND_CACHE_SIZE++] = Sound(1u, soundId, loops, delay, volume, 0, rate)
          }
     }

     @JvmStatic
     public fun playAreaSoundVorbis(
          soundId: Int,
          volume: Int,
          coord: Int,
          loops: Int,
          rate: Int,
          delay: Int,
     ) {
          if (GamePreferences.uid!!.soundEffectVolume!!.getValue() != 0 && loops != 0 && AREA_SOUND_CACHE_SIZE < AREA_SOUND_CACHE_MAX_SIZE && soundId != -1) {
               // Same checks as the synth variants, but tagged 2u; note Sound takes delay before
               // volume.
               AREA_SOUND_CACHE[AREA_SOUND_CACHE_SIZE++] = Sound(2u, soundId, loops, delay, volume, coord, rate)
          }
     }

     @JvmStatic
     public fun musicSourceUpdate(soundLevel: Int, musicResource: Js5ResourceProvider?, musicArchiveId: Int) {
          SoundResourceManager.SOUND_LEVEL = soundLevel
          SongPlayer.songLooping = false
          SoundResourceManager.pendingMidiStream = null
          SongPlayer.musicArchiveId = musicArchiveId
          SoundResourceManager.musicFadeStep = 2
          // Each call clears the pending stream and restarts from file 0.
          SoundResourceManager.songLoadState = 1
          SongPlayer.musicFileId = 0
          MUSIC_RESOURCE = musicResource
     }

     @JvmStatic
     public fun playAreaSoundSynth(loops: Int, coord: Int, delay: Int, volume: Int, rate: Int, soundId: Int) {
          if (GamePreferences.uid!!.soundEffectVolume!!.getValue() != 0 && loops != 0 && AREA_SOUND_CACHE_SIZE < AREA_SOUND_CACHE_MAX_SIZE && soundId != -1) {
               AREA_SOUND_CACHE[AREA_SOUND_CACHE_SIZE++] = Sound(1u, soundId, loops, delay, volume, coord, rate)
          }
     }

     @JvmStatic
     public val loadingSpritesIndexCrc: Int
          get() = loadingSpritesCrc

     @JvmField
     public var loadingSpritesCrc: Int = 0

     @JvmField
     public var AREA_SOUND_CACHE_SIZE: Int = 0

     @JvmField
     public var AREA_SOUND_CACHE: Array<Sound?> = Array(AREA_SOUND_CACHE_MAX_SIZE) { null }

     @JvmField
     public var currentMusicArchive: Int = -1

     @JvmField
     public var MUSIC_RESOURCE: Js5ResourceProvider? = null

     private const val AREA_SOUND_CACHE_MAX_SIZE: Int = 50
}
