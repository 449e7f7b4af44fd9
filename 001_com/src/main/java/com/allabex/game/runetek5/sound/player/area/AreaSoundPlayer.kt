/*
 * Queues positional and plain sound effects in a fixed array of up to 50 AreaSound entries, and
 * plays them from updateAreaSounds, which runs once per tick. Each tick it counts down delays and
 * loads sound data, retrying on later ticks when data is missing. It works out volume and stereo
 * pan from the local player's tile and the camera, hands finished streams to
 * AmbientSound.gameSounds, and closes the gap in the array when an entry ends. The play methods
 * only append, after checking the volume preference, the repeat count, free room and the id. The
 * music methods only write shared load state in SoundResourceManager, SongPlayer and
 * StaticMethods, and updateSpatialMusicVolume scales the music stream by distance to
 * SongPlayer.primarySound.
 */
package com.allabex.game.runetek5.sound.player.area

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.cutscene.action.CutsceneBasicMovement
import com.allabex.game.runetek5.config.midi.AreaSound
import com.allabex.game.runetek5.config.midi.SongReference
import com.allabex.game.runetek5.config.midi.instrument.MusicSample
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.math.Vector3Pool
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.sound.SoundEffectCache
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.combat.CombatSfx
import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream
import com.allabex.game.runetek5.sound.pridalix.MidiPcmStream
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import kotlin.math.abs
import kotlin.math.atan2

@Suppress("unused")
object AreaSoundPlayer {

    /**
     * -1 means no music is tracked; updateAreaSounds either reports this archive as ended to the
     * server or restarts it after a jingle.
     */
    @JvmField
    var currentMusicArchive = -1

    @JvmField
    var titlescreenMusicArchive = -1

    /**
     * Live entries sit in slots 0 until this count, with no gaps, because removal shifts later
     * entries down.
     */
    @JvmField
    var AREA_SOUND_CACHE_SIZE = 0

    /**
     * Capacity 50 matches the `>= 50` guards in every play method, so the post-increment append
     * can never run past the end.
     */
    @JvmField
    var AREA_SOUND_CACHE = arrayOfNulls<AreaSound?>(50)

    @JvmField
    var SOUND_LEVEL = 0

    @JvmField
    var MUSIC_RESOURCE: Js5ResourceProvider? = null

    @JvmField
    var loadingSpritesCrc: Int = 0

    @JvmStatic
    val loadingSpritesIndexCrc: Int
        get() = loadingSpritesCrc

    /** Drops every queued area sound; the same as [initialize]. */
    @JvmStatic
    fun resetAreaSounds() {
        initialize()
    }

    /** A synth sound heard from [coord] (plane, tile x, tile z and radius packed). */
    @JvmStatic
    fun playAreaSoundSynth(loops: Int, coord: Int, delay: Int, volume: Int, rate: Int, soundId: Int) {
        // Only reorders arguments: loops becomes the repeat count and coord the packed position.
        playSoundSynth(soundId, loops, delay, volume, coord, rate)
    }

    /** A vorbis sound heard from [coord]. */
    @JvmStatic
    fun playAreaSoundVorbis(soundId: Int, volume: Int, coord: Int, loops: Int, rate: Int, delay: Int) {
        // voiceEffect false gives type 2, so sound-effect volume applies.
        playSoundVorbis(soundId, loops, delay, volume, coord, false, rate)
    }

    @JvmStatic
    fun initialize() {
        // Streams already handed to AmbientSound.gameSounds are not removed here; only the queue
        // is replaced.
        AREA_SOUND_CACHE = arrayOfNulls(50)
        AREA_SOUND_CACHE_SIZE = 0
    }

