package com.allabex.game.runetek5.sound.player.area

import com.allabex.game.runetek5.LocType
import com.allabex.game.runetek5.SoundManager
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.VorbisSound
import com.allabex.game.runetek5.cache.node.impl.VariableRateSoundPacket
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.npc.NPCType
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.entity.NPCEntity
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream
import com.allabex.game.runetek5.sound.pridalix.PcmStreamMixer
import com.allabex.game.runetek5.vardomain.PlayerVarDomain

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

import util.random

/**
 * A class which represents an ambient sound
 */
@OriginalClass("client!hf")
class AmbientSound : Node() {
    @OriginalMember(owner = "client!hf", name = "o", descriptor = "I")
    @JvmField
    var soundMaxStep: Int = 0
    /**
     * Drawn between soundMinStep and soundMaxStep, and set only for loc sounds with group ids.
     */
    @OriginalMember(owner = "client!hf", name = "q", descriptor = "I")
    @JvmField
    var stepsUntilNextSound: Int = 0
    @OriginalMember(owner = "client!hf", name = "t", descriptor = "Lclient!via;")
    @JvmField
    var ambientSoundGroupStream: AreaSoundStream? = null
    @OriginalMember(owner = "client!hf", name = "u", descriptor = "Z")
    @JvmField
    var vorbis: Boolean = false
    @OriginalMember(owner = "client!hf", name = "w", descriptor = "Lclient!via;")
    @JvmField
    var soundEffect: AreaSoundStream? = null
    @OriginalMember(owner = "client!hf", name = "x", descriptor = "I")
    @JvmField
    var ambientSoundVolume: Int = 0
    @OriginalMember(owner = "client!hf", name = "y", descriptor = "I")
    @JvmField
    var minX: Int = 0
    @OriginalMember(owner = "client!hf", name = "z", descriptor = "Lclient!ke;")
    @JvmField
    var playerEntity: PlayerEntity? = null
    @OriginalMember(owner = "client!hf", name = "A", descriptor = "I")
    @JvmField
    var soundMinStep: Int = 0
    @OriginalMember(owner = "client!hf", name = "B", descriptor = "I")
    @JvmField
    var minDelay: Int = 0
    @OriginalMember(owner = "client!hf", name = "D", descriptor = "Lclient!hp;")
    @JvmField
    var ambientSoundInstrument: VorbisSound? = null
    @OriginalMember(owner = "client!hf", name = "E", descriptor = "Z")
    @JvmField
    var hasTransformation: Boolean = false
    @OriginalMember(owner = "client!hf", name = "F", descriptor = "I")
    @JvmField
    var soundId: Int = 0
    @OriginalMember(owner = "client!hf", name = "G", descriptor = "Lclient!ob;")
    @JvmField
    var soundEffectBuffer: VariableRateSoundPacket? = null
    @OriginalMember(owner = "client!hf", name = "H", descriptor = "I")
    @JvmField
    var plane: Int = 0
    @OriginalMember(owner = "client!hf", name = "I", descriptor = "Lclient!hp;")
    @JvmField
    var instrumentEffect: VorbisSound? = null
    @OriginalMember(owner = "client!hf", name = "J", descriptor = "I")
    @JvmField
    var absEndX: Int = 0
    @OriginalMember(owner = "client!hf", name = "L", descriptor = "Lclient!ff;")
    @JvmField
    var npcEntity: NPCEntity? = null
    @OriginalMember(owner = "client!hf", name = "M", descriptor = "Lclient!ob;")
    @JvmField
    var soundGroupBuffer: VariableRateSoundPacket? = null
    @OriginalMember(owner = "client!hf", name = "N", descriptor = "I")
    @JvmField
    var level: Int = 0
    @OriginalMember(owner = "client!hf", name = "O", descriptor = "I")
    @JvmField
    var ambientSoundMinHearDistance: Int = 0
    @OriginalMember(owner = "client!hf", name = "P", descriptor = "Lclient!iv;")
    @JvmField
    var emittingLoc: LocType? = null
    @OriginalMember(owner = "client!hf", name = "Q", descriptor = "I")
    @JvmField
    var ambientSoundMaxDelay: Int = 0
    @OriginalMember(owner = "client!hf", name = "R", descriptor = "[I")
    @JvmField
    var ambientSoundGroupIds: IntArray? = null
    @OriginalMember(owner = "client!hf", name = "S", descriptor = "I")
    @JvmField
    var absStartX: Int = 0
    @OriginalMember(owner = "client!hf", name = "T", descriptor = "Z")
    @JvmField
    var random: Boolean = false
    @OriginalMember(owner = "client!hf", name = "v", descriptor = "I")
    @JvmField
    var movementSpeed: Int = 0

