package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.midi.instrument.MusicSample
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.entity.Entity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.sound.AreaSoundSampleMixer
import com.allabex.game.runetek5.sound.Resampler
import com.allabex.game.runetek5.sound.Sound
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream
import com.allabex.game.runetek5.sound.pridalix.MidiPcmStream
import com.allabex.game.runetek5.sound.pridalix.PcmStreamMixer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.utils.Utils

import java.awt.Component

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

import util.random

public object SoundManager {

    @JvmStatic
    @OriginalMember(owner = "client!cba", name = "a", descriptor = "(IIZBIII)V")
    public fun playSoundVorbis(
        @OriginalArg(0) loops: Int,
        @OriginalArg(1) rate: Int,
        @OriginalArg(2) voiceOver: Boolean,
        @OriginalArg(4) volume: Int,
        @OriginalArg(5) delay: Int,
        @OriginalArg(6) soundId: Int
    ) {
        val value = if (voiceOver) GamePreferences.uid!!.voiceOverVolume!!.value else GamePreferences.uid!!.soundEffectVolume!!.value
        // Queue holds at most 50 pending sounds; silent volume, zero loops or id -1 never enters
        // it, so later entries are not crowded out.
        if (value != 0 && loops != 0 && AreaSoundPlayer.AREA_SOUND_CACHE_SIZE < 50 && soundId != -1) {
            // Type 3 marks voice-over, 2 an ordinary vorbis effect; resetSounds relies on type 3.
            AreaSoundPlayer.AREA_SOUND_CACHE[AreaSoundPlayer.AREA_SOUND_CACHE_SIZE++] = Sound(if (voiceOver) 3 else 2, soundId, loops, delay, volume, 0, rate, null)
        }
    }

