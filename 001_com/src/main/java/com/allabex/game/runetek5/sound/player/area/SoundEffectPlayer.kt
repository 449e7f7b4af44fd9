/*
 * Drives the client's audio output by starting, cycling and shutting down two PCM players: one
 * carries a MIDI stream for music and jingles, and one carries the shared AmbientSound.gameSounds
 * mixer. On each update, updateAllAmbientSounds walks the loc, NPC and player ambient sound lists.
 * For NPC and player entries it first refreshes the sound id, the bounding box and the plane from
 * the entity's movement sequence and position. Every entry then goes to updateAmbientSound, which
 * works out a distance-based volume and a camera-relative pan, and starts, adjusts or stops a
 * looping effect and a randomly timed group effect. initializeAudio must run before any ambient
 * update or jingle, because those paths dereference the players, the mixer and the resampler it
 * creates with !!.
 */
package com.allabex.game.runetek5.sound.player.area

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.midi.SongReference
import com.allabex.game.runetek5.config.midi.SoundEffect
import com.allabex.game.runetek5.config.midi.instrument.MusicSample
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.sound.CinematicSoundCheck
import com.allabex.game.runetek5.sound.Resampler
import com.allabex.game.runetek5.sound.SoundEffectCache
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.ambience.Soundscape
import com.allabex.game.runetek5.sound.combat.CombatSfx
import com.allabex.game.runetek5.sound.footsteps.Footsteps
import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream
import com.allabex.game.runetek5.sound.pridalix.AudioBufferStream
import com.allabex.game.runetek5.sound.pridalix.MidiPcmStream
import com.allabex.game.runetek5.sound.pridalix.MixedAudioStream
import com.allabex.game.runetek5.sound.pridalix.PcmStream
import com.allabex.game.runetek5.sound.pridalix.PcmStreamMixer
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.vardomain.VarProviders

/**
 * All state lives in mutable JVM static fields, so every caller shares one set of players, streams
 * and mixers.
 */
object SoundEffectPlayer {

    /**
     * Started by PcmPlayerManager.start(0, 22050) and given the MIDI stream in setJingleStream;
     * the jingle path uses it with !!, so it must be set first.
     */
    @JvmField
    var jinglePlayer: PcmPlayer? = null

    /**
     * Started by PcmPlayerManager.start(1, 2048) and fed AmbientSound.gameSounds, so every
     * ambient, NPC and player effect added to that mixer is heard through this player.
     */
    @JvmField
    var soundEffectPlayer: PcmPlayer? = null

    /**
     * Converts from 22050 to PcmPlayerManager.sampleRate. Non-group ambient effects need it
     * through SoundEffectCache.resampled and force it with !!, so it must exist before ambient
     * updates run.
     */
    @JvmField
    var resampler: Resampler? = null

    /**
     * Set once a jingle starts; while it is true, further jingles skip saving and duplicating the
     * current MIDI stream.
     */
    @JvmField
    var soundJinglePlaying = false

    /**
     * The MIDI stream that was current when the first jingle started, kept before the primary
     * sound is cleared.
     */
    @JvmField
    var jingleStream: MidiPcmStream? = null

    /**
     * Optional mixer for sounds that have an emittingLoc; when it is null those sounds fall back
     * to gameSounds (see ambientMixer).
     */
    @JvmField
    var locSoundMixer: PcmStreamMixer? = null

    /**
     * Optional per-loc gain hook, called with the sound and its current volume. Its result is
     * applied as volume * result shr 8, so 256 leaves the volume unchanged and 128 halves it.
     */
    @JvmField
    var locSoundGain: ((AmbientSound, Int) -> Int)? = null

    /**
     * Picks the mixer a new stream is added to: locSoundMixer for loc-emitted sounds when it is
     * set, otherwise the shared gameSounds mixer.
     */
    private fun ambientMixer(as_: AmbientSound): PcmStreamMixer {
        return (if (as_.emittingLoc != null) locSoundMixer else null) ?: AmbientSound.gameSounds!!
    }

    @JvmStatic
    fun setMusicVolume(volume: Int) {
        // While the song load state is non-zero the volume is only stored in
        // AreaSoundPlayer.SOUND_LEVEL; otherwise it goes straight to the current MIDI stream.
        if (SoundResourceManager.songLoadState != 0) {
            AreaSoundPlayer.SOUND_LEVEL = volume
        } else {
            val stream = getCurrentMidiStream()
            stream.setMusicVolume(volume)
        }
    }

