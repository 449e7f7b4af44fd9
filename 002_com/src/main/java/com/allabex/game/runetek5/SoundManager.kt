/*
 * Queues and plays the game's audio: one-shot voice-over and sound effects, sounds tied to
 * animation frames, and looping or randomly repeating ambient sounds whose volume and pan follow
 * the listener's position. Queued sounds become AreaSound entries in AreaSoundPlayer's shared
 * cache, and every method that queues one only does so while fewer than 50 entries are present.
 * Ambient sounds are attached directly as sub-streams of the shared mixer AmbientSound.gameSounds.
 * initializeAudio creates that mixer and SoundEffectPlayer.resampler, which later calls
 * dereference with !!, so it has to run first. reloadSoundSystem later restarts both players but
 * keeps the same mixer.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.midi.instrument.MusicSample
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.config.midi.AreaSound
import com.allabex.game.runetek5.sound.Resampler
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream
import com.allabex.game.runetek5.sound.pridalix.MidiPcmStream
import com.allabex.game.runetek5.sound.pridalix.PcmStreamMixer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.sound.player.song.SongPlayer


import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember


/**
 * Keeps no fields of its own; all state lives in AreaSoundPlayer's cache, SoundEffectPlayer's
 * players and resampler, AmbientSound.gameSounds and the AmbientSound objects passed in.
 */
public object SoundManager {