    @JvmStatic
    fun updateAreaSounds() {
        PacketEncoder.checkSongLoaded()
        var i = 0
        // i is advanced by hand on each path, because a removed entry shifts the next one into
        // slot i.
        while (i < AREA_SOUND_CACHE_SIZE) {
            val sound = AREA_SOUND_CACHE[i] ?: run {
                i++
                continue
            }
            var remove = false
            if (sound.areaSoundStream == null) {
                // A sound with no stream loses one delay step per tick, starts once delay is
                // negative, and is dropped when it falls below lowerBound without ever starting.
                sound.delay -= 1
                // Example: a type 1 sound with delay 0 whose effect never loads has delay -11
                // after 11 ticks, which is below -10, so it is removed; spoken sounds wait until
                // -1500.
                val lowerBound = if (sound.spoken()) { -1500 } else -10
                if (sound.delay < lowerBound) {
                    remove = true
                } else {
                    // Type 1 is what playSoundSynth queues. A null cache entry skips to the next
                    // sound without removal, so loading is retried next tick.
                    if (sound.type.toInt() == 1 && sound.soundEffect == null) {
                        val provider: Js5ResourceProvider = Resource.SOUND_EFFECT!!
                        val effect = SoundEffectCache.entry(
                            provider,
                            sound.soundId,
                            0,
                            true,
                        ) ?: run {
                            i++
                            continue
                        }
                        sound.soundEffect = effect.sound
                        // The effect's own delay postpones the start by that many ticks.
                        sound.delay += effect.delay
                    } else if (sound.spoken() && (
                            sound.midiInstrument == null || sound.buffer == null
                            )
                    ) {
                        // Spoken sounds need the instrument and then its buffer, and each missing
                        // step retries on the next tick.
                        if (sound.midiInstrument == null) {
                            val provider: Js5ResourceProvider = Resource.MIDI_INSTRUMENT!!
                            sound.midiInstrument = MusicSample.list(provider, sound.soundId)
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
                    // Because delay is decremented first, a sound queued with delay 0 starts on
                    // its first tick.
                    if (sound.delay < 0) {
                        val sampleRate = sound.sampleRate
                        // 8192 is the centre of the 0..16384 pan range and stays in use for plain
                        // sounds.
                        var pan = 8192
                        // Position 0 means no position: plain sounds take volume times the
                        // voice-over preference for type 3, or the sound-effect preference
                        // otherwise, shifted right by 2.
                        val volume = if (sound.bitpackedPosition != 0) {
                            // Packed layout: plane in bits 24-25, tile x in 16-23, tile z in 8-15,
                            // radius in tiles in 0-7. A sound on another plane gets volume 0.
                            val plane = (sound.bitpackedPosition shr 24) and 3
                            if (plane != PlayerUpdate.MY_PLAYER!!.plane.toInt()) {
                                0
                            } else {
                                // Radius and offsets use 512 units per tile (shl 9).
                                val radius = sound.bitpackedPosition and 255 shl 9
                                val entitySize = PlayerUpdate.MY_PLAYER!!.size shl 8
                                val pos: Vector3 = PlayerUpdate.MY_PLAYER!!.absolutePosition.coords
                                var tileX = sound.bitpackedPosition shr 16 and 255
                                // Offset from the player to the sound tile's centre, which is why
                                // 256 is added, shifted by the player's size.
                                val relX = (tileX shl 9) + 256 - pos.x.toInt() + entitySize
                                var tileZ = sound.bitpackedPosition shr 8 and 255
                                val relZ = (tileZ shl 9) + 256 - pos.z.toInt() + entitySize
                                // Manhattan distance less one tile. Example: radius 5 tiles is
                                // 2560, and a sound 3 tiles away along x gives relX 1536, relZ 0
                                // and dist 1024, so it plays.
                                var dist = abs(relX) + abs(relZ) - 512
                                if (dist > radius) {
                                    // Out of range: this delay is below both removal bounds, so
                                    // the next tick drops the sound.
                                    sound.delay = -99999
                                    i++
                                    continue
                                }
                                if (dist < 0) {
                                    dist = 0
                                }
                                // Volume falls linearly to 0 at the radius, and the division
                                // happens before the shift. Example: preference 100, sound.volume
                                // 255, radius 2560 and dist 1024 give 100*255*1536/2560 = 15300,
                                // and 15300 shr 2 = 3825.
                                val effectiveVolume =
                                    PreferenceManager.preferences!!.ambientSoundVolume!!.value * sound.volume * (
                                            radius - dist
                                            ) / radius shr 2
                                if (sound.startX != -1) {
                                    tileX = sound.startX
                                    tileZ = sound.startZ
                                }
                                // A sound exactly at the player keeps the centre pan.
                                if (relX != 0 || relZ != 0) {
                                    // 2607.59 is 16384/(2π), so atan2 radians become 16384 units
                                    // per turn. Camera roll and a quarter turn (4096) are
                                    // subtracted, and the mask wraps the result into 0..16383.
                                    var angle = (
                                            -Camera.cameraRoll - (
                                                    atan2(
                                                        relX.toDouble(),
                                                        relZ.toDouble(),
                                                    ) * 2607.5945876176133
                                                    ).toInt() - 4096
                                            ) and 16383
                                    // Folds the angle into 0..8192, so a sound behind the player
                                    // pans the same as one in front.
                                    if (angle > 8192) {
                                        angle = 16384 - angle
                                    }
                                    // Width grows from 8192 at dist 0 to 16384 at dist 4096 (8
                                    // tiles) or more.
                                    val magnitude = if (dist <= 0) {
                                        8192
                                    } else if (dist >= 4096) {
                                        16384
                                    } else {
                                        8192 + dist * 8192 / 4096
                                    }
                                    // Example: at dist 0, pan = 4096 + angle, which spans
                                    // 4096..12288; at 4096 or more, pan = angle*2, which spans the
                                    // full 0..16384, so near sounds pan less.
                                    pan = (16384 - magnitude shr 1) + angle * magnitude / 8192
                                }
                                effectiveVolume
                            }
                        } else {
                            (sound.volume * if (sound.type.toInt() == 3) {
                                PreferenceManager.preferences!!.voiceOverVolume!!.value
                            } else {
                                PreferenceManager.preferences!!.soundEffectVolume!!.value
                            }) shr 2
                        }
                        // A volume of 0 creates no stream, so the delay keeps falling until the
                        // sound is dropped.
                        if (volume > 0) {
                            // Synth effects are resampled through SoundEffectPlayer.resampler
                            // before a stream is made; spoken ones stream from the buffer loaded
                            // above.
                            val filtered: AreaSoundStream? = if (sound.type.toInt() == 1) {
                                SoundEffectCache.resampled(
                                    Resource.SOUND_EFFECT!!,
                                    sound.soundId,
                                    0,
                                    true,
                                    SoundEffectPlayer.resampler!!,
                                )?.getStream(sampleRate, volume, pan)
                            } else if (sound.spoken()) {
                                sound.buffer!!.getStream(sampleRate, volume, pan)
                            } else {
                                null
                            }
                            if (filtered != null) {
                                // loops counts total plays, so the stream repeats one fewer time.
                                filtered.setNumLoops(sound.loops - 1)
                                AmbientSound.gameSounds!!.addSubStream(filtered)
                                sound.areaSoundStream = filtered
                            }
                        }
                    }
                }
            } else if (!sound.areaSoundStream!!.linked()) {
                // Once the mixer has unlinked the stream, for example after resetAreaSound, the
                // entry is finished.
                remove = true
            }
            if (!remove) {
                i++
                continue
            }
            // Shifts later entries one slot left to keep the live range without gaps.
            AREA_SOUND_CACHE_SIZE -= 1
            for (j in i until AREA_SOUND_CACHE_SIZE) {
                AREA_SOUND_CACHE[j] = AREA_SOUND_CACHE[j + 1]
            }
            // The decrement and increment cancel, so slot i, which now holds the next entry, is
            // visited again.
            i--
            i++
        }
        // With no jingle playing, or a song still loading, the tracked archive is reported once as
        // ended and then cleared, but only while music volume is nonzero and no song is loading.
        if (!SoundEffectPlayer.soundJinglePlaying || SongReference.isSongLoading()) {
            if (PreferenceManager.preferences!!.musicVolume!!.value != 0 && currentMusicArchive != -1 && !SongReference.isSongLoading()) {
                val packet = PacketEncoder.createPacket(ClientProt.SOUND_EFFECT_MUSIC_ENDED, Client.GAME_CONNECTION_CONTEXT.isaac)
                packet.buffer.writeInt(currentMusicArchive)
                Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
                currentMusicArchive = -1
            }
        } else {
            // A jingle has just played and no song is loading, so the tracked music restarts,
            // fading in from the jingle's stream when one exists; the jingle flags are cleared
            // either way.
            if (PreferenceManager.preferences!!.musicVolume!!.value != 0 && currentMusicArchive != -1) {
                if (SoundEffectPlayer.jingleStream != null) {
                    playMusicWithTransition(
                        Resource.MUSIC!!,
                        currentMusicArchive,
                        PreferenceManager.preferences!!.musicVolume!!.value,
                        SoundEffectPlayer.jingleStream!!,
                    )
                } else {
                    playMusic(Resource.MUSIC!!, currentMusicArchive, PreferenceManager.preferences!!.musicVolume!!.value)
                }
            }
            SoundEffectPlayer.soundJinglePlaying = false
            SoundEffectPlayer.jingleStream = null
        }
    }

    @JvmStatic
    fun musicSourceUpdate(musicResource: Js5ResourceProvider, musicArchiveId: Int, soundLevel: Int) {
        // Unlike loadAndPlayMusic, this always starts file 0 without looping, uses fade step 2,
        // clears SongPlayer.songTransition, and leaves the start position and fade-in rate alone.
        SoundResourceManager.songLoadState = 1
        MUSIC_RESOURCE = musicResource
        SongPlayer.musicArchiveId = musicArchiveId
        SoundResourceManager.musicFileId = 0
        SoundResourceManager.pendingMidiStream = null
        SOUND_LEVEL = soundLevel
        StaticMethods.songLooping = false
        CutsceneBasicMovement.musicFadeStep = 2
        SongPlayer.songTransition = null
    }

    @JvmStatic
    fun setVolumeMultiplier(volume: Int) {
        // The multiplier is in 1/256 units (256 = full), as the music stream takes it.
        SoundResourceManager.midiPcmStream!!.setVolumeMultiplier(volume)
    }

    @JvmStatic
    fun playSoundVorbis(
        soundId: Int,
        timesRepeated: Int,
        delay: Int,
        volume: Int,
        bitpackedPosition: Int,
        voiceEffect: Boolean,
        sampleRate: Int,
    ): AreaSound? {
        val value = if (voiceEffect) {
            PreferenceManager.preferences!!.voiceOverVolume!!.value
        } else {
            PreferenceManager.preferences!!.soundEffectVolume!!.value
        }
        // Nothing is queued when the chosen volume preference is 0, repeats are 0, the queue is
        // full or the id is -1.
        if (value == 0 || timesRepeated == 0 || AREA_SOUND_CACHE_SIZE >= 50 || soundId == -1) {
            return null
        }
        // Type 3 is voice-over and type 2 a plain vorbis effect; updateAreaSounds and resetSounds
        // branch on these values.
        val areaSound = AreaSound(
            (if (voiceEffect) {
                3
            } else {
                2
            }).toByte(),
            soundId,
            timesRepeated,
            delay,
            volume,
            bitpackedPosition,
            sampleRate,
            null,
        )
        // Stores at the current size, then grows it, keeping the live range contiguous.
        AREA_SOUND_CACHE[AREA_SOUND_CACHE_SIZE++] = areaSound
        return areaSound
    }

    /**
     * The same as the overload above with position 0, so the sound is not positional.
     */
    @JvmStatic
    fun playSoundVorbis(
        soundId: Int,
        timesRepeated: Int,
        delay: Int,
        volume: Int,
        voiceEffect: Boolean,
        sampleRate: Int,
    ): AreaSound? {
        val value = if (voiceEffect) {
            PreferenceManager.preferences!!.voiceOverVolume!!.value
        } else {
            PreferenceManager.preferences!!.soundEffectVolume!!.value
        }
        if (value == 0 || timesRepeated == 0 || AREA_SOUND_CACHE_SIZE >= 50 || soundId == -1) {
            return null
        }
        val areaSound = AreaSound(
            (if (voiceEffect) {
                3
            } else {
                2
            }).toByte(),
            soundId,
            timesRepeated,
            delay,
            volume,
            0,
            sampleRate,
            null,
        )
        AREA_SOUND_CACHE[AREA_SOUND_CACHE_SIZE++] = areaSound
        return areaSound
    }

    @JvmStatic
    fun playSoundSynth(
        soundId: Int,
        timesRepeat: Int,
        delay: Int,
        volume: Int,
        bitpackedPosition: Int,
        sampleRate: Int,
    ): AreaSound? {
        // When CombatSfx.mutesClassic returns true for this id and position, nothing is queued.
        return if (CombatSfx.mutesClassic(soundId, bitpackedPosition)) {
            null
        } else if (PreferenceManager.preferences!!.soundEffectVolume!!.value == 0 || timesRepeat == 0 || AREA_SOUND_CACHE_SIZE >= 50 || soundId == -1) {
            null
        } else {
            val areaSound = AreaSound(
                1,
                soundId,
                timesRepeat,
                delay,
                volume,
                bitpackedPosition,
                sampleRate,
                null,
            )
            AREA_SOUND_CACHE[AREA_SOUND_CACHE_SIZE++] = areaSound
            // Prefetching lets the data arrive before updateAreaSounds asks SoundEffectCache.entry
            // for it.
            SoundEffectCache.prefetch(Resource.SOUND_EFFECT, soundId, 0, true)
            areaSound
        }
    }

    @JvmStatic
    fun playSoundSynth(soundId: Int, timesRepeat: Int, delay: Int, volume: Int, sampleRate: Int): AreaSound? {
        return if (CombatSfx.mutesClassic(soundId, -1)) {
            null
        } else if (PreferenceManager.preferences!!.soundEffectVolume!!.value == 0 || timesRepeat == 0 || AREA_SOUND_CACHE_SIZE >= 50 || soundId == -1) {
            null
        } else {
            // Position 0 makes this a plain sound, and mutesClassic is asked with -1 instead.
            val areaSound = AreaSound(1, soundId, timesRepeat, delay, volume, 0, sampleRate, null)
            AREA_SOUND_CACHE[AREA_SOUND_CACHE_SIZE++] = areaSound
            SoundEffectCache.prefetch(Resource.SOUND_EFFECT, soundId, 0, true)
            areaSound
        }
    }

    @JvmStatic
    fun resetSounds() {
        // Only type 3 (voice-over) entries are reset. The `!!` relies on every slot below the size
        // being filled.
        for (i in 0 until AREA_SOUND_CACHE_SIZE) {
            if (AREA_SOUND_CACHE[i]!!.type.toInt() == 3) {
                resetAreaSound(AREA_SOUND_CACHE[i]!!)
            }
        }
    }

    @JvmStatic
    fun resetAreaSound(areaSound: AreaSound) {
        // A playing sound is taken out of the mixer, and updateAreaSounds drops the entry once
        // linked() reports false.
        if (areaSound.areaSoundStream != null) {
            AmbientSound.gameSounds!!.removeSubStream(areaSound.areaSoundStream!!)
        } else {
            // A sound that has not started gets its delay set far below every removal bound, as
            // one past its radius does, so the next tick drops it.
            areaSound.delay = -99999
        }
    }

    @JvmStatic
    fun playMusicWithTransition(musicResource: Js5ResourceProvider, archive: Int, volume: Int, transitionStream: MidiPcmStream) {
        // playMusic clears pendingMidiStream, so the transition stream has to be set afterwards.
        playMusic(musicResource, archive, volume)
        SoundResourceManager.pendingMidiStream = transitionStream
    }

    @JvmStatic
    fun playMusic(musicResource: Js5ResourceProvider, musicArchive: Int, soundLevel: Int) {
        // Starts file 0 of the archive without looping.
        playMusicFromStart(musicResource, musicArchive, soundLevel)
    }

    @JvmStatic
    fun playMusicFromStart(musicResource: Js5ResourceProvider, musicArchive: Int, soundLevel: Int) {
        loadAndPlayMusic(musicResource, musicArchive, 0, soundLevel, false)
    }

    @JvmStatic
    fun loadAndPlayMusic(
        musicResource: Js5ResourceProvider,
        musicArchive: Int,
        musicFile: Int,
        soundLevel: Int,
        looping: Boolean,
    ) {
        SoundResourceManager.songLoadState = 1
        MUSIC_RESOURCE = musicResource
        SongPlayer.musicArchiveId = musicArchive
        SoundResourceManager.musicFileId = musicFile
        SoundResourceManager.pendingMidiStream = null
        SOUND_LEVEL = soundLevel
        StaticMethods.songLooping = looping
        // Fade step 10000 here against 2 in musicSourceUpdate; this path also resets start
        // position and fade-in rate to 0.
        CutsceneBasicMovement.musicFadeStep = 10000
        SoundResourceManager.songStartPosition = 0L
        StaticMethods.songFadeInRate = 0
    }

    /**
     * Updates the music volume based on the player's distance from the primary area sound.
     */
    @JvmStatic
    fun updateSpatialMusicVolume() {
        if (SongPlayer.primarySound != null) {
            // Takes a pooled vector, which is returned at pushVectorStack once the magnitude has
            // been read.
            val playerPos = Vector3Pool.vector3From(PlayerUpdate.MY_PLAYER!!.absolutePosition.coords)
            val base = Resource.mapRegion!!.baseCoordinates
            // Region base tiles shl 9 turn local coordinates into world units, with
            // baseCoordinates.y serving as z.
            playerPos.x += (base.x shl 9).toFloat()
            playerPos.z += (base.y shl 9).toFloat()
            // y is subtracted from itself, so only horizontal distance counts.
            playerPos.subtract(SongPlayer.primarySound!!.x.toFloat(), playerPos.y, SongPlayer.primarySound!!.z.toFloat())
            val magnitude = playerPos.magnitude()
            playerPos.pushVectorStack()
            val distKind: Int = when {
                magnitude < SongPlayer.primarySound!!.near -> 0
                magnitude > SongPlayer.primarySound!!.far -> 1
                else -> 2
            }
            val volumeMultiplier: Float = when (distKind) {
                0 -> 1.0f
                1 -> 0.0f
                else -> {
                    (1.0f - ((magnitude - SongPlayer.primarySound!!.near) / SongPlayer.primarySound!!.range))
                }
            }
            // Converts the multiplier to 1/256 units, so 0.5 becomes 128.
            setVolumeMultiplier((volumeMultiplier * 256.0f).toInt())
        }
    }
}