    @JvmStatic
    fun getSoundEffect(resource: Js5ResourceProvider, archiveId: Int, fileId: Int): SoundEffect? {
        val soundEffectData = resource.getFile(archiveId, fileId)
        return soundEffectData?.let { SoundEffect(Packet(it)) }
    }

    @JvmStatic
    fun updateAllAmbientSounds(plane: Int, absX: Int, absZ: Int, step: Int) {
        // Loc sounds have fixed positions, so they are updated as they are with no sequence or
        // bounds refresh.
        var currentEntry: Node<*>? = AmbientSound.LOC_AMBIENT_SOUNDS.getFirst()
        while (currentEntry is AmbientSound) {
            updateAmbientSound(currentEntry, plane, absX, absZ, step)
            currentEntry = AmbientSound.LOC_AMBIENT_SOUNDS.next()
        }

        currentEntry = AmbientSound.NPC_AMBIENT_SOUNDS.first
        while (currentEntry is AmbientSound) {
            val as_ = currentEntry
            val bastype = as_.npcEntity!!.getBastype()
            val seqId = as_.npcEntity!!.movingSequence.id
            // Classifies the movement sequence: 0 when there is none or it hasType, 2 for any
            // running id of the base type, 3 for any teleport id, and 1 for anything else.
            // getSoundEffectId uses the same branches to choose the sound.
            var seqType: Byte = 1
            if (seqId != -1 && !as_.npcEntity!!.movingSequence.hasType) {
                if (seqId == bastype.runningSequence || seqId == bastype.runDir3 || seqId == bastype.runDir1 || seqId == bastype.runDir2) {
                    seqType = 2
                } else if (seqId == bastype.teleportSequence || seqId == bastype.teleDir3 || seqId == bastype.teleDir1 || seqId == bastype.teleDir2) {
                    seqType = 3
                }
            } else {
                seqType = 0
            }

            // Sound selection only reruns when the movement class changes, so a steady gait does
            // not reload the effect on every update.
            if (seqType != as_.animationType) {
                val soundId = getSoundEffectId(as_.npcEntity!!)
                var definition = as_.npcEntity!!.definitions
                if (definition != null && definition.alternativeIds != null) {
                    // Multi-NPC definitions resolve through the player's varps; when that gives
                    // null the base definition is kept, so the NPC still has a volume and
                    // instrument flag.
                    val nonNullDefinition = definition.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER)
                    definition = nonNullDefinition ?: definition
                }

                // With no definition or no sound for this movement, the entry is cleared. A stream
                // that is already playing is left in place here and is handled by
                // updateAmbientSound.
                if (definition == null || soundId == -1) {
                    as_.soundEffectId = -1
                    as_.instrumentSoundEffect = false
                    as_.animationType = seqType
                } else if (soundId == as_.soundEffectId && as_.instrumentSoundEffect == definition.instrumentSoundEffect) {
                    as_.animationType = seqType
                    as_.ambientSoundVolume = definition.ambientSoundVolume
                } else {
                    // A different sound fades the old stream by 512 per update. animationType is
                    // not updated until the stream is removed, so this branch runs again on the
                    // next update. For example, volume 1200 needs three updates (688, 176, then
                    // -336) before the swap.
                    var replay = false
                    if (as_.soundEffect != null) {
                        as_.ambientSoundVolume -= 512
                        if (as_.ambientSoundVolume <= 0) {
                            AmbientSound.gameSounds!!.removeSubStream(as_.soundEffect as PcmStream)
                            as_.soundEffect = null
                            replay = true
                        }
                    } else {
                        replay = true
                    }

                    if (replay) {
                        as_.ambientSoundVolume = definition.ambientSoundVolume
                        // Clearing the cached buffer and instrument makes updateAmbientSound load
                        // the new sound id on its next pass, since soundEffect is now null.
                        as_.soundEffectBuffer = null
                        as_.instrumentEffect = null
                        as_.soundEffectId = soundId
                        as_.instrumentSoundEffect = definition.instrumentSoundEffect
                        as_.animationType = seqType
                    }
                }
            }

            // The box runs from the entity's position to position + size shl 8 on both axes; a
            // size 2 NPC at x 3200 spans x 3200 to 3712.
            val absPosition = as_.npcEntity!!.getAbsolutePosition().coords
            as_.absStartX = absPosition.x.toInt()
            as_.absEndX = as_.absStartX + (as_.npcEntity!!.size shl 8)
            as_.absStartY = absPosition.z.toInt()
            as_.absEndY = as_.absStartY + (as_.npcEntity!!.size shl 8)
            as_.plane = as_.npcEntity!!.plane.toInt()
            updateAmbientSound(as_, plane, absX, absZ, step)
            currentEntry = AmbientSound.NPC_AMBIENT_SOUNDS.next()
        }