    /**
     * Queues a sound only when the matching volume preference is non-zero, loops is non-zero,
     * soundId is not -1 and the cache has room; otherwise the request is dropped without notice.
     */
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
        // The preference only decides whether the sound is queued; the volume stored in the entry
        // is the caller's argument.
        val value = if (voiceOver) PreferenceManager.preferences!!.voiceOverVolume!!.value else PreferenceManager.preferences!!.soundEffectVolume!!.value
        if (value != 0 && loops != 0 && AreaSoundPlayer.AREA_SOUND_CACHE_SIZE < 50 && soundId != -1) {
            // Type 3 marks voice-over, which resetSounds can stop, and type 2 marks other sounds;
            // position 0 and a null entity mean the sound is not placed in the world. The
            // post-increment writes the current free slot and then advances the count.
            AreaSoundPlayer.AREA_SOUND_CACHE[AreaSoundPlayer.AREA_SOUND_CACHE_SIZE++] = AreaSound((if (voiceOver) 3 else 2).toByte(), soundId, loops, delay, volume, 0, rate, null)
        }
    }

    /**
     * Called once per step for each ambient sound. It either creates or updates that sound's
     * streams, or tears them down when the listener is out of range. Loaded instruments, buffers
     * and streams are cached on positionedSound, so most calls only set volume and pan.
     */
    @JvmStatic
    @OriginalMember(owner = "client!gea", name = "a", descriptor = "(IIIIBLclient!hf;)V")
    public fun updateAmbientSound(
        @OriginalArg(0) step: Int,
        @OriginalArg(1) absX: Int,
        @OriginalArg(2) level: Int,
        @OriginalArg(3) absZ: Int,
        @OriginalArg(5) positionedSound: AmbientSound?
    ) {
        if (positionedSound!!.soundEffectId == -1 && positionedSound.ambientSoundGroupIds == null) {
            return
        }

        // hearDistance adds the X and Z gaps from the listener to the sound's rectangle, so it is
        // 0 inside the rectangle. For example, 300 past absEndX and 100 before absStartY gives
        // 400.
        var hearDistance = 0
        // Multiplication binds tighter than shr, so 255 * 128 gives 32640, and shifting right by 8
        // gives 127.
        val preferredVolume = positionedSound.ambientSoundVolume * PreferenceManager.preferences!!.ambientSoundVolume!!.value shr 8
        if (positionedSound.absEndX < absX) {
            hearDistance = absX - positionedSound.absEndX
        } else if (absX < positionedSound.absStartX) {
            hearDistance = positionedSound.absStartX - absX
        }
        if (positionedSound.absEndY < absZ) {
            hearDistance += absZ - positionedSound.absEndY
        } else if (positionedSound.absStartY > absZ) {
            hearDistance += positionedSound.absStartY - absZ
        }

        // Everything within 256 units of the rectangle counts as full volume. The sound is audible
        // while the remaining distance is at most ambientSoundMinHearDistance, the preference is
        // non-zero and the plane matches. A minHearDistance of 0 silences the sound, which also
        // keeps the division below from dividing by zero.
        if (positionedSound.ambientSoundMinHearDistance != 0 && positionedSound.ambientSoundMinHearDistance >= hearDistance - 256 && PreferenceManager.preferences!!.ambientSoundVolume!!.value != 0 && positionedSound.plane == level) {
            hearDistance -= 256
            if (hearDistance < 0) {
                hearDistance = 0
            }

            // Falls off linearly. With minHearDistance 1024, a distance of 512 and a preferred
            // volume of 127, the result is 512 * 127 / 1024 = 63.
            val volume = (positionedSound.ambientSoundMinHearDistance - hearDistance) * preferredVolume / positionedSound.ambientSoundMinHearDistance
            val localPlayer = PlayerUpdate.MY_PLAYER!!
            localPlayer.size
            // 8192 is the centre, and it is kept when the listener stands exactly at the
            // rectangle's midpoint.
            var panValue = 8192
            val deltaX = (positionedSound.absStartX + positionedSound.absEndX) / 2 - absX
            val deltaZ = (positionedSound.absStartY + positionedSound.absEndY) / 2 - absZ
            if (deltaX != 0 || deltaZ != 0) {
                // radians scaled to the 16384-unit angle circle, relative to the camera yaw
                var relativeAngle = (-Camera.cameraRoll - (Math.atan2(deltaX.toDouble(), deltaZ.toDouble()) * 2607.5945876176133).toInt() - 4096) and 0x3FFF
                // Folds the angle into 0..8192, so directions mirrored across the view axis get
                // the same pan.
                if (relativeAngle > 8192) {
                    relativeAngle = 16384 - relativeAngle
                }

                var panSpread = 0
                // The spread widens linearly from 8192 at distance 0 to 16384 at distance 4096 and
                // beyond. For example, a distance of 2048 gives 12288.
                panSpread = if (hearDistance <= 0) {
                    8192
                } else if (hearDistance < 4096) {
                    8192 + hearDistance * 8192 / 4096
                } else {
                    16384
                }

                // shr binds looser than minus, so this is (16384 - spread) / 2 + spread * angle /
                // 8192. A spread of 8192 keeps the pan within 4096..12288, while 16384 allows
                // 0..16384.
                panValue = (16384 - panSpread shr 1) + panSpread * relativeAngle / 8192
            }

            var soundStream: AreaSoundStream? = null
            // An existing stream is only retuned. Note that here it receives volume without the
            // shl 6 scaling used when a stream is created.
            if (positionedSound.soundEffect != null) {
                positionedSound.soundEffect!!.setVolume(volume)
                positionedSound.soundEffect!!.setPanPosition(panValue)
            } else if (positionedSound.soundEffectId >= 0) {
                // Both delays at 256 mean the sound plays at the unchanged rate of 256.
                val rate = if (positionedSound.minDelay == 256 && positionedSound.maxDelay == 256) {
                    256
                } else {
                    MathUtils.calculateSampleRate(positionedSound.maxDelay, positionedSound.minDelay)
                }

                if (positionedSound.instrumentSoundEffect) {
                    if (positionedSound.instrumentEffect == null) {
                        // Each lazy load stays null when it fails, so the next call retries it.
                        positionedSound.instrumentEffect = MusicSample.list(Resource.MIDI_INSTRUMENT!!, positionedSound.soundEffectId)
                    }

                    if (positionedSound.instrumentEffect != null) {
                        if (positionedSound.soundEffectBuffer == null) {
                            positionedSound.soundEffectBuffer = positionedSound.instrumentEffect!!.getAudioBuffer()
                        }

                        if (positionedSound.soundEffectBuffer != null) {
                            // volume shl 6 scales the value for the stream, so 63 becomes 4032.
                            soundStream = positionedSound.soundEffectBuffer!!.getStream(rate, volume shl 6, panValue)
                            // A loop count of -1, unlike the 0 given to group sounds. The stream
                            // is stored in soundEffect so later calls take the retune branch
                            // above.
                            soundStream!!.setNumLoops(-1)
                            AmbientSound.gameSounds!!.addSubStream(soundStream)
                            positionedSound.soundEffect = soundStream
                        }
                    }
                } else {
                    // The synth path keeps no buffer. The effect is fetched and resampled again
                    // whenever the stream has to be recreated.
                    val synthSound = SoundEffectPlayer.getSoundEffect(Resource.SOUND_EFFECT!!, positionedSound.soundEffectId, 0)
                    if (synthSound != null) {
                        val variableRateSoundPacket = synthSound.mixedAudio.resample(SoundEffectPlayer.resampler!!)
                        val soundStream2 = variableRateSoundPacket!!.getStream(rate, volume shl 6, panValue)!!
                        soundStream2.setNumLoops(-1)
                        AmbientSound.gameSounds!!.addSubStream(soundStream2)
                        positionedSound.soundEffect = soundStream2
                    }
                }
            }

            // While the group stream reports that it is linked, only its volume and pan change.
            // Once it does not, all three fields are cleared, and the countdown resumes on the
            // next call.
            if (positionedSound.ambientSoundGroupStream != null) {
                positionedSound.ambientSoundGroupStream!!.setVolume(volume)
                positionedSound.ambientSoundGroupStream!!.setPanPosition(panValue)
                if (positionedSound.ambientSoundGroupStream!!.isLinked()) {
                    return
                }

                positionedSound.ambientSoundInstrument = null
                positionedSound.soundGroupBuffer = null
                positionedSound.ambientSoundGroupStream = null
            } else if (positionedSound.ambientSoundGroupIds != null) {
                // The countdown keeps running while the listener is in range. If no stream could
                // be started, it stays at 0 or below, so the next call tries again.
                positionedSound.stepsUntilNextSound -= step
                if (positionedSound.stepsUntilNextSound <= 0) {
                    val rate = if (positionedSound.minDelay == 256 && positionedSound.maxDelay == 256) {
                        256
                    } else {
                        // The rate is chosen at random between maxDelay and minDelay for each
                        // play.
                        positionedSound.maxDelay + (Math.random() * (positionedSound.minDelay - positionedSound.maxDelay)).toInt()
                    }

                    if (positionedSound.instrumentAmbientSound) {
                        // The instrument choice is cached until the stream ends, so a failed
                        // buffer load retries the same group entry.
                        if (positionedSound.ambientSoundInstrument == null) {
                            // Pick a random entry of the group; Math.random() below 1 keeps the index
                            // within the array.
                            val soundIndex = (positionedSound.ambientSoundGroupIds!!.size * Math.random()).toInt()
                            positionedSound.ambientSoundInstrument = MusicSample.list(Resource.MIDI_INSTRUMENT!!, positionedSound.ambientSoundGroupIds!![soundIndex])
                        }

                        if (positionedSound.ambientSoundInstrument != null) {
                            if (positionedSound.soundGroupBuffer == null) {
                                positionedSound.soundGroupBuffer = positionedSound.ambientSoundInstrument!!.getAudioBuffer()
                            }

                            if (positionedSound.soundGroupBuffer != null) {
                                soundStream = positionedSound.soundGroupBuffer!!.getStream(rate, volume shl 6, panValue)
                                soundStream!!.setNumLoops(0)
                                AmbientSound.gameSounds!!.addSubStream(soundStream)
                                positionedSound.ambientSoundGroupStream = soundStream
                                // The next play comes after a random number of steps from
                                // soundMinStep up to, but excluding, soundMaxStep.
                                positionedSound.stepsUntilNextSound = ((positionedSound.soundMaxStep - positionedSound.soundMinStep) * Math.random()).toInt() + positionedSound.soundMinStep
                                return
                            }
                        }
                    } else {
                        // Unlike the instrument path, a new group entry is picked at random for
                        // every play.
                        val soundIndex = (Math.random() * positionedSound.ambientSoundGroupIds!!.size).toInt()
                        val synthSound2 = SoundEffectPlayer.getSoundEffect(Resource.SOUND_EFFECT!!, positionedSound.ambientSoundGroupIds!![soundIndex], 0)
                        if (synthSound2 != null) {
                            val variableRateSoundPacket2 = synthSound2.mixedAudio.resample(SoundEffectPlayer.resampler!!)
                            val soundStream3 = variableRateSoundPacket2!!.getStream(rate, volume shl 6, panValue)!!
                            soundStream3.setNumLoops(0)
                            AmbientSound.gameSounds!!.addSubStream(soundStream3)
                            positionedSound.stepsUntilNextSound = ((positionedSound.soundMaxStep - positionedSound.soundMinStep) * Math.random()).toInt() + positionedSound.soundMinStep
                            positionedSound.ambientSoundGroupStream = soundStream3
                            return
                        }
                    }
                }
            }
        } else {
            // Out of range: the streams leave the mixer and the cached loads are dropped, so
            // coming back in range rebuilds them. stepsUntilNextSound is left unchanged.
            if (positionedSound.soundEffect != null) {
                AmbientSound.gameSounds!!.removeSubStream(positionedSound.soundEffect!!)
                positionedSound.soundEffectBuffer = null
                positionedSound.soundEffect = null
                positionedSound.instrumentEffect = null
            }

            if (positionedSound.ambientSoundGroupStream != null) {
                AmbientSound.gameSounds!!.removeSubStream(positionedSound.ambientSoundGroupStream!!)
                positionedSound.ambientSoundGroupStream = null
                positionedSound.ambientSoundInstrument = null
                positionedSound.soundGroupBuffer = null
            }
        }
    }

    /**
     * Changes cache entries in place and never lowers AREA_SOUND_CACHE_SIZE, so stopped entries
     * keep their slots.
     */
    @JvmStatic
    @OriginalMember(owner = "client!cb", name = "b", descriptor = "(I)V")
    public fun resetSounds() {
        for (i in 0 until AreaSoundPlayer.AREA_SOUND_CACHE_SIZE) {
            val sound = AreaSoundPlayer.AREA_SOUND_CACHE[i]
            // Only voice-over entries are stopped: a playing one is removed from the mixer, a
            // not-yet-started one gets delay -99999, far below every removal bound.
            if (sound!!.type.toInt() == 3) {
                if (sound.areaSoundStream == null) {
                    sound.delay = -99999
                } else {
                    AmbientSound.gameSounds!!.removeSubStream(sound.areaSoundStream!!)
                }
            }
        }
    }

    /**
     * Shuts the players down and starts them again with the same settings as initializeAudio,
     * picking up a new mono or stereo preference. It relies on initializeAudio having created
     * AmbientSound.gameSounds.
     */
    @JvmStatic
    @OriginalMember(owner = "client!as", name = "a", descriptor = "(I)V")
    public fun reloadSoundSystem() {
        SoundEffectPlayer.shutdownPlayers()

        PcmPlayerManager.setStereo(PreferenceManager.preferences!!.monoStereo!!.value == 1)
        SoundEffectPlayer.jinglePlayer = PcmPlayerManager.start(0, 22050)
        SoundEffectPlayer.setJingleStream(MidiPcmStream.getStream(null))

        SoundEffectPlayer.soundEffectPlayer = PcmPlayerManager.start(1, 2048)
        // The existing mixer is reattached, so ambient streams already added to it stay in place.
        SoundEffectPlayer.soundEffectPlayer!!.setCurrentPcmStream(AmbientSound.gameSounds)
    }

    /**
     * Plays or queues the sound attached to frameId of seqType. Frames with no sound entry, or an
     * out-of-range frameId, are ignored.
     */
    @JvmStatic
    @OriginalMember(owner = "client!vp", name = "a", descriptor = "(Lclient!ga;ILclient!hg;I)V")
    public fun playSequenceSound(
        @OriginalArg(0) entity: SceneGraphEntity?,
        @OriginalArg(1) frameId: Int,
        @OriginalArg(2) seqType: SeqType?
    ) {
        if (AreaSoundPlayer.AREA_SOUND_CACHE_SIZE < 50 && seqType != null && seqType.frameSounds != null && frameId < seqType.frameSounds!!.size && seqType.frameSounds!![frameId] != null) {
            // packed as: sound id in bits 8+, repeat count in bits 5-7, position offset in bits 0-4
            val frame = seqType.frameSounds!![frameId]!!
            // For example, an entry of 316004 decodes to sound 1234, 3 repeats and offset 4.
            var soundId = frame[0] shr 8
            val timesRepeat = frame[0] shr 5 and 7
            if (seqType.frameSounds!![frameId]!!.size > 1) {
                val soundIndex = (seqType.frameSounds!![frameId]!!.size * Math.random()).toInt()
                // A random index of 0 keeps the decoded id. Any other index uses the raw array
                // entry as the id, without the shift.
                if (soundIndex > 0) {
                    soundId = seqType.frameSounds!![frameId]!![soundIndex]
                }
            }

            val positionOffset = frame[0] and 31
            var rate = 256
            if (seqType.soundMaxDelay != null && seqType.soundMinDelay != null) {
                // The rate is chosen at random between this frame's max and min delay.
                rate = seqType.soundMaxDelay!![frameId] + (Math.random() * (seqType.soundMinDelay!![frameId] - seqType.soundMaxDelay!![frameId])).toInt()
            }

            val volume = if (seqType.frameSoundVolume == null) {
                255
            } else {
                seqType.frameSoundVolume!![frameId]
            }
            // Offset 0 means a non-positioned sound that plays only for the local player. Such a
            // sound from any other entity is skipped.
            if (positionOffset == 0) {
                if (PlayerUpdate.MY_PLAYER === entity) {
                    if (!seqType.vorbis) {
                        AreaSoundPlayer.playSoundSynth(soundId, timesRepeat, 0, volume, rate)
                    } else {
                        playSoundVorbis(timesRepeat, rate, false, volume, 0, soundId)
                    }
                }
            } else if (PreferenceManager.preferences!!.ambientSoundVolume!!.value != 0) {
                // Converts the absolute coordinate to a tile index. For example, 1792 - 256 =
                // 1536, and 1536 shr 9 = 3.
                val sceneX = entity!!.absolutePosition.coords.x.toInt() - 256 shr 9
                val sceneZ = entity.absolutePosition.coords.z.toInt() - 256 shr 9
                // The local player's sounds get position 0. For other entities, plane, tile X,
                // tile Z and the offset are packed into one Int, in bytes from high to low.
                val bitpackedPosition = if (PlayerUpdate.MY_PLAYER === entity) {
                    0
                } else {
                    (entity.plane.toInt() shl 24) + (sceneX shl 16) + (sceneZ shl 8) + positionOffset
                }

                // Type 2 is used for vorbis and type 1 for synth, and the entity is stored with
                // the entry.
                AreaSoundPlayer.AREA_SOUND_CACHE[AreaSoundPlayer.AREA_SOUND_CACHE_SIZE++] = AreaSound((if (seqType.vorbis) 2 else 1).toByte(), soundId, timesRepeat, 0, volume, bitpackedPosition, rate, entity)
            }
        }
    }

    /**
     * Uses the same packed frame format as playSequenceSound, but ignores the position bits and
     * always plays at volume 255 with no entity.
     */
    @JvmStatic
    @OriginalMember(owner = "client!ui", name = "a", descriptor = "(ILclient!hg;I)V")
    public fun playInterfaceSequenceSound(
        @OriginalArg(0) animation: Int,
        @OriginalArg(1) seqType: SeqType?
    ) {
        if (AreaSoundPlayer.AREA_SOUND_CACHE_SIZE < 50 && seqType != null && seqType.frameSounds != null && animation < seqType.frameSounds!!.size && seqType.frameSounds!![animation] != null) {
            val frame = seqType.frameSounds!![animation]!!
            var soundId = frame[0] shr 8
            if (seqType.frameSounds!![animation]!!.size > 1) {
                val soundIndex = (Math.random() * seqType.frameSounds!![animation]!!.size).toInt()
                if (soundIndex > 0) {
                    soundId = seqType.frameSounds!![animation]!![soundIndex]
                }
            }

            val timesRepeated = frame[0] shr 5 and 7
            var rate = 256
            if (seqType.soundMaxDelay != null && seqType.soundMinDelay != null) {
                // The rate comes from MathUtils.calculateSampleRate, as the ambient sound effects
                // do, rather than the inline random used in playSequenceSound.
                rate = MathUtils.calculateSampleRate(seqType.soundMaxDelay!![animation], seqType.soundMinDelay!![animation])
            }

            if (seqType.vorbis) {
                playSoundVorbis(timesRepeated, rate, false, 255, 0, soundId)
            } else {
                AreaSoundPlayer.playSoundSynth(soundId, timesRepeated, 0, 255, rate)
            }
        }
    }

    /**
     * Advances the song fade and then lets SoundEffectPlayer update its players.
     */
    @JvmStatic
    @OriginalMember(owner = "client!wda", name = "b", descriptor = "(I)V")
    public fun updateSound() {
        StaticMethods.updateSongFade()
        SoundEffectPlayer.updatePlayers()
    }

    /**
     * Must run before updateAmbientSound, resetSounds and reloadSoundSystem, because those
     * dereference AmbientSound.gameSounds with !!. The sound paths also dereference
     * SoundEffectPlayer.resampler this way.
     */
    @JvmStatic
    @OriginalMember(owner = "client!fc", name = "e", descriptor = "(I)V")
    public fun initializeAudio() {
        PcmPlayerManager.setStereo(PreferenceManager.preferences!!.monoStereo!!.value == 1)
        SoundEffectPlayer.jinglePlayer = PcmPlayerManager.start(0, 22050)
        SoundEffectPlayer.setJingleStream(MidiPcmStream.getStream(null))

        SoundEffectPlayer.soundEffectPlayer = PcmPlayerManager.start(1, 2048)

        // Creates the single mixer that receives every ambient and queued stream, and hands it to
        // the sound effect player.
        AmbientSound.gameSounds = PcmStreamMixer()
        SoundEffectPlayer.soundEffectPlayer!!.setCurrentPcmStream(AmbientSound.gameSounds)
        // Converts from 22050 to the rate reported by PcmPlayerManager; it is built only after
        // both players have been started.
        SoundEffectPlayer.resampler = Resampler(22050, PcmPlayerManager.sampleRate)
        SongPlayer.resetChannelVolumes()
    }
}
