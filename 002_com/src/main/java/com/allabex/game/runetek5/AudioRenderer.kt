/*
 * Runs once per call as the client's audio tick over the shared area-sound cache in
 * AreaSoundPlayer, counting down each pending sound's delay, loading its data, and handing a
 * positioned stream to the ambient mixer once the delay runs out. Sounds stay in the cache while
 * waiting or playing and are compacted out when their wait window lapses or their stream unlinks.
 * After the cache pass it settles the music state, either restarting the current song after a
 * jingle or reporting the song's end to the server exactly once.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.sound.pridalix.AbstractAudioFile
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.midi.SongReference
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.midi.instrument.MusicSample
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer

import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.atan2

import org.openrs2.deob.annotation.OriginalMember

object AudioRenderer {

    /**
     * Goes through the sounds in the [AreaSoundPlayer.AREA_SOUND_CACHE] and updates them.
     *
     * A sound whose delay has passed is started, with its volume and pan taken from the local player's
     * position and the camera. Sounds that expired or whose stream has finished are removed from the cache.
     * Afterwards the music is resumed after a jingle, or the server is told that the music ended.
     */
    @OriginalMember(owner = "client!rg", name = "g", descriptor = "(I)V")
    @JvmStatic
    public fun updateAreaSounds() {
        var i = 0
        while (i < AreaSoundPlayer.AREA_SOUND_CACHE_SIZE) {
            // Entries from index 0 up to AREA_SOUND_CACHE_SIZE are assumed non-null; the removal
            // step below keeps them packed at the front of the array.
            val sound = AreaSoundPlayer.AREA_SOUND_CACHE[i]!!
            var shouldRemove = false

            if (sound.areaSoundStream == null) {
                // The delay drops by one on every call, even while the sound's data is still
                // loading, so a slow load eats into the same wait window.
                sound.delay--

                if (sound.delay >= if (sound.spoken()) -1500 else -10) {
                    if (sound.type.toInt() == 1 && sound.soundEffect == null) {
                        // We're a sound effect, let's make sure we have our sound.
                        sound.soundEffect = SoundEffectPlayer.getSoundEffect(Resource.SOUND_EFFECT!!, sound.soundId, 0)
                        if (sound.soundEffect == null) {
                            i++
                            continue
                        }

                        // The effect's own delay is added only once, since this branch runs only
                        // while soundEffect is still null.
                        sound.delay += sound.soundEffect!!.delay
                    } else if (sound.spoken() && (sound.midiInstrument == null || sound.buffer == null)) {
                        // We're a vorbis sound, let's setup our music sample.
                        if (sound.midiInstrument == null) {
                            sound.midiInstrument = MusicSample.list(Resource.MIDI_INSTRUMENT!!, sound.soundId)
                        }

                        if (sound.midiInstrument == null) {
                            i++
                            continue
                        }

                        if (sound.buffer == null) {
                            sound.buffer = sound.midiInstrument!!.getAudioBuffer()
                            if (sound.buffer == null) {
                                i++
                                continue
                            }
                        }
                    }

                    // Did our sound finish its delay?
                    if (sound.delay < 0) {
                        var volume = 0
                        // 8192 is the pan value global sounds keep. Area sounds replace it below
                        // unless the player stands exactly on the computed source point.
                        var angle = 8192

                        if (sound.bitpackedPosition == 0) {
                            // We're a global sound.
                            volume = if (sound.type.toInt() == 3) {
                                sound.volume * PreferenceManager.preferences!!.voiceOverVolume!!.value
                            } else {
                                sound.volume * PreferenceManager.preferences!!.soundEffectVolume!!.value
                            }

                            // For example, volume 255 with a preference of 4 gives 1020, and
                            // shifting right by 2 gives 255.
                            volume = volume shr 2
                        } else {
                            // We're an area sound.
                            val plane = sound.bitpackedPosition shr 24 and 0x3
                            if (plane == PlayerUpdate.MY_PLAYER!!.plane.toInt()) {
                                // Tiles are 512 units wide here (shl 9), so a radius of 10 tiles
                                // becomes 5120 units.
                                val maxHearDistance = (sound.bitpackedPosition and 0xff) shl 9
                                val entitySize = PlayerUpdate.MY_PLAYER!!.size shl 8

                                val tileX = sound.bitpackedPosition shr 16 and 0xff
                                val deltaX = (tileX shl 9) + entitySize + 256 - PlayerUpdate.MY_PLAYER!!.absolutePosition.coords.x.toInt()
                                val tileZ = sound.bitpackedPosition shr 8 and 0xff
                                val deltaZ = (tileZ shl 9) + entitySize + 256 - PlayerUpdate.MY_PLAYER!!.absolutePosition.coords.z.toInt()
                                // Distance is Manhattan distance less one tile, so anything within
                                // 512 units counts as distance 0 after the clamp below.
                                var distance = abs(deltaX) + abs(deltaZ) - 512
                                if (distance > maxHearDistance) {
                                    // Forcing the delay far below the window makes the next call
                                    // remove this sound instead of retrying it.
                                    sound.delay = -99999
                                    i++
                                    continue
                                }

                                if (distance < 0) {
                                    distance = 0
                                }

                                val ambientSoundVolume = sound.volume * PreferenceManager.preferences!!.ambientSoundVolume!!.value
                                // Volume falls off linearly with distance. With a radius of 5120
                                // and a distance of 2560, the sound plays at half of
                                // ambientSoundVolume before the shift by 2.
                                volume = (ambientSoundVolume * (maxHearDistance - distance) / maxHearDistance) shr 2

                                var sourceX = 0
                                var sourceZ = 0
                                if (sound.emitter is AbstractInteractiveEntity) {
                                    sourceX = (sound.emitter as AbstractInteractiveEntity).startX.toInt()
                                    sourceZ = (sound.emitter as AbstractInteractiveEntity).startZ.toInt()
                                }

                                if (deltaX != 0 || deltaZ != 0) {
                                    // The constant is 8192/π, so atan2's range of ±π maps to
                                    // ±8192. The 0x3fff mask then wraps the result into 0..16383,
                                    // a full turn, taken relative to the camera roll.
                                    angle = -Camera.cameraRoll -
                                        (atan2(deltaX.toDouble(), deltaZ.toDouble()) * 2607.5945876176133).toInt() -
                                        4096 and 0x3fff

                                    if (angle > 8192) {
                                        // This folds the full turn into 0..8192, so the two
                                        // directions that mirror across the 0–8192 axis get the
                                        // same value.
                                        angle = 16384 - angle
                                    }

                                    val stereoWidth = if (distance <= 0) {
                                        8192
                                    } else if (distance >= 4096) {
                                        16384
                                    } else {
                                        (8192 - distance) / 4096 + 8192
                                    }

                                    // With stereoWidth 8192 an angle of 0..8192 maps to
                                    // 4096..12288. With 16384 it maps to 0..16384. A larger width
                                    // therefore spreads the pan further from the middle.
                                    angle = (16384 - stereoWidth shr 1) + stereoWidth * angle / 8192
                                }
                            }
                        }

                        // A sound with no audible volume gets no stream, so on the next call it is
                        // treated as waiting again until its window lapses.
                        if (volume > 0) {
                            var pcmSound: AbstractAudioFile? = null
                            if (sound.type.toInt() == 1) {
                                pcmSound = sound.soundEffect!!.mixedAudio.resample(SoundEffectPlayer.resampler!!)
                            } else if (sound.spoken()) {
                                pcmSound = sound.buffer
                            }

                            // Only types 1 and spoken sounds reach here with audio, since pcmSound
                            // is set for no other type.
                            sound.areaSoundStream = pcmSound!!.getStream(sound.sampleRate, volume, angle)
                            sound.areaSoundStream!!.setNumLoops(sound.loops - 1)
                            // Once the stream is added, the sound takes the other branch on later
                            // calls and stays cached until the mixer unlinks the stream.
                            AmbientSound.gameSounds!!.addSubStream(sound.areaSoundStream!!)
                        }
                    }
                } else {
                    shouldRemove = true
                }
            } else {
                // An unlinked stream has left the mixer, so the sound is done and its slot can be
                // freed.
                if (!sound.areaSoundStream!!.isLinked()) {
                    shouldRemove = true
                }
            }

            if (shouldRemove) {
                AreaSoundPlayer.AREA_SOUND_CACHE_SIZE -= 1

                // Each later entry is shifted left by one over the removed slot.
                for (i in i until AreaSoundPlayer.AREA_SOUND_CACHE_SIZE) {
                    AreaSoundPlayer.AREA_SOUND_CACHE[i] = AreaSoundPlayer.AREA_SOUND_CACHE[i + 1]
                }

                // This cancels the increment below, so the entry shifted into this slot is
                // examined in the same pass.
                i--
            }

            i++
        }

        // If a jingle was playing and no song is loading, resume the current music unless it is muted.
        // Otherwise, if music is on and no song is loading, tell the server the current music has ended.
        if (SoundEffectPlayer.soundJinglePlaying && !SongReference.isSongLoading()) {
            if (PreferenceManager.preferences!!.musicVolume!!.value != 0 && AreaSoundPlayer.currentMusicArchive != -1) {
                // With no saved jingle stream the song is started fresh from the music archive.
                // Otherwise the jingle's stream is passed to playMusicOnStream.
                if (SoundEffectPlayer.jingleStream == null) {
                    PlayMusic.playMusic(
                        AreaSoundPlayer.currentMusicArchive,
                        Resource.MUSIC,
                        PreferenceManager.preferences!!.musicVolume!!.value,
                    )
                } else {
                    PlayMusic.playMusicOnStream(
                        SoundEffectPlayer.jingleStream,
                        PreferenceManager.preferences!!.musicVolume!!.value,
                        Resource.MUSIC,
                        AreaSoundPlayer.currentMusicArchive,
                    )
                }
            }

            // Both jingle flags are cleared even when the music stayed off because its volume is 0
            // or no archive is set.
            SoundEffectPlayer.soundJinglePlaying = false
            SoundEffectPlayer.jingleStream = null
        } else {
            if (PreferenceManager.preferences!!.musicVolume!!.value != 0 &&
                AreaSoundPlayer.currentMusicArchive != -1 &&
                !SongReference.isSongLoading()
            ) {
                val packet = PacketEncoder.createPacket(ClientProt.SOUND_EFFECT_MUSIC_ENDED, Client.GAME_CONNECTION_CONTEXT.isaac)
                packet.buffer.writeInt(AreaSoundPlayer.currentMusicArchive)
                Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)

                // Resetting the archive to -1 makes this packet go out only once per song, because
                // the condition above then fails until a new archive is set.
                AreaSoundPlayer.currentMusicArchive = -1
            }
        }
    }
}