    @JvmStatic
    @OriginalMember(owner = "client!gea", name = "a", descriptor = "(IIIIBLclient!hf;)V")
    public fun updateAmbientSound(
        @OriginalArg(0) step: Int,
        @OriginalArg(1) absX: Int,
        @OriginalArg(2) level: Int,
        @OriginalArg(3) absZ: Int,
        @OriginalArg(5) positionedSound: AmbientSound?
    ) {
        // Nothing to play when there is neither a looping sound nor a group to pick from.
        if (positionedSound!!.soundId == -1 && positionedSound.ambientSoundGroupIds == null) {
            return
        }

        var hearDistance = 0
        // Scales the sound's own volume by the ambient preference; shr 8 treats 256 as unity, so
        // 128 * 256 shr 8 = 128.
        val preferredVolume = positionedSound.ambientSoundVolume * GamePreferences.uid!!.ambientSoundVolume!!.value shr 8
        // Distance is Manhattan-style: the per-axis gap outside the sound's box, zero on an axis
        // where the position lies inside it.
        if (positionedSound.absStartX < absX) {
            hearDistance = absX - positionedSound.absStartX
        } else if (absX < positionedSound.minX) {
            hearDistance = positionedSound.minX - absX
        }
        if (positionedSound.plane < absZ) {
            hearDistance += absZ - positionedSound.plane
        } else if (positionedSound.absEndX > absZ) {
            hearDistance += positionedSound.absEndX - absZ
        }

        // The sound is heard only within ambientSoundMinHearDistance plus a 256-unit margin, on
        // the same level, and with ambient volume on; otherwise the else branch removes any
        // playing streams.
        if (positionedSound.ambientSoundMinHearDistance != 0 && positionedSound.ambientSoundMinHearDistance >= hearDistance - 256 && GamePreferences.uid!!.ambientSoundVolume!!.value != 0 && positionedSound.level == level) {
            hearDistance -= 256
            if (hearDistance < 0) {
                hearDistance = 0
            }

            // Linear falloff: full preferredVolume at distance 0, zero at
            // ambientSoundMinHearDistance. Example: min 1024, distance 256, preferred 200 gives
            // 768 * 200 / 1024 = 150. The non-zero check above keeps this division safe.
            val volume = (positionedSound.ambientSoundMinHearDistance - hearDistance) * preferredVolume / positionedSound.ambientSoundMinHearDistance
            val localPlayer = PlayerUpdate.localPlayer!!
            localPlayer.getSize()
            // 8192 is centre pan, used when the listener stands exactly at the box centre and no
            // angle exists.
            var panValue = 8192
            val deltaX = (positionedSound.minX + positionedSound.absStartX) / 2 - absX
            val deltaZ = (positionedSound.absEndX + positionedSound.plane) / 2 - absZ
            if (deltaX != 0 || deltaZ != 0) {
                // radians scaled to the 16384-unit angle circle, relative to the camera yaw
                var relativeAngle = (-Camera.cameraYaw - (Math.atan2(deltaX.toDouble(), deltaZ.toDouble()) * 2607.5945876176133).toInt() - 4096) and 0x3FFF
                if (relativeAngle > 8192) {
                    relativeAngle = 16384 - relativeAngle
                }

                var panSpread = 0
                // Spread widens linearly with distance past the inner 256 units, from 8192 at zero
                // to full 16384 at 4096 or more, so nearer sounds sit closer to centre pan.
                panSpread = if (hearDistance <= 0) {
                    8192
                } else if (hearDistance < 4096) {
                    8192 + hearDistance * 8192 / 4096
                } else {
                    16384
                }

                // Pan spreads around the centre 8192: at spread 8192 the result runs 4096..12288,
                // at 16384 it runs 0..16384. Example: spread 12288, angle 4096 gives 2048 + 6144 =
                // 8192, centred.
                panValue = (16384 - panSpread shr 1) + panSpread * relativeAngle / 8192
            }

            // A looping effect, once created, is reused each step and only has volume and pan
            // updated; loading happens only while soundEffect is null.
            var soundStream: AreaSoundStream? = null
            if (positionedSound.soundEffect != null) {
                positionedSound.soundEffect!!.setVolume(volume)
                positionedSound.soundEffect!!.setPanPosition(panValue)
            } else if (positionedSound.soundId >= 0) {
                // 256 is the unshifted rate; any other delay bounds give a random rate between
                // them.
                val rate = if (positionedSound.minDelay == 256 && positionedSound.ambientSoundMaxDelay == 256) {
                    256
                } else {
                    Utils.randomLogUniform(positionedSound.minDelay, positionedSound.ambientSoundMaxDelay)
                }

                if (positionedSound.vorbis) {
                    if (positionedSound.instrumentEffect == null) {
                        positionedSound.instrumentEffect = MusicSample.create(Resource.MIDI_INSTRUMENT, positionedSound.soundId)
                    }

                    if (positionedSound.instrumentEffect != null) {
                        if (positionedSound.soundEffectBuffer == null) {
                            positionedSound.soundEffectBuffer = positionedSound.instrumentEffect!!.toPcmSound(22050)
                        }

                        if (positionedSound.soundEffectBuffer != null) {
                            soundStream = AreaSoundSampleMixer.create(positionedSound.soundEffectBuffer, rate, volume shl 6, panValue)
                            // -1 loops makes the base ambient effect play for as long as the
                            // listener stays in range.
                            soundStream!!.setNumLoops(-1)
                            AmbientSound.gameSounds!!.addSubStream(soundStream)
                            positionedSound.soundEffect = soundStream
                        }
                    }
                } else {
                    val synthSound = SoundEffectPlayer.getSoundEffect(Resource.SOUND_EFFECT, positionedSound.soundId, 0)
                    if (synthSound != null) {
                        val variableRateSoundPacket = synthSound.getMixedAudio().resample(SoundEffectPlayer.resampler)
                        val soundStream2 = AreaSoundSampleMixer.create(variableRateSoundPacket, rate, volume shl 6, panValue)!!
                        soundStream2.setNumLoops(-1)
                        AmbientSound.gameSounds!!.addSubStream(soundStream2)
                        positionedSound.soundEffect = soundStream2
                    }
                }
            }

            if (positionedSound.ambientSoundGroupStream != null) {
                positionedSound.ambientSoundGroupStream!!.setVolume(volume)
                positionedSound.ambientSoundGroupStream!!.setPanPosition(panValue)
                // A group sound still mixing just follows position; once it has finished and
                // unlinked, its fields are cleared so a new one can be scheduled.
                if (positionedSound.ambientSoundGroupStream!!.isLinked()) {
                    return
                }

                positionedSound.ambientSoundInstrument = null
                positionedSound.soundGroupBuffer = null
                positionedSound.ambientSoundGroupStream = null
            } else if (positionedSound.ambientSoundGroupIds != null) {
                // Countdown in caller steps between one-shot group sounds; a new one starts only
                // when it reaches zero.
                positionedSound.stepsUntilNextSound -= step
                if (positionedSound.stepsUntilNextSound <= 0) {
                    val rate = if (positionedSound.minDelay == 256 && positionedSound.ambientSoundMaxDelay == 256) {
                        256
                    } else {
                        positionedSound.ambientSoundMaxDelay + (random() * (positionedSound.minDelay - positionedSound.ambientSoundMaxDelay)).toInt()
                    }

                    if (positionedSound.random) {
                        if (positionedSound.ambientSoundInstrument == null) {
                            // Pick a random entry of the group; random() below 1 keeps the index
                            // within the array.
                            val soundIndex = (positionedSound.ambientSoundGroupIds!!.size * random()).toInt()
                            positionedSound.ambientSoundInstrument = MusicSample.create(Resource.MIDI_INSTRUMENT, positionedSound.ambientSoundGroupIds!![soundIndex])
                        }

                        if (positionedSound.ambientSoundInstrument != null) {
                            if (positionedSound.soundGroupBuffer == null) {
                                positionedSound.soundGroupBuffer = positionedSound.ambientSoundInstrument!!.toPcmSound(22050)
                            }

                            if (positionedSound.soundGroupBuffer != null) {
                                soundStream = AreaSoundSampleMixer.create(positionedSound.soundGroupBuffer, rate, volume shl 6, panValue)
                                soundStream!!.setNumLoops(0)
                                AmbientSound.gameSounds!!.addSubStream(soundStream)
                                positionedSound.ambientSoundGroupStream = soundStream
                                // Next gap is drawn in soundMinStep..soundMaxStep.
                                positionedSound.stepsUntilNextSound = ((positionedSound.soundMaxStep - positionedSound.soundMinStep) * random()).toInt() + positionedSound.soundMinStep
                                // Returning early keeps a just-started one-shot from being reset
                                // by later code in this step.
                                return
                            }
                        }
                    } else {
                        val soundIndex = (random() * positionedSound.ambientSoundGroupIds!!.size).toInt()
                        val synthSound2 = SoundEffectPlayer.getSoundEffect(Resource.SOUND_EFFECT, positionedSound.ambientSoundGroupIds!![soundIndex], 0)
                        if (synthSound2 != null) {
                            val variableRateSoundPacket2 = synthSound2.getMixedAudio().resample(SoundEffectPlayer.resampler)
                            val soundStream3 = AreaSoundSampleMixer.create(variableRateSoundPacket2, rate, volume shl 6, panValue)!!
                            soundStream3.setNumLoops(0)
                            AmbientSound.gameSounds!!.addSubStream(soundStream3)
                            positionedSound.stepsUntilNextSound = ((positionedSound.soundMaxStep - positionedSound.soundMinStep) * random()).toInt() + positionedSound.soundMinStep
                            positionedSound.ambientSoundGroupStream = soundStream3
                            return
                        }
                    }
                }
            }
        } else {
            if (positionedSound.soundEffect != null) {
                AmbientSound.gameSounds!!.remove(positionedSound.soundEffect)
                positionedSound.soundEffectBuffer = null
                positionedSound.soundEffect = null
                positionedSound.instrumentEffect = null
            }

            if (positionedSound.ambientSoundGroupStream != null) {
                AmbientSound.gameSounds!!.remove(positionedSound.ambientSoundGroupStream)
                positionedSound.ambientSoundGroupStream = null
                positionedSound.ambientSoundInstrument = null
                positionedSound.soundGroupBuffer = null
            }
        }
    }