        // Same steps as the NPC loop, but the sound ids, volume and instrument flag come straight
        // from the PlayerEntity and there is no definition lookup.
        currentEntry = AmbientSound.PLAYER_AMBIENT_SOUNDS.first()
        while (currentEntry is AmbientSound) {
            val as_ = currentEntry
            val bastype = as_.playerEntity!!.getBastype()
            val seqId = as_.playerEntity!!.movingSequence.id
            var seqType: Byte = 1
            if (seqId != -1 && !as_.playerEntity!!.movingSequence.hasType) {
                if (seqId == bastype.runningSequence || seqId == bastype.runDir3 || seqId == bastype.runDir1 || seqId == bastype.runDir2) {
                    seqType = 2
                } else if (seqId == bastype.teleportSequence || seqId == bastype.teleDir3 || seqId == bastype.teleDir1 || seqId == bastype.teleDir2) {
                    seqType = 3
                }
            } else {
                seqType = 0
            }

            if (seqType != as_.animationType) {
                val soundId = getSoundEffectId(as_.playerEntity!!)
                // When the id or the instrument flag differs, the old stream fades out by 512 per
                // update before the new id is adopted. animationType stays stale until then, so
                // the check repeats.
                if (soundId != as_.soundEffectId || as_.playerEntity!!.instrumentSoundEffect != as_.instrumentSoundEffect) {
                    var toLoad = false
                    if (as_.soundEffect != null) {
                        as_.ambientSoundVolume -= 512
                        if (as_.ambientSoundVolume <= 0) {
                            AmbientSound.gameSounds!!.removeSubStream(as_.soundEffect as PcmStream)
                            as_.soundEffect = null
                            toLoad = true
                        }
                    } else {
                        toLoad = true
                    }

                    if (toLoad) {
                        as_.ambientSoundVolume = as_.playerEntity!!.ambientSoundVolume
                        as_.soundEffectBuffer = null
                        as_.instrumentEffect = null
                        as_.soundEffectId = soundId
                        as_.instrumentSoundEffect = as_.playerEntity!!.instrumentSoundEffect
                        as_.animationType = seqType
                    }
                } else {
                    as_.ambientSoundVolume = as_.playerEntity!!.ambientSoundVolume
                    as_.animationType = seqType
                }
            }

            val absPosition = as_.playerEntity!!.getAbsolutePosition().coords
            as_.absStartX = absPosition.x.toInt()
            as_.absEndX = as_.absStartX + (as_.playerEntity!!.size shl 8)
            as_.absStartY = absPosition.z.toInt()
            as_.absEndY = as_.absStartY + (as_.playerEntity!!.size shl 8)
            as_.plane = as_.playerEntity!!.plane.toInt()
            updateAmbientSound(as_, plane, absX, absZ, step)
            currentEntry = AmbientSound.PLAYER_AMBIENT_SOUNDS.next()
        }
    }

    @JvmStatic
    fun updateAmbientSound(ambientSound: AmbientSound, plane: Int, absX: Int, absY: Int, step: Int) {
        if (ambientSound.soundEffectId != -1 || ambientSound.ambientSoundGroupIds != null) {
            var hearDistance = 0
            val soundVolume = ambientSound.ambientSoundVolume
            val ambientSoundVolume = PreferenceManager.preferences!!.ambientSoundVolume
            // The entry volume is first scaled by the ambient volume preference (value shr 8) and
            // then passed through Soundscape.locVolume.
            var volume = Soundscape.locVolume(ambientSound, soundVolume * ambientSoundVolume!!.getValue() shr 8)

            // hearDistance adds the gap outside the box on each axis and is zero inside it. With a
            // box at x 500..756 and y 300..556, a listener at (1000, 200) gets 244 + 100 = 344.
            if (absX > ambientSound.absEndX) {
                hearDistance += absX - ambientSound.absEndX
            } else if (absX < ambientSound.absStartX) {
                hearDistance += ambientSound.absStartX - absX
            }

            if (absY > ambientSound.absEndY) {
                hearDistance += absY - ambientSound.absEndY
            } else if (absY < ambientSound.absStartY) {
                hearDistance += ambientSound.absStartY - absY
            }

            // Audible only if the distance, less a 256 margin, is within
            // ambientSoundMinHearDistance, the preference is non-zero and the planes match;
            // otherwise the else branch tears both streams down.
            if (ambientSound.ambientSoundMinHearDistance != 0 && hearDistance - 256 <= ambientSound.ambientSoundMinHearDistance && PreferenceManager.preferences!!.ambientSoundVolume!!.getValue() != 0 && ambientSound.plane == plane) {
                hearDistance -= 256
                if (hearDistance < 0) {
                    hearDistance = 0
                }

                // When min is below max the range falls back to min. Past max the volume falls off
                // linearly. With min 2048, max 1024 and distance 1536, the volume is multiplied by
                // (1024 - 512) / 1024, which halves it.
                var hearRange = ambientSound.ambientSoundMinHearDistance - ambientSound.ambientSoundMaxHearDistance
                if (hearRange < 0) {
                    hearRange = ambientSound.ambientSoundMinHearDistance
                }

                if (hearDistance - ambientSound.ambientSoundMaxHearDistance > 0 && hearRange > 0) {
                    volume = volume * (hearRange - (hearDistance - ambientSound.ambientSoundMaxHearDistance)) / hearRange
                }

                if (locSoundGain != null && ambientSound.emittingLoc != null) {
                    volume = volume * locSoundGain!!.invoke(ambientSound, volume) shr 8
                }

                val player = PlayerUpdate.MY_PLAYER
                player!!.size
                // 8192 is kept as the pan when the listener is exactly at the box centre, where
                // atan2 has no direction.
                var panValue = 8192
                val deltaX = (ambientSound.absStartX + ambientSound.absEndX) / 2 - absX
                val deltaY = (ambientSound.absStartY + ambientSound.absEndY) / 2 - absY
                if (deltaX != 0 || deltaY != 0) {
                    // Pan follows the direction to the sound relative to the camera, spreading wider with distance
                    var angle = (-Camera.cameraRoll - (Math.atan2(deltaX.toDouble(), deltaY.toDouble()) * 2607.5945876176133).toInt() - 4096) and 16383
                    // The mask keeps the angle in 0..16383, and this fold maps it onto 0..8192 so
                    // that mirrored directions share a pan.
                    if (angle > 8192) {
                        angle = 16384 - angle
                    }

                    // Width grows linearly from 8192 at distance 0 to 16384 at 4096 and beyond. At
                    // distance 2048 it is 12288, so pan = angle * 1.5 + 2048, which ranges over
                    // 2048..14336. At distance 0 the pan stays within 4096..12288.
                    var stereoWidth: Int
                    if (hearDistance <= 0) {
                        stereoWidth = 8192
                    } else if (hearDistance >= 4096) {
                        stereoWidth = 16384
                    } else {
                        stereoWidth = (hearDistance shl 13) / 4096 + 8192
                    }

                    val sideWidth = 16384 - stereoWidth
                    panValue = angle * stereoWidth / 8192 + (sideWidth shr 1)
                }

                var audioStream: AudioBufferStream? = null
                var soundEffectStream: MixedAudioStream? = null
                if (ambientSound.soundEffect == null) {
                    if (ambientSound.soundEffectId >= 0) {
                        var sampleRate: Int
                        // 256 is used directly when both delays are 256; otherwise the rate comes
                        // from MathUtils.calculateSampleRate using the two delays.
                        if (ambientSound.minDelay == 256 && ambientSound.maxDelay == 256) {
                            sampleRate = 256
                        } else {
                            sampleRate = MathUtils.calculateSampleRate(ambientSound.maxDelay, ambientSound.minDelay)
                        }

                        if (ambientSound.instrumentSoundEffect) {
                            // The instrument and its buffer are cached on the entry, so a failed
                            // load is retried on later updates and a successful one is not
                            // repeated.
                            if (ambientSound.instrumentEffect == null) {
                                val instrumentEffectData = Resource.MIDI_INSTRUMENT!!
                                ambientSound.instrumentEffect = MusicSample.list(instrumentEffectData, ambientSound.soundEffectId)
                            }

                            if (ambientSound.instrumentEffect != null) {
                                if (ambientSound.soundEffectBuffer == null) {
                                    ambientSound.soundEffectBuffer = ambientSound.instrumentEffect!!.getAudioBuffer()
                                }

                                if (ambientSound.soundEffectBuffer != null) {
                                    audioStream = ambientSound.soundEffectBuffer!!.getStream(sampleRate, volume shl 6, panValue) as AudioBufferStream
                                    // The looping effect is set to -1 loops, unlike group sounds,
                                    // which use 0 and are dropped once they finish.
                                    audioStream.setNumLoops(-1)
                                    ambientMixer(ambientSound).addSubStream(audioStream as PcmStream)
                                    ambientSound.soundEffect = audioStream as AreaSoundStream
                                }
                            }
                        } else {
                            val effectProvider = Resource.SOUND_EFFECT!!
                            val mixedAudio = SoundEffectCache.resampled(effectProvider, ambientSound.soundEffectId, 0, false, resampler!!)
                            if (mixedAudio != null) {
                                soundEffectStream = mixedAudio.getStream(sampleRate, volume shl 6, panValue) as MixedAudioStream
                                soundEffectStream.setNumLoops(-1)
                                ambientMixer(ambientSound).addSubStream(soundEffectStream as PcmStream)
                                ambientSound.soundEffect = soundEffectStream as AreaSoundStream
                            }
                        }
                    }
                } else {
                    // An existing stream is not rebuilt; only its volume and pan follow the
                    // listener.
                    ambientSound.soundEffect!!.setVolumeWithShift(volume)
                    ambientSound.soundEffect!!.setPanPosition(panValue)
                }

                if (ambientSound.ambientSoundGroupStream == null) {
                    if (ambientSound.ambientSoundGroupIds != null) {
                        // The countdown only runs while no group stream is playing, so the next
                        // gap starts after the previous sound has ended.
                        ambientSound.stepsUntilNextSound -= step
                        if (ambientSound.stepsUntilNextSound <= 0) {
                            // A random rate in [maxDelay, minDelay) is chosen per play; for
                            // example, maxDelay 200 and minDelay 300 give 200..299.
                            val groupSampleRate: Int = if (ambientSound.minDelay == 256 && ambientSound.maxDelay == 256) {
                                256
                            } else {
                                (Math.random() * (ambientSound.minDelay - ambientSound.maxDelay)).toInt() + ambientSound.maxDelay
                            }

                            if (ambientSound.instrumentAmbientSound) {
                                if (ambientSound.ambientSoundInstrument == null) {
                                    // One group id is picked at random. The instrument stays
                                    // cached until the stream ends, so a failed buffer load
                                    // retries the same id on the next update.
                                    val randomIndex = (Math.random() * ambientSound.ambientSoundGroupIds!!.size).toInt()
                                    val instrumentProvider = Resource.MIDI_INSTRUMENT!!
                                    ambientSound.ambientSoundInstrument = MusicSample.list(instrumentProvider, ambientSound.ambientSoundGroupIds!![randomIndex])
                                }

                                // Returning here just skips this update; stepsUntilNextSound stays
                                // at or below 0, so the load is retried on the next call.
                                if (ambientSound.ambientSoundInstrument == null) {
                                    return
                                }

                                if (ambientSound.soundGroupBuffer == null) {
                                    ambientSound.soundGroupBuffer = ambientSound.ambientSoundInstrument!!.getAudioBuffer()
                                }

                                if (ambientSound.soundGroupBuffer == null) {
                                    return
                                }

                                audioStream = ambientSound.soundGroupBuffer!!.getStream(groupSampleRate, volume shl 6, panValue) as AudioBufferStream
                                audioStream.setNumLoops(0)
                                ambientMixer(ambientSound).addSubStream(audioStream as PcmStream)
                                ambientSound.ambientSoundGroupStream = audioStream as AreaSoundStream
                                // The next gap is soundMinStep plus a random part of (soundMaxStep
                                // - soundMinStep); for example, 100 and 300 give 100..299 steps.
                                ambientSound.stepsUntilNextSound = ambientSound.soundMinStep + (Math.random() * (ambientSound.soundMaxStep - ambientSound.soundMinStep)).toInt()
                                return
                            }

                            // The non-instrument path picks a fresh random id on every attempt,
                            // and the countdown is only reset when a stream is actually created.
                            val randomIndex = (Math.random() * ambientSound.ambientSoundGroupIds!!.size).toInt()
                            val effectProvider = Resource.SOUND_EFFECT!!
                            val mixedAudio = SoundEffectCache.resampled(effectProvider, ambientSound.ambientSoundGroupIds!![randomIndex], 0, false, resampler!!)
                            if (mixedAudio != null) {
                                soundEffectStream = mixedAudio.getStream(groupSampleRate, volume shl 6, panValue) as MixedAudioStream
                                soundEffectStream.setNumLoops(0)
                                ambientMixer(ambientSound).addSubStream(soundEffectStream as PcmStream)
                                ambientSound.ambientSoundGroupStream = soundEffectStream as AreaSoundStream
                                ambientSound.stepsUntilNextSound = ambientSound.soundMinStep + (Math.random() * (ambientSound.soundMaxStep - ambientSound.soundMinStep)).toInt()
                            }
                        }
                    }
                } else {
                    ambientSound.ambientSoundGroupStream!!.setVolumeWithShift(volume)
                    ambientSound.ambientSoundGroupStream!!.setPanPosition(panValue)
                    // An unlinked stream is treated as finished, and the fields are cleared so the
                    // countdown can schedule the next random group sound.
                    if (!ambientSound.ambientSoundGroupStream!!.linked()) {
                        ambientSound.ambientSoundGroupStream = null
                        ambientSound.ambientSoundInstrument = null
                        ambientSound.soundGroupBuffer = null
                    }
                }
            } else {
                // Out of range, muted or on another plane: both streams are removed from
                // gameSounds and their caches are dropped, so they are rebuilt from scratch when
                // the sound becomes audible again.
                if (ambientSound.soundEffect != null) {
                    AmbientSound.gameSounds!!.removeSubStream(ambientSound.soundEffect as PcmStream)
                    ambientSound.soundEffect = null
                    ambientSound.soundEffectBuffer = null
                    ambientSound.instrumentEffect = null
                }

                if (ambientSound.ambientSoundGroupStream != null) {
                    AmbientSound.gameSounds!!.removeSubStream(ambientSound.ambientSoundGroupStream as PcmStream)
                    ambientSound.ambientSoundGroupStream = null
                    ambientSound.ambientSoundInstrument = null
                    ambientSound.soundGroupBuffer = null
                }
            }
        }
    }

    @JvmStatic
    fun getSoundEffectId(npc: NpcEntity): Int {
        var npcDefinition = npc.definitions ?: return -1

        if (npcDefinition.alternativeIds != null) {
            npcDefinition = npcDefinition.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER) ?: return -1
        }

        var soundId = npcDefinition.idleSoundEffect
        val bastype = npc.getBastype()
        val npcSequenceId = npc.movingSequence.id

        if (npcSequenceId == -1 || npc.movingSequence.hasType) {
            soundId = npcDefinition.walkingSoundEffect
        } else if (npcSequenceId == bastype.runningSequence || npcSequenceId == bastype.runDir3 || npcSequenceId == bastype.runDir1 || npcSequenceId == bastype.runDir2) {
            soundId = npcDefinition.runningSoundEffect
        } else if (npcSequenceId == bastype.teleportSequence || npcSequenceId == bastype.teleDir3 || npcSequenceId == bastype.teleDir1 || npcSequenceId == bastype.teleDir2) {
            soundId = npcDefinition.teleportSoundEffect
        }

        return soundId
    }

    @JvmStatic
    fun getSoundEffectId(player: PlayerEntity): Int {
        var soundId = player.defaultSoundEffectId
        val bastype = player.getBastype()
        val playerSequenceId = player.movingSequence.id

        if (playerSequenceId == -1 || player.movingSequence.hasType) {
            soundId = player.walkingSoundEffectId
        } else if (playerSequenceId == bastype.runningSequence || playerSequenceId == bastype.runDir3 || playerSequenceId == bastype.runDir1 || playerSequenceId == bastype.runDir2) {
            soundId = player.runningSoundEffectId
        } else if (playerSequenceId == bastype.teleportSequence || playerSequenceId == bastype.teleDir3 || playerSequenceId == bastype.teleDir1 || playerSequenceId == bastype.teleDir2) {
            soundId = player.teleportingSoundEffectId
        }

        return soundId
    }

    @JvmStatic
    fun playSoundJingle(jingleId: Int, volume: Int) {
        // The jingle volume is scaled by the music preference; volume 255 with a preference of 128
        // gives 127, and 0 skips the jingle.
        val adjustedVolume = volume * PreferenceManager.preferences!!.musicVolume!!.getValue() shr 8
        if (adjustedVolume != 0 && jingleId != -1) {
            // Only the first jingle over a playing, non-transitioning song saves that song's
            // stream, clears the primary sound and gives the jingle player a duplicate of it.
            if (!soundJinglePlaying && AreaSoundPlayer.currentMusicArchive != -1 && SongReference.isSongLoading() && !StaticMethods.isSongTransitioning()) {
                jingleStream = getCurrentMidiStream()
                SongPlayer.clearPrimarySound()
                val duplicate = getStream(jingleStream)
                setJingleStream(duplicate)
            }

            val js5 = Resource.JINGLE!!
            AreaSoundPlayer.playMusic(js5, jingleId, adjustedVolume)
            // Applied after playMusic with channel -1 and 0xFF, and the flag is raised so later
            // jingles skip the stream handoff above.
            SongPlayer.setChannelVolume(-1, 0xFF)
            soundJinglePlaying = true
        }
    }

    @JvmStatic
    fun updatePlayers() {
        CinematicSoundCheck.cycle()
        if (jinglePlayer != null) {
            jinglePlayer!!.cycle()
        }
        if (soundEffectPlayer != null) {
            soundEffectPlayer!!.cycle()
        }
    }

    @JvmStatic
    fun shutdownPlayers() {
        if (jinglePlayer != null) {
            jinglePlayer!!.shutdown()
        }
        if (soundEffectPlayer != null) {
            soundEffectPlayer!!.shutdown()
        }
    }

    @JvmStatic
    fun setJingleStream(stream: MidiPcmStream) {
        jinglePlayer!!.setCurrentPcmStream(stream as PcmStream)
        val soundMidiJs5 = Resource.SOUND_MIDI!!
        val soundInstrumentJs5 = Resource.MIDI_INSTRUMENT!!
        val songSfxJs5 = Resource.SOUND_EFFECT!!
        SoundResourceManager.initializePcmResources(soundMidiJs5, soundInstrumentJs5, songSfxJs5, stream, jinglePlayer!!)
    }

    @JvmStatic
    fun reload() {
        shutdownPlayers()
        // Stereo mode is set from the preference (1 means stereo) before the players start.
        PcmPlayerManager.setStereo(PreferenceManager.preferences!!.monoStereo!!.getValue() == 1)
        jinglePlayer = PcmPlayerManager.start(0, 22050)
        setJingleStream(getStream(null))
        soundEffectPlayer = PcmPlayerManager.start(1, 2048)
        soundEffectPlayer!!.setCurrentPcmStream(AmbientSound.gameSounds as PcmStream?)
    }

    @JvmStatic
    fun initializeAudio() {
        PcmPlayerManager.setStereo(PreferenceManager.preferences!!.monoStereo!!.getValue() == 1)
        jinglePlayer = PcmPlayerManager.start(0, 22050)
        setJingleStream(getStream(null))
        soundEffectPlayer = PcmPlayerManager.start(1, 2048)
        AmbientSound.gameSounds = PcmStreamMixer()
        soundEffectPlayer!!.setCurrentPcmStream(AmbientSound.gameSounds as PcmStream?)
        resampler = Resampler(22050, PcmPlayerManager.sampleRate)
        // Footstep, combat and soundscape data are warmed and channel volumes reset after the
        // players and mixer exist.
        Footsteps.warm()
        CombatSfx.warm()
        Soundscape.warm()
        SongPlayer.resetChannelVolumes()
    }

    @JvmStatic
    fun getStream(stream: MidiPcmStream?): MidiPcmStream {
        val validStream = stream?.let { MidiPcmStream(it) } ?: MidiPcmStream()
        validStream.load()
        return validStream
    }

    @JvmStatic
    fun getCurrentMidiStream(): MidiPcmStream {
        return SoundResourceManager.midiPcmStream!!
    }
}