    /**
     * Reloads the sound settings from the emitting loc, NPC or player. If the result changes which
     * sound should play, the current stream is dropped.
     */
    @OriginalMember(owner = "client!hf", name = "a", descriptor = "(B)V")
    fun update() {
        // The old id and vorbis flag are captured before the branches overwrite them. The check at
        // the end compares against them to decide whether the playing stream is stale.
        val sound = this.soundId
        val vorbis = this.vorbis
        if (this.emittingLoc != null) {
            val emittingLoc = this.emittingLoc!!

            val locType = emittingLoc.getMultiLoc(PlayerVarDomain.playerVarProvider)
            // If the multiloc resolves to nothing, the sound is silenced: the id becomes -1, the
            // volume and radius become 0, and both delays are reset to 256.
            if (locType == null) {
                this.minDelay = 256
                this.vorbis = false
                this.random = false
                this.ambientSoundGroupIds = null
                this.soundMaxStep = 0
                this.ambientSoundVolume = 0
                this.ambientSoundMaxDelay = 256
                this.soundMinStep = 0
                this.soundId = -1
                this.ambientSoundMinHearDistance = 0
            } else {
                this.minDelay = locType.ambientSoundMinDelay
                this.soundId = locType.soundId
                this.ambientSoundMaxDelay = locType.ambientSoundMaxDelay
                // The radius is multiplied by 512, the same scale as the stored coordinates. For
                // example, radius 3 becomes 1536.
                this.ambientSoundMinHearDistance = locType.soundRadius shl 9
                this.vorbis = locType.instrumentSoundEffect
                this.soundMinStep = locType.soundMinInterval
                this.ambientSoundVolume = locType.soundVolume
                this.soundMaxStep = locType.soundMaxInterval
                this.random = locType.instrumentAmbientSound
                this.ambientSoundGroupIds = locType.soundGroupIds
            }
        } else if (this.npcEntity != null) {
            val npcSound = getSoundEffectId(this.npcEntity)
            // NPC settings are reloaded only when the resolved effect id differs from the stored
            // one. A change in the vorbis flag alone is still caught by the check at the end.
            if (npcSound != sound) {
                this.soundId = npcSound

                val npcEntity = this.npcEntity!!
                var npcType: NPCType? = npcEntity.npcType!!
                if (npcType.alternativeIds != null) {
                    npcType = npcType.getMultiNpc(PlayerVarDomain.playerVarProvider)
                }
                if (npcType == null) {
                    this.ambientSoundMinHearDistance = 0
                    this.ambientSoundVolume = 0
                    this.minDelay = 256
                    this.ambientSoundMaxDelay = 256
                    // The resolved type is null here, so the vorbis flag is read from the entity's
                    // own npcType instead.
                    val npcEntity = this.npcEntity!!
                    val npcType = npcEntity.npcType!!
                    this.vorbis = npcType.instrumentSoundEffect
                } else {
                    this.ambientSoundMinHearDistance = npcType.ambientSoundMinHearDistance shl 9
                    this.minDelay = npcType.ambientSoundMinDelay
                    this.ambientSoundVolume = npcType.ambientSoundVolume
                    this.vorbis = npcType.instrumentSoundEffect
                    this.ambientSoundMaxDelay = npcType.ambientSoundMaxDelay
                }
            }
        } else if (this.playerEntity != null) {
            this.soundId = SoundEffectPlayer.getSoundEffectId(this.playerEntity)
            val playerEntity = this.playerEntity!!

            // Shifted by 9 into the same x512 units as the other hear distances.
            this.ambientSoundMinHearDistance = playerEntity.isNpc shl 9

            val playerEntity2 = this.playerEntity!!

            this.ambientSoundVolume = playerEntity2.ambientSoundVolume
            this.minDelay = 256
            this.ambientSoundMaxDelay = 256

            val playerEntity3 = this.playerEntity!!
            this.vorbis = playerEntity3.vorbis
        }

        // The stream is dropped only when the sound id or the vorbis flag actually changed.
        // Clearing the buffers and stream makes the next SoundManager pass rebuild them from the
        // new settings. If no stream exists, the buffers are left as they are.
        if (this.soundId == sound && vorbis == this.vorbis) return
        if (this.soundEffect == null) return
        // The mixer must be set before a sound with a live stream is updated.
        gameSounds!!.remove(this.soundEffect)
        this.soundEffectBuffer = null
        this.soundEffect = null
        this.instrumentEffect = null
    }