    @JvmStatic
    @OriginalMember(owner = "client!cb", name = "b", descriptor = "(I)V")
    public fun resetSounds() {
        for (i in 0 until AreaSoundPlayer.AREA_SOUND_CACHE_SIZE) {
            val sound = AreaSoundPlayer.AREA_SOUND_CACHE[i]
            // Only voice-over entries are stopped: a playing one is removed from the mixer, a
            // not-yet-started one gets delay Int.MIN_VALUE.
            if (sound!!.type.toInt() == 3) {
                if (sound.aClass2_Sub8_Sub5_1 == null) {
                    sound.delay = Int.MIN_VALUE
                } else {
                    AmbientSound.gameSounds!!.remove(sound.aClass2_Sub8_Sub5_1)
                }
            }
        }
    }

    @JvmStatic
    @OriginalMember(owner = "client!as", name = "a", descriptor = "(I)V")
    public fun reloadSoundSystem() {
        SoundEffectPlayer.shutdownPlayers()

        // Output mode depends on the stereo preference, so changing it needs this rebuild of both
        // players.
        PcmPlayerManager.init(GamePreferences.uid!!.monoStereo!!.value == 1)
        SoundEffectPlayer.jinglePlayer = PcmPlayerManager.createPcmPlayer(22050, GameShell.signLink, GameShell.gameCanvas as Component, 0)
        SoundEffectPlayer.setJingleStream(MidiPcmStream.getStream(null))

        GameSoundsPcmPlayer.aClass33_31 = PcmPlayerManager.createPcmPlayer(2048, GameShell.signLink, GameShell.gameCanvas as Component, 1)
        // Reattaches the existing mixer rather than making a new one, so queued ambient streams
        // survive the reload.
        GameSoundsPcmPlayer.aClass33_31!!.setCurrentPcmStream(AmbientSound.gameSounds)
    }

