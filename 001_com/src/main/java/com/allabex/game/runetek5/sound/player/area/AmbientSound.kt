/*
 * AmbientSound records one sound source (a loc, an npc or a player) as a Node: its plane, its
 * footprint bounds, hearing distances, volume, delays and effect ids, plus the streams it
 * currently has in the shared mixer gameSounds. Coordinates are tile values shifted left by 9, so
 * tile 10 becomes 5120. createAmbientSoundEffect builds a node and files it into one of three
 * companion collections by source kind. update calls load on flagged loc and npc nodes so their
 * settings follow var-dependent variants. The unlink methods take a node's streams out of
 * gameSounds before unlinking it, so gameSounds must be set before they run.
 */
package com.allabex.game.runetek5.sound.player.area

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.midi.instrument.MusicSample
import com.allabex.game.runetek5.config.npc.NPCType
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream
import com.allabex.game.runetek5.sound.pridalix.AudioBuffer
import com.allabex.game.runetek5.sound.pridalix.PcmStreamMixer
import com.allabex.game.runetek5.vardomain.VarProviders

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Extends Node so one instance can sit in a NodeCollection or IterableNodeMap and leave it through
 * unlink.
 */
public class AmbientSound : Node<AmbientSound>() {
    @JvmField
    public var plane: Int = 0
    @JvmField
    public var absEndY: Int = 0
    @JvmField
    public var absStartY: Int = 0
    @JvmField
    public var absEndX: Int = 0
    @JvmField
    public var stepsUntilNextSound: Int = 0
    @JvmField
    public var npcEntity: NpcEntity? = null
    @JvmField
    public var playerEntity: PlayerEntity? = null
    @JvmField
    public var ambientSoundInstrument: MusicSample? = null
    @JvmField
    public var hasTransformation: Boolean = false
    @JvmField
    public var ambientSoundGroupStream: AreaSoundStream? = null
    @JvmField
    public var emittingLoc: ObjectType? = null
    @JvmField
    public var soundGroupBuffer: AudioBuffer? = null
    @JvmField
    public var absStartX: Int = 0
    @JvmField
    public var soundEffectId: Int = 0
    @JvmField
    public var instrumentSoundEffect: Boolean = false
    @JvmField
    public var ambientSoundMinHearDistance: Int = 0
    @JvmField
    public var ambientSoundMaxHearDistance: Int = 0
    @JvmField
    public var ambientSoundVolume: Int = 0
    @JvmField
    public var minDelay: Int = 0
    @JvmField
    public var maxDelay: Int = 0
    @JvmField
    public var soundMinStep: Int = 0
    @JvmField
    public var soundMaxStep: Int = 0
    @JvmField
    public var ambientSoundGroupIds: IntArray? = null
    @JvmField
    public var instrumentAmbientSound: Boolean = false
    @JvmField
    public var soundEffect: AreaSoundStream? = null
    @JvmField
    public var soundEffectBuffer: AudioBuffer? = null
    @JvmField
    public var instrumentEffect: MusicSample? = null
    @JvmField
    public var animationType: Byte = 0
    
