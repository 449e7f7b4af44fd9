/*
 * Plays the sounds tied to one animation frame: each frame holds a list of packed ints, and the
 * first entry gives a sound id, a repeat count and a position offset. playSequenceSound serves
 * scene entities: sounds with no offset play directly and only for the local player, while the
 * rest are appended to AreaSoundPlayer's area sound cache so they can be placed in the world.
 * playInterfaceSequenceSound does no plane, NPC, offset or volume-setting checks and always plays
 * directly. Both bail out once the shared cache holds 50 or more entries.
 */
package com.allabex.game.runetek5.sound.player.sequence

import com.allabex.game.runetek5.cinematic.audio.CinematicAudio
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.midi.AreaSound
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.utils.MathUtils

import kotlin.jvm.JvmStatic

object SequenceSoundPlayer {
    @JvmStatic
    fun playSequenceSound(seqtype: SeqType?, frameId: Int, sceneObject: SceneGraphEntity) {
        // NPC frame sounds are skipped while cinematic audio owns them.
        if (sceneObject is NpcEntity && CinematicAudio.ownsNpcSounds()) {
            return
        }
        val frameSounds = seqtype?.frameSounds
        // This guard rejects a null type, a frame with no sound list and a frame index past the
        // end, so the later `!!` and index reads cannot fail.
        if (AreaSoundPlayer.AREA_SOUND_CACHE_SIZE >= 50 || seqtype == null || frameSounds == null || frameId >= frameSounds.size || frameSounds[frameId] == null) {
            return
        }

        val plane = sceneObject.plane
        val entity = PlayerUpdate.MY_PLAYER
        // Entities on a different plane from the local player make no sound.
        if (plane != entity!!.plane) {
            return
        }

        val frameSoundsForId = frameSounds[frameId]!!
        // Packed as: sound id (bits 8+), repeat count (bits 5-7), position offset (bits 0-4)
        var bitpacked = frameSoundsForId[0]
        var soundId = bitpacked shr 8
        val timesRepeat = bitpacked shr 5 and 7
        val positionOffset = bitpacked and 31

        if (frameSoundsForId.size > 1) {
            // The index is uniform over 0 until size, so with 3 entries it is 0, 1 or 2; index 0
            // keeps the id from the packed first entry, and any other index uses that raw entry as
            // the sound id.
            val random = (Math.random() * frameSoundsForId.size).toInt()
            if (random > 0) {
                soundId = frameSoundsForId[random]
            }
        }

        var sampleRate = 256
        val soundMinDelay = seqtype.soundMinDelay
        val soundMaxDelay = seqtype.soundMaxDelay
        if (soundMaxDelay != null && soundMinDelay != null) {
            // Gives a value from the max entry up to just under the min entry, e.g. max 200 and
            // min 300 give 200..299; it stays 256 unless both arrays exist.
            sampleRate = (Math.random() * (soundMinDelay[frameId] - soundMaxDelay[frameId])).toInt() + soundMaxDelay[frameId]
        }
        val frameSoundVolume = seqtype.frameSoundVolume
        val volume = if (frameSoundVolume != null) frameSoundVolume[frameId] else 255
        // With offset 0 the sound plays at once for the local player, and the call is dropped for
        // every other entity.
        if (positionOffset == 0) {
            if (sceneObject == PlayerUpdate.MY_PLAYER) {
                if (seqtype.vorbis) {
                    AreaSoundPlayer.playSoundVorbis(soundId, timesRepeat, 0, volume, false, sampleRate)
                } else {
                    AreaSoundPlayer.playSoundSynth(soundId, timesRepeat, 0, volume, sampleRate)
                }
            }
        } else {
            // The local player is gated by the sound-effect volume setting and other entities by
            // the ambient setting; a zero value drops the sound.
            if (sceneObject == PlayerUpdate.MY_PLAYER) {
                val preferences = PreferenceManager.preferences
                val soundEffectVolume = preferences!!.soundEffectVolume
                if (soundEffectVolume!!.value == 0)
                    return
            } else {
                val preferences = PreferenceManager.preferences
                val ambientSoundVolume = preferences!!.ambientSoundVolume
                if (ambientSoundVolume!!.value == 0)
                    return
            }
            val absolute: Vector3 = sceneObject.absolutePosition.coords
            // Subtraction binds before `shr`, so x = 1280 gives (1280 - 256) shr 9 = 2.
            val sceneX = absolute.x.toInt() - 256 shr 9
            val sceneZ = absolute.z.toInt() - 256 shr 9
            // Sounds on the local player are not positioned; others pack plane, scene x/z and offset
            val bitpackedPosition = if (sceneObject == PlayerUpdate.MY_PLAYER)
                0
            else
                (positionOffset + (sceneZ shl 8) + (sceneObject.plane.toInt() shl 24) + (sceneX shl 16))
            // The type byte is 2 for vorbis and 1 otherwise; the post-increment appends and grows
            // the shared cache count, which the guard above caps.
            AreaSoundPlayer.AREA_SOUND_CACHE[AreaSoundPlayer.AREA_SOUND_CACHE_SIZE++] = AreaSound((if (seqtype.vorbis) 2 else 1).toByte(), soundId, timesRepeat, 0, volume, bitpackedPosition, sampleRate, sceneObject)
        }


    }

    @JvmStatic
    fun playInterfaceSequenceSound(seqType: SeqType?, frameId: Int) {
        val frameSounds = seqType?.frameSounds
        if (AreaSoundPlayer.AREA_SOUND_CACHE_SIZE >= 50 || seqType == null || frameSounds == null || frameId >= frameSounds.size || frameSounds[frameId] == null) {
            return
        }
        val frameSoundsForId = frameSounds[frameId]
        val bitpacked = frameSoundsForId!![0]
        var soundId = bitpacked shr 8
        val timesRepeated = bitpacked shr 5 and 7

        if (frameSoundsForId.size > 1) {
            val randomSoundIndex = (Math.random() * frameSoundsForId.size).toInt()
            if (randomSoundIndex > 0) {
                soundId = frameSoundsForId[randomSoundIndex]
            }
        }
        var sampleRate = 256
        val soundMaxDelay = seqType.soundMaxDelay
        val soundMinDelay = seqType.soundMinDelay
        if (soundMaxDelay != null && soundMinDelay != null) {
            // Unlike the scene path, this range is worked out by MathUtils.calculateSampleRate
            // from the max and min entries.
            sampleRate = MathUtils.calculateSampleRate(soundMaxDelay[frameId], soundMinDelay[frameId])
        }
        val frameSoundVolume = seqType.frameSoundVolume
        val volume = if (frameSoundVolume != null) frameSoundVolume[frameId] else 255
        if (seqType.vorbis) {
            AreaSoundPlayer.playSoundVorbis(soundId, timesRepeated, 0, volume, false, sampleRate)
        } else {
            AreaSoundPlayer.playSoundSynth(soundId, timesRepeated, 0, volume, sampleRate)
        }

    }
}