    @JvmStatic
    @OriginalMember(owner = "client!vp", name = "a", descriptor = "(Lclient!ga;ILclient!hg;I)V")
    public fun playSequenceSound(
        @OriginalArg(0) entity: Entity?,
        @OriginalArg(1) frameId: Int,
        @OriginalArg(2) seqType: SeqType?
    ) {
        if (AreaSoundPlayer.AREA_SOUND_CACHE_SIZE < 50 && seqType != null && seqType.frameSounds != null && frameId < seqType.frameSounds!!.size && seqType.frameSounds!![frameId] != null) {
            // packed as: sound id in bits 8+, repeat count in bits 5-7, position offset in bits 0-4
            val frame = seqType.frameSounds!![frameId]!!
            var soundId = frame[0] shr 8
            val timesRepeat = frame[0] shr 5 and 7
            // With more than one entry, a random index picks an alternate id; index 0 keeps the
            // packed id from the first word.
            if (seqType.frameSounds!![frameId]!!.size > 1) {
                val soundIndex = (seqType.frameSounds!![frameId]!!.size * random()).toInt()
                if (soundIndex > 0) {
                    soundId = seqType.frameSounds!![frameId]!![soundIndex]
                }
            }

            val positionOffset = frame[0] and 31
            var rate = 256
            if (seqType.soundMaxDelay != null && seqType.soundMinDelay != null) {
                rate = seqType.soundMaxDelay!![frameId] + (random() * (seqType.soundMinDelay!![frameId] - seqType.soundMaxDelay!![frameId])).toInt()
            }

            val volume = if (seqType.frameSoundVolume == null) {
                255
            } else {
                seqType.frameSoundVolume!![frameId]
            }
            // Offset 0 means a non-positional sound heard only when the animating entity is the
            // local player.
            if (positionOffset == 0) {
                if (PlayerUpdate.localPlayer === entity) {
                    if (!seqType.vorbis) {
                        AreaSoundPlayer.playSoundSynth(volume, soundId, timesRepeat, 0, rate)
                    } else {
                        playSoundVorbis(timesRepeat, rate, false, volume, 0, soundId)
                    }
                }
            } else if (GamePreferences.uid!!.ambientSoundVolume!!.value != 0) {
                // Converts fine coordinates to tiles: subtract half a tile (256) then divide by
                // 512, so 768 gives tile 1.
                val sceneX = entity!!.x - 256 shr 9
                val sceneZ = entity.z - 256 shr 9
                // The local player's sounds use position 0 so they are treated as not positioned.
                val bitpackedPosition = if (PlayerUpdate.localPlayer === entity) {
                    0
                } else {
                    (entity.level shl 24) + (sceneX shl 16) + (sceneZ shl 8) + positionOffset
                }

                // Type 1 is synth and 2 vorbis for these positional entries.
                AreaSoundPlayer.AREA_SOUND_CACHE[AreaSoundPlayer.AREA_SOUND_CACHE_SIZE++] = Sound((if (seqType.vorbis) 2 else 1).toByte(), soundId, timesRepeat, 0, volume, bitpackedPosition, rate, entity)
            }
        }
    }