    // Re-reads the sound settings from the (possibly transformed) source; a changed effect stops the playing stream.
    public fun load() {
        // Snapshot taken before reloading, so the check at the end can tell whether the playing
        // stream is now stale.
        val currentEffect = soundEffectId
        val currentTransformState = instrumentSoundEffect
        if (emittingLoc != null) {
            // The variant is chosen through the cutscene var provider when
            // Client.MAP_LOADING_STAGE is 4, and through player vars otherwise.
            val loctype = emittingLoc!!.getMultiLoc(
                if (Client.MAP_LOADING_STAGE == 4) {
                    VarProviders.CUTSCENE_ACTION_VAR_PROVIDER
                } else {
                    VarProviders.PLAYER_VAR_PROVIDER
                }
            )
            if (loctype != null) {
                soundEffectId = loctype.soundId
                instrumentSoundEffect = loctype.instrumentSoundEffect
                // A non-null variant leaves ambientSoundMaxHearDistance at its previous value,
                // which is the one copied from the base loc type at creation.
                ambientSoundMinHearDistance = loctype.soundRadius shl 9
                ambientSoundVolume = loctype.soundVolume
                soundMinStep = loctype.soundMinInterval
                soundMaxStep = loctype.soundMaxInterval
                ambientSoundGroupIds = loctype.soundGroupIds
                instrumentAmbientSound = loctype.instrumentAmbientSound
                minDelay = loctype.ambientSoundMinDelay
                maxDelay = loctype.ambientSoundMaxDelay
            } else {
                // With no variant the node goes silent: id -1, zero distances and volume, no group
                // ids, and delays of 256.
                soundEffectId = -1
                instrumentSoundEffect = false
                ambientSoundMinHearDistance = 0
                ambientSoundVolume = 0
                soundMinStep = 0
                soundMaxStep = 0
                ambientSoundGroupIds = null
                instrumentAmbientSound = false
                minDelay = 256
                maxDelay = 256
                ambientSoundMaxHearDistance = 0
            }
        } else if (npcEntity != null) {
            val transformedEffect = SoundEffectPlayer.getSoundEffectId(npcEntity!!)
            // Npc fields are refreshed only when the resolved effect id differs from the current
            // one. An unchanged id leaves every field as it was.
            if (currentEffect != transformedEffect) {
                soundEffectId = transformedEffect
                var npcType: NPCType? = npcEntity!!.definitions!!
                // The variant is looked up only for npc types with alternativeIds; otherwise the
                // base definition is used as-is.
                if (npcType!!.alternativeIds != null) {
                    npcType = npcType.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER)
                }
                if (npcType != null) {
                    ambientSoundMinHearDistance = npcType.ambientSoundMinHearDistance shl 9
                    ambientSoundMaxHearDistance = npcType.ambientSoundMaxHearDistance shl 9
                    ambientSoundVolume = npcType.ambientSoundVolume
                    instrumentSoundEffect = npcType.instrumentSoundEffect
                    minDelay = npcType.ambientSoundMinDelay
                    maxDelay = npcType.ambientSoundMaxDelay
                } else {
                    // With a null variant, distances and volume are zeroed and the instrument flag
                    // falls back to the base definition.
                    ambientSoundMaxHearDistance = 0
                    ambientSoundMinHearDistance = 0
                    ambientSoundVolume = 0
                    instrumentSoundEffect = npcEntity!!.definitions!!.instrumentSoundEffect
                    minDelay = 256
                    maxDelay = 256
                }
            }
        } else if (playerEntity != null) {
            // The player branch refreshes all its fields unconditionally, with fixed delays of 256
            // and no maximum distance.
            soundEffectId = SoundEffectPlayer.getSoundEffectId(playerEntity!!)
            instrumentSoundEffect = playerEntity!!.instrumentSoundEffect
            ambientSoundMinHearDistance = playerEntity!!.isNpc shl 9
            ambientSoundMaxHearDistance = 0
            ambientSoundVolume = playerEntity!!.ambientSoundVolume
            minDelay = 256
            maxDelay = 256
        }
        // A change in either value removes the old stream from gameSounds and clears its buffer
        // and sample. Nothing happens when no stream was playing.
        if (currentEffect != soundEffectId || currentTransformState != instrumentSoundEffect) {
            val effect = soundEffect
            if (effect != null) {
                gameSounds!!.removeSubStream(effect)
                soundEffect = null
                soundEffectBuffer = null
                instrumentEffect = null
            }
        }
    }
    
    public companion object {
        @JvmField
        public val LOC_AMBIENT_SOUNDS: NodeCollection = NodeCollection()
        
        @JvmField
        public val DEFERRED_LOC_SOUNDS: ThreadLocal<NodeCollection> = ThreadLocal()
        
        @JvmField
        public val NPC_AMBIENT_SOUNDS: NodeCollection = NodeCollection()
        
        @JvmField
        public val PLAYER_AMBIENT_SOUNDS: IterableNodeMap<AmbientSound> = IterableNodeMap(16)
        
        @JvmField
        public var gameSounds: PcmStreamMixer? = null
        
        @JvmStatic
        public fun update() {
            var ambientSound: AmbientSound? = LOC_AMBIENT_SOUNDS.getFirst() as AmbientSound?
            while (ambientSound != null) {
                if (ambientSound.hasTransformation) {
                    ambientSound.load()
                }
                ambientSound = LOC_AMBIENT_SOUNDS.next() as AmbientSound?
            }
            ambientSound = NPC_AMBIENT_SOUNDS.getFirst() as AmbientSound?
            while (ambientSound != null) {
                if (ambientSound.hasTransformation) {
                    ambientSound.load()
                }
                ambientSound = NPC_AMBIENT_SOUNDS.next() as AmbientSound?
            }
        }
        
        @JvmStatic
        public fun unlinkEntitySound(entity: NpcEntity) {
            var ambientSound: AmbientSound? = NPC_AMBIENT_SOUNDS.getFirst() as AmbientSound?
            while (ambientSound != null) {
                if (ambientSound.npcEntity == entity) {
                    val effect = ambientSound.soundEffect
                    if (effect != null) {
                        gameSounds!!.removeSubStream(effect)
                        ambientSound.soundEffect = null
                    }
                    ambientSound.unlink()
                    break
                }
                ambientSound = NPC_AMBIENT_SOUNDS.next() as AmbientSound?
            }
        }
        
        @JvmStatic
        public fun unlinkLocSound(z: Int, x: Int, y: Int, locType: ObjectType) {
            var soundNode: AmbientSound? = LOC_AMBIENT_SOUNDS.getFirst() as AmbientSound?
            while (soundNode != null) {
                // A node must match plane, both start coordinates and the loc id. Only the first
                // such node is removed.
                if (z == soundNode.plane && soundNode.absStartX == x shl 9 && y shl 9 == soundNode.absStartY && soundNode.emittingLoc!!.id == locType.id) {
                    val effect = soundNode.soundEffect
                    if (effect != null) {
                        gameSounds!!.removeSubStream(effect)
                        soundNode.soundEffect = null
                    }
                    val effect2 = soundNode.ambientSoundGroupStream
                    if (effect2 != null) {
                        gameSounds!!.removeSubStream(effect2)
                        soundNode.ambientSoundGroupStream = null
                    }
                    soundNode.unlink()
                    return
                }
                soundNode = LOC_AMBIENT_SOUNDS.next() as AmbientSound?
            }
        }
        
        @JvmStatic
        public fun unlinkSounds(logout: Boolean) {
            var ambientSound: AmbientSound? = LOC_AMBIENT_SOUNDS.getFirst() as AmbientSound?
            while (ambientSound != null) {
                val effect = ambientSound.soundEffect
                if (effect != null) {
                    gameSounds!!.removeSubStream(effect)
                    ambientSound.soundEffect = null
                }
                val effect2 = ambientSound.ambientSoundGroupStream
                if (effect2 != null) {
                    gameSounds!!.removeSubStream(effect2)
                    ambientSound.ambientSoundGroupStream = null
                }
                ambientSound.unlink()
                ambientSound = LOC_AMBIENT_SOUNDS.next() as AmbientSound?
            }
            if (logout) {
                ambientSound = NPC_AMBIENT_SOUNDS.getFirst() as AmbientSound?
                while (ambientSound != null) {
                    val effect = ambientSound.soundEffect
                    if (effect != null) {
                        gameSounds!!.removeSubStream(effect)
                        ambientSound.soundEffect = null
                    }
                    ambientSound.unlink()
                    ambientSound = NPC_AMBIENT_SOUNDS.next() as AmbientSound?
                }
                ambientSound = PLAYER_AMBIENT_SOUNDS.first()
                while (ambientSound != null) {
                    val effect = ambientSound.soundEffect
                    if (effect != null) {
                        gameSounds!!.removeSubStream(effect)
                        ambientSound.soundEffect = null
                    }
                    ambientSound.unlink()
                    ambientSound = PLAYER_AMBIENT_SOUNDS.next()
                }
            }
        }
        
        @JvmStatic
        public fun unlinkPlayerSound(player: PlayerEntity) {
            // Direct lookup by playerIndex. A player without a node is ignored.
            val ambientSound = PLAYER_AMBIENT_SOUNDS.get(player.playerIndex)
            if (ambientSound != null) {
                val effect = ambientSound.soundEffect
                if (effect != null) {
                    gameSounds!!.removeSubStream(effect)
                    ambientSound.soundEffect = null
                }
                ambientSound.unlink()
            }
        }
        
        @JvmStatic
        public fun createAmbientSoundEffect(
            effectPlane: Int,
            baseX: Int,
            baseY: Int,
            rotation: Int,
            locType: ObjectType?,
            npc: NpcEntity?,
            player: PlayerEntity?
        ) {
            val soundEffectNode = AmbientSound()
            soundEffectNode.plane = effectPlane
            soundEffectNode.absStartX = baseX shl 9
            soundEffectNode.absStartY = baseY shl 9
            if (locType != null) {
                soundEffectNode.emittingLoc = locType
                var sizeX = locType.sizeX
                var sizeY = locType.sizeY
                // Rotations 1 and 3 swap the loc's footprint.
                when (rotation) {
                    1, 3 -> {
                        sizeX = locType.sizeY
                        sizeY = locType.sizeX
                    }
                }
                // Bounds span the rotated footprint: baseX 10 with sizeX 2 gives absStartX 5120
                // and absEndX 6144.
                soundEffectNode.absEndX = (sizeX + baseX) shl 9
                soundEffectNode.absEndY = (sizeY + baseY) shl 9
                soundEffectNode.soundEffectId = locType.soundId
                soundEffectNode.instrumentSoundEffect = locType.instrumentSoundEffect
                soundEffectNode.ambientSoundMinHearDistance = locType.soundRadius shl 9
                soundEffectNode.ambientSoundVolume = locType.soundVolume
                soundEffectNode.soundMinStep = locType.soundMinInterval
                soundEffectNode.soundMaxStep = locType.soundMaxInterval
                soundEffectNode.ambientSoundGroupIds = locType.soundGroupIds
                soundEffectNode.instrumentAmbientSound = locType.instrumentAmbientSound
                soundEffectNode.minDelay = locType.ambientSoundMinDelay
                soundEffectNode.maxDelay = locType.ambientSoundMaxDelay
                soundEffectNode.ambientSoundMaxHearDistance = locType.ambientSoundMaxHearDistance shl 9
                // load runs at once so the active variant's values replace the base values just
                // copied, apart from the maximum hearing distance.
                if (locType.alternativeIds != null) {
                    soundEffectNode.hasTransformation = true
                    soundEffectNode.load()
                }
                // The countdown starts only when the node has group ids, after any variant reload.
                if (soundEffectNode.ambientSoundGroupIds != null) {
                    soundEffectNode.stepsUntilNextSound =
                        soundEffectNode.soundMinStep + (Math.random() * (soundEffectNode.soundMaxStep - soundEffectNode.soundMinStep)).toInt()
                }
                val deferredSounds = DEFERRED_LOC_SOUNDS.get()
                if (deferredSounds != null) {
                    deferredSounds.addFirst(soundEffectNode)
                } else {
                    LOC_AMBIENT_SOUNDS.addFirst(soundEffectNode)
                }
            } else if (npc != null) {
                soundEffectNode.npcEntity = npc
                var npcType: NPCType? = npc.definitions!!
                // If the variant resolves to null, the bounds and sound fields stay at 0 and
                // false, but the node is still added.
                if (npcType!!.alternativeIds != null) {
                    soundEffectNode.hasTransformation = true
                    npcType = npcType.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER)
                }
                if (npcType != null) {
                    soundEffectNode.absEndX = (baseX + npcType.size) shl 9
                    soundEffectNode.absEndY = (baseY + npcType.size) shl 9
                    // The effect id comes from SoundEffectPlayer rather than from the npc type.
                    soundEffectNode.soundEffectId = SoundEffectPlayer.getSoundEffectId(npc)
                    soundEffectNode.instrumentSoundEffect = npcType.instrumentSoundEffect
                    soundEffectNode.ambientSoundMinHearDistance = npcType.ambientSoundMinHearDistance shl 9
                    soundEffectNode.ambientSoundVolume = npcType.ambientSoundVolume
                    soundEffectNode.minDelay = npcType.ambientSoundMinDelay
                    soundEffectNode.maxDelay = npcType.ambientSoundMaxDelay
                    soundEffectNode.ambientSoundMaxHearDistance = npcType.ambientSoundMaxHearDistance shl 9
                }
                NPC_AMBIENT_SOUNDS.addFirst(soundEffectNode)
            } else if (player != null) {
                soundEffectNode.playerEntity = player
                soundEffectNode.absEndX = (baseX + player.size) shl 9
                soundEffectNode.absEndY = (baseY + player.size) shl 9
                soundEffectNode.soundEffectId = SoundEffectPlayer.getSoundEffectId(player)
                soundEffectNode.instrumentSoundEffect = player.instrumentSoundEffect
                soundEffectNode.ambientSoundMinHearDistance = player.isNpc shl 9
                soundEffectNode.ambientSoundVolume = player.ambientSoundVolume
                soundEffectNode.minDelay = 256
                soundEffectNode.maxDelay = 256
                soundEffectNode.ambientSoundMaxHearDistance = 0
                // Stored under playerIndex, where unlinkPlayerSound looks for it.
                PLAYER_AMBIENT_SOUNDS.put(soundEffectNode, player.playerIndex)
            }
        }
    }
}