    public companion object {
        @OriginalMember(owner = "client!vv", name = "o", descriptor = "Lclient!sq;")
        @JvmField
        public var gameSounds: PcmStreamMixer? = null

        @OriginalMember(owner = "client!wc", name = "a", descriptor = "(Lclient!ke;I)V")
        @JvmStatic
        public fun unlinkPlayerSound(@OriginalArg(0) playerEntity: PlayerEntity?) {
            // If no sound is registered for this player index, there is nothing to remove.
            val positionedSound = PLAYER_AMBIENT_SOUNDS.get(playerEntity!!.playerIndex.toLong()) as AmbientSound? ?: return

            if (positionedSound.soundEffect != null) {
                gameSounds!!.remove(positionedSound.soundEffect)
                positionedSound.soundEffect = null
            }

            // The stream is taken out of the mixer before the node is unlinked, so no playing
            // stream is left without an owner.
            positionedSound.unlink()
        }

        @OriginalMember(owner = "client!lia", name = "a", descriptor = "(ZLclient!ke;)V")
        @JvmStatic
        public fun updatePlayerAmbientSound(@OriginalArg(1) playerEntity: PlayerEntity?) {
            val positionedSound = PLAYER_AMBIENT_SOUNDS.get(playerEntity!!.playerIndex.toLong()) as AmbientSound?
            if (positionedSound == null) {
                // The argument order is (npc, level, z, x, ...), so movementBaseY[0] is passed as
                // z and movementBaseX[0] as x.
                createAmbientSoundEffect(null, playerEntity.level, playerEntity.movementBaseY[0], playerEntity.movementBaseX[0], playerEntity, null, 0)
            } else {
                positionedSound.update()
            }
        }

        @OriginalMember(owner = "client!gl", name = "a", descriptor = "(ZLclient!ff;)V")
        @JvmStatic
        public fun unlinkEntitySound(@OriginalArg(1) npcEntity: NPCEntity?) {
            // This is a linear scan that stops at the first sound bound to this NPC. Any further
            // sounds for the same NPC stay linked.
            var positionedSound = npcAmbientSounds.first() as AmbientSound?
            while (positionedSound != null) {
                if (positionedSound.npcEntity == npcEntity) {
                    if (positionedSound!!.soundEffect != null) {
                        gameSounds!!.remove(positionedSound!!.soundEffect)
                        positionedSound.soundEffect = null
                    }

                    positionedSound.unlink()
                    return
                }

                positionedSound = npcAmbientSounds.next() as AmbientSound?
            }
        }

        /**
         * Loc sounds keep the positions set at creation. NPC and player sounds are first brought
         * up to date with their entity's movement state and position, then passed on.
         */
        @OriginalMember(owner = "client!ds", name = "a", descriptor = "(IIIII)V")
        @JvmStatic
        public fun updateAllAmbientSounds(
            @OriginalArg(1) level: Int,
            @OriginalArg(2) step: Int,
            @OriginalArg(3) absZ: Int,
            @OriginalArg(4) absX: Int
        ) {
            var positionedSound = locAmbientSounds.first() as AmbientSound?
            while (positionedSound != null) {
                SoundManager.updateAmbientSound(step, absX, level, absZ, positionedSound)
                positionedSound = locAmbientSounds.next() as AmbientSound?
            }

            positionedSound = npcAmbientSounds.first() as AmbientSound?
            while (positionedSound != null) {
                // movementSpeed is 0 when there is no moving sequence or the sequence has a type,
                // 2 for any of the four run sequences, and 3 for any of the four teleport
                // sequences. Any other moving sequence keeps 1. This mirrors the choice made in
                // getSoundEffectId.
                var movementSpeed = 1
                var basType: BasType? = null
                val npcEntity1 = positionedSound.npcEntity!!
                basType = npcEntity1.basType
                val npcEntity = positionedSound.npcEntity!!
                val sequenceId = npcEntity.movingSequence.sequenceId
                if (sequenceId != -1) {
                    val npcEntity = positionedSound.npcEntity!!
                    val hasType = npcEntity.movingSequence.hasType
                    if (!hasType) {
                        val npcEntity = positionedSound.npcEntity!!

                        val runningSequence = basType!!.runningSequence
                        var sequenceId = npcEntity.movingSequence.sequenceId
                        if (runningSequence == sequenceId) {
                            movementSpeed = 2
                        } else {
                            val npcEntity = positionedSound.npcEntity!!

                            val runDir3 = basType.runDir3
                            sequenceId = npcEntity.movingSequence.sequenceId
                            if (runDir3 == sequenceId) {
                                movementSpeed = 2
                            } else {
                                val npcEntity = positionedSound.npcEntity!!

                                val runDir1 = basType.runDir1
                                sequenceId = npcEntity.movingSequence.sequenceId
                                if (runDir1 == sequenceId) {
                                    movementSpeed = 2
                                } else {
                                    val npcEntity = positionedSound.npcEntity!!

                                    val runDir2 = basType.runDir2
                                    sequenceId = npcEntity.movingSequence.sequenceId
                                    if (runDir2 == sequenceId) {
                                        movementSpeed = 2
                                    } else {
                                        val npcEntity = positionedSound.npcEntity!!

                                        val teleportSequence = basType.teleportSequence
                                        sequenceId = npcEntity.movingSequence.sequenceId
                                        if (teleportSequence == sequenceId) {
                                            movementSpeed = 3
                                        } else {
                                            val npcEntity = positionedSound.npcEntity!!

                                            val teleDir3 = basType.teleDir3
                                            sequenceId = npcEntity.movingSequence.sequenceId
                                            if (teleDir3 == sequenceId) {
                                                movementSpeed = 3
                                            } else {
                                                val npcEntity = positionedSound.npcEntity!!

                                                sequenceId = npcEntity.movingSequence.sequenceId
                                                if (sequenceId == basType.teleDir1) {
                                                    movementSpeed = 3
                                                } else {
                                                    val npcEntity = positionedSound.npcEntity!!
                                                    sequenceId = npcEntity.movingSequence.sequenceId
                                                    if (sequenceId == basType.teleDir2) {
                                                        movementSpeed = 3
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        movementSpeed = 0
                    }
                } else {
                    movementSpeed = 0
                }

                // The sound is re-evaluated only when the movement state changes, so an entity
                // that stays in one state keeps its current stream.
                if (movementSpeed != positionedSound.movementSpeed) {
                    val soundId = getSoundEffectId(positionedSound.npcEntity)
                    val npcEntity = positionedSound.npcEntity!!
                    var npcType: NPCType? = npcEntity.npcType!!
                    if (npcType.alternativeIds != null) {
                        npcType = npcType.getMultiNpc(PlayerVarDomain.playerVarProvider)
                    }

                    // A null resolved type or an id of -1 leaves the entity with no sound. The id
                    // is set to -1 and the new speed is recorded directly.
                    if (npcType != null && soundId != -1) {
                        // If the same sound and mode are still wanted, only the volume is
                        // refreshed. No fade or rebuild is needed.
                        if (soundId == positionedSound.soundId && npcType.instrumentSoundEffect == positionedSound.vorbis) {
                            positionedSound.ambientSoundVolume = npcType.ambientSoundVolume
                            positionedSound.movementSpeed = movementSpeed
                        } else {
                            var replaceSound = false
                            // With no stream yet created there is nothing to fade, so the new
                            // sound is taken at once.
                            if (positionedSound.soundEffect == null) {
                                replaceSound = true
                            } else {
                                // The old stream fades out by 512 per call before the new sound
                                // replaces it. movementSpeed is left unchanged until the
                                // replacement, so the mismatch at the check above stays true and
                                // this branch runs again on each update. For example, a volume of
                                // 1300 goes to 788, then 276, then -236, and the swap happens on
                                // the third call.
                                positionedSound.ambientSoundVolume -= 512
                                if (positionedSound.ambientSoundVolume <= 0) {
                                    replaceSound = true
                                    gameSounds!!.remove(positionedSound.soundEffect)
                                    positionedSound.soundEffect = null
                                }
                            }

                            if (replaceSound) {
                                positionedSound.vorbis = npcType.instrumentSoundEffect
                                positionedSound.soundId = soundId
                                positionedSound.soundEffectBuffer = null
                                positionedSound.instrumentEffect = null
                                positionedSound.movementSpeed = movementSpeed
                                positionedSound.ambientSoundVolume = npcType.ambientSoundVolume
                            }
                        }
                    } else {
                        positionedSound.movementSpeed = movementSpeed
                        positionedSound.vorbis = false
                        positionedSound.soundId = -1
                    }
                }

                val npcEntity6 = positionedSound.npcEntity!!
                // These are entity coordinates used without a shift. The far corner adds size shl
                // 8, which is size * 256; for example, size 1 adds 256.
                positionedSound.minX = npcEntity6.x
                val npcEntity2 = positionedSound.npcEntity!!

                val x = npcEntity2.x
                val npcEntity7 = positionedSound.npcEntity!!
                // This uses x + (size shl 8), an explicit grouping, unlike the (x + size) shl 9
                // used when the sound is created.
                positionedSound.absStartX = x + (npcEntity7.size shl 8)
                val npcEntity3 = positionedSound.npcEntity!!

                positionedSound.absEndX = npcEntity3.z
                val npcEntity4 = positionedSound.npcEntity!!

                val z = npcEntity4.z
                val npcEntity5 = positionedSound.npcEntity!!
                positionedSound.plane = z + (npcEntity5.size shl 8)

                SoundManager.updateAmbientSound(step, absX, level, absZ, positionedSound)
                positionedSound = npcAmbientSounds.next() as AmbientSound?
            }

            positionedSound = PLAYER_AMBIENT_SOUNDS.first() as AmbientSound?
            while (positionedSound != null) {
                var movementSpeed = 1
                var basType: BasType? = null
                val playerEntity1 = positionedSound.playerEntity!!
                basType = playerEntity1.basType
                val playerEntity = positionedSound.playerEntity!!
                val sequenceId = playerEntity.movingSequence.sequenceId
                if (sequenceId != -1) {
                    val playerEntity = positionedSound.playerEntity!!
                    val hasType = playerEntity.movingSequence.hasType
                    if (!hasType) {
                        val playerEntity4 = positionedSound.playerEntity!!
                        val movingSequenceId = playerEntity4.movingSequence.sequenceId
                        if (movingSequenceId == basType!!.runningSequence) {
                            movementSpeed = 2
                        } else {
                            val playerEntity5 = positionedSound.playerEntity!!
                            val runDir3 = basType.runDir3
                            val sequenceId = playerEntity5.movingSequence.sequenceId
                            if (runDir3 == sequenceId) {
                                movementSpeed = 2
                            } else {
                                val playerEntity6 = positionedSound.playerEntity!!
                                val runDir1 = basType.runDir1
                                val sequenceId = playerEntity6.movingSequence.sequenceId
                                if (runDir1 == sequenceId) {
                                    movementSpeed = 2
                                } else {
                                    val playerEntity7 = positionedSound.playerEntity!!
                                    val runDir2 = basType.runDir2
                                    val sequenceId = playerEntity7.movingSequence.sequenceId
                                    if (runDir2 == sequenceId) {
                                        movementSpeed = 2
                                    } else {
                                        val playerEntity8 = positionedSound.playerEntity!!
                                        val teleportSequence = basType.teleportSequence
                                        val sequenceId = playerEntity8.movingSequence.sequenceId
                                        if (teleportSequence == sequenceId) {
                                            movementSpeed = 3
                                        } else {
                                            val playerEntity = positionedSound.playerEntity!!

                                            val sequenceId = playerEntity.movingSequence.sequenceId
                                            if (sequenceId == basType.teleDir3) {
                                                movementSpeed = 3
                                            } else {
                                                val playerEntity9 = positionedSound.playerEntity!!
                                                val teleDir1 = basType.teleDir1
                                                val sequenceId = playerEntity9.movingSequence.sequenceId
                                                if (teleDir1 == sequenceId) {
                                                    movementSpeed = 3
                                                } else {
                                                    val playerEntity = positionedSound.playerEntity!!
                                                    val sequenceId = playerEntity.movingSequence.sequenceId
                                                    if (sequenceId == basType.teleDir2) {
                                                        movementSpeed = 3
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        movementSpeed = 0
                    }
                } else {
                    movementSpeed = 0
                }

                if (positionedSound.movementSpeed != movementSpeed) {
                    val soundId = SoundEffectPlayer.getSoundEffectId(positionedSound.playerEntity)
                    // For players, both the effect id and the entity's own vorbis flag decide
                    // whether the sound must be replaced.
                    if (soundId != positionedSound.soundId || positionedSound.playerEntity!!.vorbis != positionedSound.vorbis) {
                        var replaceSound = false
                        if (positionedSound.soundEffect == null) {
                            replaceSound = true
                        } else {
                            // Same fade as for NPCs: 512 per call, with movementSpeed held back so
                            // the fade keeps running until the volume reaches zero or below.
                            positionedSound.ambientSoundVolume -= 512
                            if (positionedSound.ambientSoundVolume <= 0) {
                                replaceSound = true
                                gameSounds!!.remove(positionedSound.soundEffect)
                                positionedSound.soundEffect = null
                            }
                        }

                        if (replaceSound) {
                            positionedSound.vorbis = positionedSound.playerEntity!!.vorbis
                            positionedSound.ambientSoundVolume = positionedSound.playerEntity!!.ambientSoundVolume
                            positionedSound.instrumentEffect = null
                            positionedSound.soundId = soundId
                            positionedSound.soundEffectBuffer = null
                            positionedSound.movementSpeed = movementSpeed
                        }
                    } else {
                        positionedSound.ambientSoundVolume = positionedSound.playerEntity!!.ambientSoundVolume
                        positionedSound.movementSpeed = movementSpeed
                    }
                }

                val playerEntity6 = positionedSound.playerEntity!!
                positionedSound.minX = playerEntity6.x
                val playerEntity2 = positionedSound.playerEntity!!

                val x = (playerEntity2.x)
                val playerEntity7 = positionedSound.playerEntity!!
                positionedSound.absStartX = x + (playerEntity7.size shl 8)
                val playerEntity3 = positionedSound.playerEntity!!

                positionedSound.absEndX = playerEntity3.z
                val playerEntity4 = positionedSound.playerEntity!!

                val z = (playerEntity4.z)
                val playerEntity5 = positionedSound.playerEntity!!

                positionedSound.plane = z + (playerEntity5.size shl 8)
                SoundManager.updateAmbientSound(step, absX, level, absZ, positionedSound)
                positionedSound = PLAYER_AMBIENT_SOUNDS.next() as AmbientSound?
            }
        }

        @OriginalMember(owner = "client!ad", name = "a", descriptor = "(ILclient!ff;IIILclient!ke;Lclient!iv;I)V")
        @JvmStatic
        public fun createAmbientSoundEffect(
            @OriginalArg(1) npcEntity: NPCEntity?,
            @OriginalArg(2) level: Int,
            @OriginalArg(3) z: Int,
            @OriginalArg(4) x: Int,
            @OriginalArg(5) playerEntity: PlayerEntity?,
            @OriginalArg(6) locType: LocType?,
            @OriginalArg(7) rotation: Int
        ) {
            val positionedSound = AmbientSound()
            positionedSound.minX = x shl 9
            positionedSound.level = level
            positionedSound.absEndX = z shl 9

            if (locType != null) {
                positionedSound.emittingLoc = locType
                var sizeX = locType.sizeX
                var sizeY = locType.sizeY

                // Rotations 1 and 3 turn the loc a quarter turn, so its width and depth trade
                // places. Rotations 0 and 2, and any other value, keep the stored sizes.
                when (rotation) {
                    1, 3 -> {
                        sizeX = locType.sizeY
                        sizeY = locType.sizeX
                    }
                }

                // The shift binds looser than the addition, so this is (z + sizeY) shl 9, the far
                // edge of the footprint in the same x512 units as the start. For example, z = 10
                // and sizeY = 2 give 12 * 512 = 6144.
                positionedSound.plane = z + sizeY shl 9
                positionedSound.soundMinStep = locType.soundMinInterval
                positionedSound.soundId = locType.soundId
                positionedSound.minDelay = locType.ambientSoundMinDelay
                positionedSound.ambientSoundGroupIds = locType.soundGroupIds
                positionedSound.ambientSoundMaxDelay = locType.ambientSoundMaxDelay
                positionedSound.random = locType.instrumentAmbientSound
                positionedSound.ambientSoundMinHearDistance = locType.soundRadius shl 9
                positionedSound.soundMaxStep = locType.soundMaxInterval
                // Also (x + sizeX) shl 9. With rotation 1 or 3 the swapped width is used, so the
                // box matches the rotated loc.
                positionedSound.absStartX = x + sizeX shl 9
                positionedSound.ambientSoundVolume = locType.soundVolume
                positionedSound.vorbis = locType.instrumentSoundEffect

                // A loc with alternatives is marked for later re-evaluation and resolved
                // immediately. This way the settings copied above are replaced by the currently
                // active multiloc's settings.
                if (locType.alternativeIds != null) {
                    positionedSound.hasTransformation = true
                    positionedSound.update()
                }

                if (positionedSound.ambientSoundGroupIds != null) {
                    // The first delay is spread between soundMinStep and soundMaxStep using
                    // random(). For example, min 100, max 300 and random() = 0.5 give 200. It is
                    // set only for locs that have sound group ids.
                    positionedSound.stepsUntilNextSound = ((positionedSound.soundMaxStep - positionedSound.soundMinStep) * random()).toInt() + positionedSound.soundMinStep
                }

                locAmbientSounds.addLast(positionedSound)
            } else if (npcEntity != null) {
                positionedSound.npcEntity = npcEntity
                var npcType: NPCType? = npcEntity.npcType!!

                // As with locs, an NPC with alternatives is flagged and resolved now. If the
                // resolved type is null, the positions and sound fields keep their defaults, and
                // the sound is still queued.
                if (npcType.alternativeIds != null) {
                    positionedSound.hasTransformation = true
                    npcType = npcType.getMultiNpc(PlayerVarDomain.playerVarProvider)
                }

                if (npcType != null) {
                    // This parses as (x + size) shl 9. For example, x = 3200 and size = 2 give
                    // 3202 * 512.
                    positionedSound.absStartX = x + npcType.size shl 9
                    positionedSound.plane = z + npcType.size shl 9
                    positionedSound.soundId = getSoundEffectId(npcEntity)
                    positionedSound.ambientSoundMaxDelay = npcType.ambientSoundMaxDelay
                    positionedSound.ambientSoundMinHearDistance = npcType.ambientSoundMinHearDistance shl 9
                    positionedSound.ambientSoundVolume = npcType.ambientSoundVolume
                    positionedSound.minDelay = npcType.ambientSoundMinDelay
                    positionedSound.vorbis = npcType.instrumentSoundEffect
                }
                npcAmbientSounds.addLast(positionedSound)
            } else if (playerEntity != null) {
                positionedSound.playerEntity = playerEntity
                // This parses as (size + x) shl 9, which gives the same result as the NPC form.
                positionedSound.absStartX = playerEntity.size + x shl 9
                positionedSound.plane = playerEntity.size + z shl 9
                positionedSound.soundId = SoundEffectPlayer.getSoundEffectId(playerEntity)
                positionedSound.minDelay = 256

                positionedSound.ambientSoundMinHearDistance = playerEntity.isNpc shl 9
                positionedSound.ambientSoundVolume = playerEntity.ambientSoundVolume
                positionedSound.ambientSoundMaxDelay = 256
                positionedSound.vorbis = playerEntity.vorbis
                // Player sounds are keyed by playerIndex, so lookups and removal go through the
                // same key. Loc and NPC sounds are only appended to deques.
                PLAYER_AMBIENT_SOUNDS.put(playerEntity.playerIndex.toLong(), positionedSound)
            }
        }

        @OriginalMember(owner = "client!ci", name = "a", descriptor = "(Lclient!iv;IIII)V")
        @JvmStatic
        public fun unlinkLocSound(@OriginalArg(0) locType: LocType?, @OriginalArg(1) x: Int, @OriginalArg(2) z: Int, @OriginalArg(3) level: Int) {
            var positionedSound = locAmbientSounds.first() as AmbientSound?
            while (positionedSound != null) {
                // A loc sound is matched by level, shifted start coordinates and loc id. Both
                // locType and the stored emittingLoc must be non-null. Only the first match is
                // removed.
                if (level == positionedSound.level && x shl 9 == positionedSound.minX && z shl 9 == positionedSound.absEndX && locType!!.id == positionedSound.emittingLoc!!.id) {
                    if (positionedSound.soundEffect != null) {
                        gameSounds!!.remove(positionedSound.soundEffect)
                        positionedSound.soundEffect = null
                    }

                    // Loc sounds can also own a group stream, which must leave the mixer as well.
                    // Otherwise it would keep playing after the node is unlinked.
                    if (positionedSound.ambientSoundGroupStream != null) {
                        gameSounds!!.remove(positionedSound.ambientSoundGroupStream)
                        positionedSound.ambientSoundGroupStream = null
                    }

                    positionedSound.unlink()
                    return
                }

                positionedSound = locAmbientSounds.next() as AmbientSound?
            }
        }

        @OriginalMember(owner = "client!haa", name = "a", descriptor = "(BZ)V")
        @JvmStatic
        public fun unlinkSounds(@OriginalArg(1) clearEntitySounds: Boolean) {
            // Loc sounds are always cleared. NPC and player sounds are cleared only when
            // clearEntitySounds is true.
            var positionedSound = locAmbientSounds.first() as AmbientSound?
            while (positionedSound != null) {
                if (positionedSound.soundEffect != null) {
                    gameSounds!!.remove(positionedSound.soundEffect)
                    positionedSound.soundEffect = null
                }

                if (positionedSound.ambientSoundGroupStream != null) {
                    gameSounds!!.remove(positionedSound.ambientSoundGroupStream)
                    positionedSound.ambientSoundGroupStream = null
                }

                positionedSound.unlink()
                positionedSound = locAmbientSounds.next() as AmbientSound?
            }

            if (!clearEntitySounds) return

            // NPC and player sounds are removed only through soundEffect. Group streams are
            // touched only for loc sounds.
            positionedSound = npcAmbientSounds.first() as AmbientSound?
            while (positionedSound != null) {
                if (positionedSound.soundEffect != null) {
                    gameSounds!!.remove(positionedSound.soundEffect)
                    positionedSound.soundEffect = null
                }

                positionedSound.unlink()
                positionedSound = npcAmbientSounds.next() as AmbientSound?
            }

            positionedSound = PLAYER_AMBIENT_SOUNDS.first() as AmbientSound?
            while (positionedSound != null) {
                if (positionedSound.soundEffect != null) {
                    gameSounds!!.remove(positionedSound.soundEffect)
                    positionedSound.soundEffect = null
                }

                positionedSound.unlink()
                positionedSound = PLAYER_AMBIENT_SOUNDS.next() as AmbientSound?
            }
        }

        @OriginalMember(owner = "client!iaa", name = "b", descriptor = "(B)V")
        @JvmStatic
        public fun updateTransformingSounds() {
            // Only sounds flagged at creation as having alternatives are re-evaluated. Player
            // sounds are never visited here.
            var sound = locAmbientSounds.first() as AmbientSound?
            while (sound != null) {
                if (sound.hasTransformation) {
                    sound.update()
                }

                sound = locAmbientSounds.next() as AmbientSound?
            }

            sound = npcAmbientSounds.first() as AmbientSound?
            while (sound != null) {
                if (sound.hasTransformation) {
                    sound!!.update()
                }

                sound = npcAmbientSounds.next() as AmbientSound?
            }
        }

        @OriginalMember(owner = "client!gr", name = "a", descriptor = "(Lclient!ff;I)I")
        @JvmStatic
        public fun getSoundEffectId(@OriginalArg(0) npcEntity: NPCEntity?): Int {
            // The entity must have an npcType. If its alternatives resolve to nothing, -1 means no
            // sound.
            var npcType: NPCType? = npcEntity!!.npcType!!
            if (npcType.alternativeIds != null) {
                npcType = npcType.getMultiNpc(PlayerVarDomain.playerVarProvider)
                if (npcType == null) {
                    return -1
                }
            }

            var soundEffectId = npcType.idleSoundEffect

            val basType = npcEntity.basType
            // With no moving sequence, or one that has a type, the walking effect is returned. A
            // moving sequence matching a run sequence gives the running effect, and one matching a
            // teleport sequence gives the teleport effect. Anything else keeps idleSoundEffect.
            if (npcEntity.movingSequence.sequenceId != -1 && !npcEntity.movingSequence.hasType) {
                val sequenceId = npcEntity.movingSequence.sequenceId
                // basType must be non-null whenever the entity has an untyped moving sequence.
                if (sequenceId != basType!!.runningSequence && basType.runDir3 != npcEntity.movingSequence.sequenceId && basType.runDir1 != npcEntity.movingSequence.sequenceId && npcEntity.movingSequence.sequenceId != basType.runDir2) {
                    if (basType.teleportSequence == npcEntity.movingSequence.sequenceId || npcEntity.movingSequence.sequenceId == basType.teleDir3 || npcEntity.movingSequence.sequenceId == basType.teleDir1 || basType.teleDir2 == npcEntity.movingSequence.sequenceId) {
                        soundEffectId = npcType.teleportSoundEffect
                    }
                } else {
                    soundEffectId = npcType.runningSoundEffect
                }
            } else {
                soundEffectId = npcType.walkingSoundEffect
            }
            return soundEffectId
        }

        /**
         * Holds one sound per player, keyed by playerIndex.
         */
        @OriginalMember(owner = "client!qh", name = "M", descriptor = "Lclient!eq;")
        @JvmField
        val PLAYER_AMBIENT_SOUNDS = IterableHashTable(16)

        @OriginalMember(owner = "client!rw", name = "k", descriptor = "Lclient!uh;")
        @JvmField
        val locAmbientSounds = Deque()

        @OriginalMember(owner = "client!client", name = "wb", descriptor = "Lclient!uh;")
        @JvmField
        val npcAmbientSounds = Deque()
    }
}