    @JvmStatic
    @OriginalMember(owner = "client!ui", name = "a", descriptor = "(ILclient!hg;I)V")
    public fun playInterfaceSequenceSound(
        @OriginalArg(0) animation: Int,
        @OriginalArg(1) seqType: SeqType?
    ) {
        // Interface animations ignore the position bits and always play at full volume 255 with no
        // delay.
        if (AreaSoundPlayer.AREA_SOUND_CACHE_SIZE < 50 && seqType != null && seqType.frameSounds != null && animation < seqType.frameSounds!!.size && seqType.frameSounds!![animation] != null) {
            val frame = seqType.frameSounds!![animation]!!
            var soundId = frame[0] shr 8
            if (seqType.frameSounds!![animation]!!.size > 1) {
                val soundIndex = (random() * seqType.frameSounds!![animation]!!.size).toInt()
                if (soundIndex > 0) {
                    soundId = seqType.frameSounds!![animation]!![soundIndex]
                }
            }

            val timesRepeated = frame[0] shr 5 and 7
            var rate = 256
            if (seqType.soundMaxDelay != null && seqType.soundMinDelay != null) {
                rate = Utils.randomLogUniform(seqType.soundMinDelay!![animation], seqType.soundMaxDelay!![animation])
            }

            if (seqType.vorbis) {
                playSoundVorbis(timesRepeated, rate, false, 255, 0, soundId)
            } else {
                AreaSoundPlayer.playSoundSynth(255, soundId, timesRepeated, 0, rate)
            }
        }
    }

    @JvmStatic
    @OriginalMember(owner = "client!wda", name = "b", descriptor = "(I)V")
    public fun updateSound() {
        SoundResourceManager.updateSongFade()
        SoundEffectPlayer.updatePlayers()
    }

    @JvmStatic
    @OriginalMember(owner = "client!fc", name = "e", descriptor = "(I)V")
    public fun initializeAudio() {
        PcmPlayerManager.init(GamePreferences.uid!!.monoStereo!!.value == 1)
        SoundEffectPlayer.jinglePlayer = PcmPlayerManager.createPcmPlayer(22050, GameShell.signLink, GameShell.gameCanvas as Component, 0)
        SoundEffectPlayer.setJingleStream(MidiPcmStream.getStream(null))

        GameSoundsPcmPlayer.aClass33_31 = PcmPlayerManager.createPcmPlayer(2048, GameShell.signLink, GameShell.gameCanvas as Component, 1)

        // The shared mixer must exist before it is attached and before any ambient sound adds
        // substreams to it.
        AmbientSound.gameSounds = PcmStreamMixer()
        GameSoundsPcmPlayer.aClass33_31!!.setCurrentPcmStream(AmbientSound.gameSounds)
        // Converts 22050 Hz effects to the device rate chosen by PcmPlayerManager.init, so it must
        // follow that call.
        SoundEffectPlayer.resampler = Resampler(22050, PcmPlayerManager.sampleRate)
        MidiChannelVolumeReset.resetChannelVolumes()
    }
}
