/*
 * Builds, caches and draws a networked NPC, and keeps its step queue and type data current.
 * getAnimatedBodymodel is the shared first step of draw, calculateProjection, pickModels and
 * particleCycle: it picks a pose, keys it, and either reuses the memoized body model or composes
 * and stores a new one in models[0]. Callers then use and clear the models array, so the order is
 * always compose first, then use, then null the slots. draw reuses currentPoseKey and
 * bodyTintInMemo, which the same frame's compose set, to key the shadow cache and to avoid tinting
 * the body twice. The two move overloads push positions onto the
 * movementBaseX/movementBaseY/movementTypes queue, or reset it on a jump.
 */
package com.allabex.game.runetek5.entity.pathingentity.npc

import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.NpcDefinition
import com.allabex.game.runetek5.plugin.ActorGeometry
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.npc.NPCType
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.config.sequence.MovingSequence
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.config.sequence.spot.SpotAnimType
import com.allabex.game.runetek5.enemy.npc.EnemyNpcAnimation
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.AbstractGroundDecoration
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.PoseKey
import com.allabex.game.runetek5.entity.pathingentity.PoseMemo
import com.allabex.game.runetek5.entity.pathingentity.ShadowMemo
import com.allabex.game.runetek5.graphics.hint.HintDetails
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.PoseCopyPair
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.math.Vector3Pool
import com.allabex.game.runetek5.movement.CoordinateSpace
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.CharacterShadowPreference
import com.allabex.game.runetek5.preference.impl.TexturesPreference
import com.allabex.game.runetek5.sanctum.SanctumGhosts
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.vardomain.VarProviders
import com.allabex.game.runetek5.vardomain.VarnCache

import java.util.Arrays

public class NpcEntity(scene: Scene?) : PathingEntity(scene, 25), Npc {
    /**
     * Its uid is part of the pose key and the emitter key, so replacing it forces a fresh compose.
     */
    @JvmField
    var customisation: NPCTypeCustomisation? = null
    @JvmField
    var faceX: Int = -1
    @JvmField
    var faceY: Int = -1

    @JvmField
    var meshModifierCount: Int = 1

    @JvmField
    var headMeshModifierCount: Int = 1

    /**
     * When not -1, getCurrentRenderAnimation returns this ahead of any value from the type or its
     * multi-NPC variant.
     */
    @JvmField
    var currRenderAnim: Int = -1

    @JvmField
    val varns: VarnCache = VarnCache()

    /**
     * Most members use !! on this, so they need setNpcType to have given a non-null type first;
     * getMaxSizeShift, typeId, headIcon, pickModels, calculateProjection and draw check for null
     * instead.
     */
    @JvmField
    var definitions: NPCType? = null

    /** [definitions] under the name the older menu and scene code reads. */
    val npcType: NPCType?
        get() = definitions

    /**
     * Copied from the type by setNpcType and left unchanged when the type is set to null; name()
     * returns this, not the type's name.
     */
    @JvmField
    var modifiedName: String? = null
    @JvmField
    var modifiedCbLvl: Int = 0

    /**
     * Six entries each, so any stat index outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    val maxStats: IntArray = IntArray(6)

    val currentStats: IntArray = IntArray(6)

    /**
     * The four tint fields are rolled once per entity by createDynamicTint and go into the pose
     * key, so one NPC keeps the same memo key while another with different rolls misses.
     */
    var tintHue: Int = 0

    var tintSaturation: Int = 0

    var tintLightness: Int = 0

    var tintOpacity: Int = 0

    /**
     * Set to Client.cycles each time move(direction, movementType) queues a step.
     */
    @JvmField
    var smoothLastStepCycle: Int = 0

    @JvmField
    var smoothArrivedCycle: Int = -1_000

    @JvmField
    var smoothGait: Int = MovementType.WALKING.id.toInt()

    @JvmField
    var smoothTurnBits: Int = 0

    @JvmField
    var enemyAnimation: EnemyNpcAnimation? = null

    /** Pose memo: the last composed (non-tint) model and the key it was built for. */
    private var poseMemoModel: Model? = null
    /**
     * Only meaningful while poseMemoModel is non-null; 0 marks an empty entry.
     */
    private var poseMemoKey: Long = 0L
    /**
     * Returned as modelMinY on a memo hit, since the hit skips the compose that would have
     * measured it.
     */
    private var poseMemoMinY: Int = 0

    /** Reused builder avoiding per-frame allocation. */
    private val poseKey: PoseKey = PoseKey()

    /** Pose key resolved for the model composed this frame; 0 = ineligible. */
    private var currentPoseKey: Long = 0L

    /** Whether this frame's body was composed with a type (non-entity) tint to memo. */
    private var bodyTintInMemo: Boolean = false

    /** Shadow memo: the last composed ground-shadow model. */
    private val shadowMemo: ShadowMemo = ShadowMemo()

    /** Reused builder for the shadow memo key. */
    private val shadowKey: PoseKey = PoseKey()

    /** Per-frame sidecar copies the memo builds against. */
    private val poseCopies: PoseCopyPair = PoseCopyPair()

    private val shadowCopies: PoseCopyPair = PoseCopyPair()

    /** Key of the unposed emitter-free frame whose particles already ticked; 0 = re-tick next frame. */
    private var emitterFreeKey: Long = 0L

    /** Reused builder for the emitter-free-frame key (world position excluded). */
    private val emitterKey: PoseKey = PoseKey()

    /**
     * Returns 0 until a type is set.
     */
    override fun getMaxSizeShift(): Int {
            val definitions: NPCType = definitions ?: return 0
            return definitions.sizeShift
        }

    /**
     * Runs at construction, so PreferenceManager.preferences and its textures entry must already
     * exist or the !! throws.
     */
    init {
        createDynamicTint();
    }

    /**
     * Math.random() is in [0, 1) and toInt truncates, so hue lands in 32..35, saturation in 3..4
     * and lightness in 16..18; for example 32 + 0.99 * 4 = 35.96 becomes 35.
     */
    fun createDynamicTint() {
        tintHue = (32 + Math.random() * 4).toInt()
        tintSaturation = (3 + Math.random() * 2).toInt()
        tintLightness = (16 + Math.random() * 3).toInt()

        val preferences: GamePreferences = PreferenceManager.preferences!!

        val textures: TexturesPreference = preferences.textures!!
        // A textures value of 1 rolls opacity in 0..5; any other value rolls it in 0..11.
        if (textures.getValue() == 1) {
            tintOpacity = (0 + Math.random() * 6).toInt()
        } else {
            tintOpacity = (0 + Math.random() * 12).toInt()
        }
    }

    /**
     * NPCs give no box here; returns null in every case.
     */
    override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
        return null
    }

    /**
     * Returns false when no body model could be composed and true after storing it in models[0],
     * setting modelMinY and calling displace. Only draw passes applyTypeTint = true, so only drawn
     * frames can use or fill the pose memo; projection, picking and particle frames always compose
     * fresh.
     */
    fun getAnimatedBodymodel(toolkit: AbstractToolkit, functionMask: Int, applyTypeTint: Boolean = false): Boolean {
        // The mask as the caller passed it, before the flags below are added; displace() takes this one.
        val initialFunctionMask = functionMask

        val bastype: BasType = bastype
        // An EnemyNpcAnimation pose wins; otherwise currentSequence is used only when it has a
        // type and no speed.
        var sequence: Sequence? = EnemyNpcAnimation.pose(this)
        if (sequence == null) {
            sequence = if (currentSequence.hasType() && !currentSequence.hasSpeed()) {
                currentSequence
            } else {
                null
            }
        }
        val seq: Sequence? = sequence
        // The moving sequence is used when its type is loaded and either its hasType field is
        // false or no other pose sequence was chosen.
        val moveAnimation: MovingSequence? = if (movingSequence.hasType() && (!movingSequence.hasType || seq == null)) movingSequence else null
        val modelWidth = bastype.modelWidth
        val modelLength = bastype.modelLength

        var functionMask = functionMask

        // Any bastype size or roll/pitch target adds the low three mask bits to what the caller
        // asked for.
        if (modelWidth != 0 || modelLength != 0 || bastype.rollTargetAngle != 0 || bastype.pitchTargetAngle != 0) {
            functionMask = functionMask or 7
        }

        // Dynamic (entity) tint this frame → off the memoized path.
        val hasTint = opacity.toInt() != 0 && Client.cycles >= tintStartCycle && Client.cycles < tintEndCycle
        // 524288 goes into the mask and the key, and a tinted frame is never memo-eligible, so the
        // entity tint applied near the end never lands in a stored model.
        if (hasTint) {
            functionMask = functionMask or 524288
        }

        val yawRotation = yaw.rotation
        val definitions = definitions!!

        // A bastype with no width or length uses the NPC footprint on both axes: size 2 gives 2
        // shl 9 = 1024.
        if (modelWidth == 0 && modelLength == 0) {
            hillChange(yawRotation, size shl 9, size shl 9, 0, 0)
        } else {
            hillChange(yawRotation, modelWidth, modelLength, bastype.hillRotateX, bastype.hillRotateZ)
        }

        // The memo needs the toolkit to allow it, no entity tint this frame, and a draw call.
        val memoEligible = PoseMemo.enabledFor(toolkit) && !hasTint && applyTypeTint
        val ghost = applyTypeTint && SanctumGhosts.haunts(this)
        if (!memoEligible) {
            if (hasTint) {
                PoseMemo.inelEntityTint++
            }
            // These counters only record why a frame went unmemoized; they do not affect the
            // result.
            if (definitions.hasTint) {
                PoseMemo.inelTypeTint++
            }
        }
        // The flat per-type colour only folds in when the memoized path also keys it.
        bodyTintInMemo = memoEligible && definitions.hasTint

        var key = 0L
        if (memoEligible) {
            // A multi-NPC type is resolved through the player var provider, so a varp change that
            // swaps the variant also changes the key.
            val resolved: NPCType? = if (definitions.alternativeIds != null) definitions.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER) else definitions
            // Every input that can change the composed geometry or colour goes into the key,
            // including yaw, roll, pitch, the bastype offsets and the tint rolls. Any change
            // misses, so the rotate and translate steps below are only needed on a compose.
            key = poseKey.reset()
                .add(resolved?.type ?: -1)
                .add(functionMask)
                .add(seq)
                .add(enemyAnimation?.stamp ?: 0L)
                .add(moveAnimation)
                .add(sequences)
                .add(equipmentRotations)
                .add(yawRotation)
                .add(customisation?.uid ?: -1L)
                .add(getCurrentRenderAnimation())
                .add(toolkit.renderId)
                .add(roll.rotation)
                .add(pitch.rotation)
                .add(modelWidth).add(modelLength).add(rotateX).add(rotateZ).add(translateY)
                .add(if (bodyTintInMemo) 1 else 0).add(tintHue).add(tintSaturation)
                .add(tintLightness).add(tintOpacity)
                .add(if (ghost) 1 else 0)
                .value()
        }

        val memo = poseMemoModel
        val model: Model?
        var minY: Int = poseMemoMinY
        // Read later by draw to key the shadow cache; 0 tells draw that the shadow cache cannot be
        // trusted this frame.
        currentPoseKey = if (memoEligible) key else 0L
        // A hit hands back the same Model instance as the last frame, already rotated, offset and
        // type-tinted.
        if (memoEligible && memo != null && key == poseMemoKey) {
            PoseMemo.poseHits++
            lastPoseWasHit = true
            model = memo
        } else {
            lastPoseWasHit = false
            if (memoEligible) {
                PoseMemo.poseMisses++
            } else {
                PoseMemo.poseIneligible++
            }
            // Sidecar copies are passed only when the result will be memoized; otherwise null is
            // passed.
            val composed = definitions.getAnimatedBodymodel(toolkit, functionMask, TypeLists.BAS!!, VarProviders.PLAYER_VAR_PROVIDER, seq, moveAnimation, sequences as Array<Sequence?>, equipmentRotations, yawRotation, customisation, getCurrentRenderAnimation(), false, if (memoEligible) poseCopies else null)
            if (composed != null) {
                minY = composed.minY
                composed.size3d
                // The rotation and the bastype X/Z rotation and Y translation change the model in
                // place, which is why a hit must not apply them again.
                rotate(composed)
                if (modelWidth != 0 || modelLength != 0) {
                    if (rotateX != 0) {
                        composed.xaxisRotateWithoutNormals(rotateX)
                    }

                    if (rotateZ != 0) {
                        composed.zaxisRotateWithoutNormals(rotateZ)
                    }

                    if (translateY != 0) {
                        composed.translate(0, translateY, 0)
                    }
                }

                // The type tint is folded into the stored model only on the memo path; otherwise
                // draw applies it per model later.
                if (bodyTintInMemo) {
                    composed.tint(tintHue, tintSaturation, tintLightness, tintOpacity)
                }

                // Apply the Sanctum ghost tint.
                if (ghost) {
                    SanctumGhosts.apply(composed)
                }
            }
            model = composed
            // carryGeometry gets the outgoing model before it is replaced; a null compose on an
            // eligible frame empties the memo, so the next frame cannot hit a stale model.
            if (memoEligible && composed != null) {
                PoseMemo.carryGeometry(poseMemoModel, composed)
                poseMemoModel = composed
                poseMemoKey = key
                poseMemoMinY = minY
            } else if (memoEligible) {
                // Nothing was composed this memoizable frame; drop the stale entry.
                poseMemoModel = null
                poseMemoKey = 0L
            }
        }

        // Written even when null, so callers that check models[0] see the failed compose.
        models[0] = model

        if (model == null) {
            return false
        } else {
            modelMinY = minY

            // The entity tint is applied to this frame's model only, after the memo was stored,
            // and only on ineligible frames, so the memo never carries it.
            if (hasTint) {
                model.tint(hue.toInt(), saturation.toInt(), lightness.toInt(), opacity.toInt() and 255)
            }

            // Gets the mask from before the size and tint bits were added.
            displace(toolkit, bastype, initialFunctionMask, modelWidth, modelLength, yawRotation)
            return true
        }
    }

    /** Ticks particles, skipping the pose compose on emitter-free frames whose inputs are unchanged. */
    override fun particleCycle(toolkit: AbstractToolkit) {
        val definitions: NPCType = definitions ?: return
        // Once particles exist, the skip below is bypassed.
        if (particlesInitialized) {
            // Particles already exist: always run the upkeep.
            particleUpkeep(toolkit)
            return
        }
        // Derive the emitter key without posing. 0 = skip disabled or a particle system exists.
        val key = if (PARTICLE_SKIP && particleSystem == null) emitterInputsKey(toolkit, definitions) else 0L
        if (key != 0L && key == emitterFreeKey) {
            // Unchanged emitter-free inputs: skip the pose compose and only advance the non-pose state.
            advanceUnposed()
            PoseMemo.particleSkips++
            return
        }
        // Mask 0 with no type tint keeps this compose off the memo, so it never replaces the drawn
        // pose in the memo.
        if (getAnimatedBodymodel(toolkit, 0)) {
            particleUpkeep(toolkit)
            // Remember the key only if this frame still produced no particles.
            emitterFreeKey = if (key != 0L && !particlesInitialized && particleSystem == null) key else 0L
        }
    }

    /** Particle upkeep for the models composed this frame, isolated so [particleCycle] can skip it. */
    private fun particleUpkeep(toolkit: AbstractToolkit) {
        // Upkeep works on whatever is in models, drawn 5 units up from the projection matrix, then
        // clears every slot so the next caller starts empty.
        val renderingMatrix: Matrix43 = toolkit.getRenderingMatrix()
        renderingMatrix.copyFrom(projectionMatrix)
        renderingMatrix.translate(0.0f, -5.0f, 0.0f)
        updateParticles(toolkit, models, renderingMatrix, particlesInitialized)
        Arrays.fill(models, null)
    }

    /** Everything an NPC's particle emitters depend on, excluding world position. */
    private fun emitterInputsKey(toolkit: AbstractToolkit, definitions: NPCType): Long {
        // Identity hashes of both type objects go in as well as the id, so reloading a type with
        // the same id still changes the key.
        val resolved: NPCType? = if (definitions.alternativeIds != null) definitions.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER) else definitions
        val key: PoseKey = emitterKey.reset()
            .add(System.identityHashCode(definitions))
            .add(resolved?.type ?: -1)
            .add(System.identityHashCode(resolved))
            .add(customisation?.uid ?: -1L)
            .add(toolkit.renderId)
        // A spot animation whose sequence has speed adds -2 instead of its id, so two such
        // animations key the same regardless of id.
        for (spotAnim in spotAnimations) {
            key.add(if (spotAnim.sequence.hasSpeed()) -2 else spotAnim.spotAnimationId)
        }
        return key.value()
    }

    /** The non-pose half of getAnimatedBodymodel: hill change and memo state reset. */
    private fun advanceUnposed() {
        val bastype: BasType = bastype
        // Called for its side effect on the enemy animation state; the pose it returns is not used
        // here.
        EnemyNpcAnimation.pose(this)
        val modelWidth = bastype.modelWidth
        val modelLength = bastype.modelLength
        val yawRotation = yaw.rotation
        if (modelWidth == 0 && modelLength == 0) {
            hillChange(yawRotation, size shl 9, size shl 9, 0, 0)
        } else {
            hillChange(yawRotation, modelWidth, modelLength, bastype.hillRotateX, bastype.hillRotateZ)
        }
        // Leaves the same state as a frame with no memo key, so a following shadow pass does not
        // read a pose key from an earlier frame.
        currentPoseKey = 0L
        bodyTintInMemo = false
        lastPoseWasHit = false
    }

    override fun getCS2Index(): Int {
        // The index is offset by one, so playerIndex 0 reports 1.
        return playerIndex + 1
    }

    fun move(plane: Int, baseX: Int, baseY: Int, stationary: Boolean, size: Int) {
        // plane keeps the requested level; only collisionPlane moves up one when roofs are hidden
        // at the target tile.
        collisionPlane = plane.toByte()
        this.plane = collisionPlane

        val mapRegion: MapRegion = Resource.mapRegion!!

        if (mapRegion.settingsBits.areRoofsHidden(baseX, baseY)) {
            collisionPlane = collisionPlane.inc()
        }

        // A current sequence whose moveType is 1 is stopped by any move; the spot animation loop
        // below does the same for replaying spot animations.
        if (currentSequence.hasType()) {
            val type: SeqType = currentSequence.type!!
            val moveType: Int = type.moveType
            if (moveType == 1) {
                currentAnimations = null
                currentSequence.update(-1)
            }
        }

        var i = 0

        // For a replaying spot animation with move type 1, the sequence is stopped and the id
        // cleared to -1, so later loops skip the slot.
        for (length in spotAnimations.indices) {
            if (spotAnimations[length].spotAnimationId != -1) {
                val spotAnimType: SpotAnimType = TypeLists.SPOT_ANIM!!.list(spotAnimations[length].spotAnimationId)

                if (spotAnimType.replay && spotAnimType.sequenceId != -1) {
                    val type: SeqType = TypeLists.SEQ!!.list(spotAnimType.sequenceId)!!
                    val moveType: Int = type.moveType

                    if (moveType == 1) {
                        spotAnimations[length].sequence.update(-1)
                        spotAnimations[length].spotAnimationId = -1
                    }
                }
            }
        }

        // A stationary update always takes the reset path below.
        if (!stationary) {
            val x: Int = baseX - movementBaseX[0]
            val y: Int = baseY - movementBaseY[0]

            // A target within 8 tiles of the current head on both axes is queued as a walk step; 9
            // or more tiles away on either axis is treated as a jump.
            if (x in -8..8 && y >= -8 && y <= 8) {
                // The count grows until it reaches the array length minus one, after which the
                // oldest step falls off the end.
                if (movementStepsLeft < movementBaseX.size - 1) {
                    movementStepsLeft++
                }

                // Shifts every queued step one slot back so slot 0 is free for the new head.
                i = movementStepsLeft

                while (i > 0) {
                    movementBaseX[i] = movementBaseX[i - 1]
                    movementBaseY[i] = movementBaseY[i - 1]
                    movementTypes[i] = movementTypes[i - 1]
                    i--
                }

                movementBaseX[0] = baseX
                movementBaseY[0] = baseY
                movementTypes[0] = MovementType.WALKING.id.toByte()
                return
            }
        }

        // A jump drops all queued steps and places the entity at once.
        movementStepsLeft = 0
        previousMovementStepsLeft = 0
        stalledStepCount = 0
        movementBaseX[0] = baseX
        movementBaseY[0] = baseY
        val absPos: CoordinateSpace = getAbsolutePosition()
        val v3: Vector3 = Vector3Pool.vector3From(absPos.coords)
        // Sets the world centre of the footprint in units of 512 per tile: size 1 at baseX 10
        // gives 256 + 5120 = 5376.
        v3.x = ((size shl 8) + (movementBaseX[0] shl 9)).toFloat()
        v3.z = ((size shl 8) + (movementBaseY[0] shl 9)).toFloat()
        setBasePosition(v3)
        v3.pushVectorStack()
        // The particle system is told of the jump; queued walk steps above return early and do not
        // notify it.
        particleSystem?.onEntityUpdate()
    }

    fun hasDefinition(): Boolean {
        return definitions != null
    }

    override fun getCurrentRenderAnimation(): Int {
        // Order: explicit override, then the multi-NPC variant's bas if it is not -1, then the
        // base type's, and -1 with no type at all.
        if (currRenderAnim != -1) {
            return currRenderAnim
        }

        val definitions: NPCType = definitions ?: return -1

        if (definitions.alternativeIds != null) {
            val npcType: NPCType? = definitions.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER)

            if (npcType != null && npcType.npcBasId != -1) {
                return npcType.npcBasId
            }
        }

        return definitions.npcBasId
    }

    fun move(direction: NPCDirection, movementType: Int) {
        // Steps from the current head of the queue, not from the rendered position.
        var baseX = movementBaseX[0]
        var baseY = movementBaseY[0]

        // Values 0..7 map to the eight neighbours, for example 2 gives (+1, +1) and 6 gives (0,
        // -1); any other value queues a step on the same tile.
        when (direction.value) {
            0 -> baseY += 1
            1 -> { baseX += -1; baseY += 1 }
            2 -> { baseX += 1; baseY += 1 }
            3 -> baseX += 1
            4 -> { baseX += -1; baseY += -1 }
            5 -> baseX += -1
            6 -> baseY += -1
            7 -> { baseX += 1; baseY += -1 }
        }

        // Sequences and spot animations with move type 1 are cancelled here exactly as in the tile
        // move.
        if (currentSequence.hasType()) {
            val type: SeqType = currentSequence.type!!
            val moveType: Int = type.moveType
            if (moveType == 1) {
                currentAnimations = null
                currentSequence.update(-1)
            }
        }

        for (length in spotAnimations.indices) {
            if (spotAnimations[length].spotAnimationId != -1) {
                val spotAnimType: SpotAnimType = TypeLists.SPOT_ANIM!!.list(spotAnimations[length].spotAnimationId)

                if (spotAnimType.replay && spotAnimType.sequenceId != -1) {
                    val type: SeqType = TypeLists.SEQ!!.list(spotAnimType.sequenceId)!!
                    val moveType: Int = type.moveType

                    if (moveType == 1) {
                        spotAnimations[length].sequence.update(-1)
                        spotAnimations[length].spotAnimationId = -1
                    }
                }
            }
        }

        // As in the tile move, the queue is capped at its length minus one and the oldest step
        // drops off.
        if (movementStepsLeft < movementBaseX.size - 1) {
            movementStepsLeft++
        }

        var i = movementStepsLeft

        while (i > 0) {
            movementBaseX[i] = movementBaseX[i - 1]
            movementBaseY[i] = movementBaseY[i - 1]
            movementTypes[i] = movementTypes[i - 1]
            i--
        }

        movementBaseX[0] = baseX
        movementBaseY[0] = baseY
        // The caller's movement type is stored as given, unlike the tile move, which always stores
        // walking.
        movementTypes[0] = movementType.toByte()
        smoothLastStepCycle = Client.cycles
    }

    override fun getIconHeight(): Int {
        // A variant height wins when it is not -1; then the base type's, then the inherited
        // default.
        if (definitions!!.alternativeIds != null) {
            val npcType: NPCType? = definitions!!.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER)

            if (npcType != null && npcType.iconHeight != -1) {
                return npcType.iconHeight
            }
        }

        return if (definitions!!.iconHeight != -1) definitions!!.iconHeight else super.getIconHeight()
    }

    fun isVisible(): Boolean {
        return definitions!!.visible
    }

    override fun hasTileShadow(): Boolean {
        return false
    }

    /**
     * NPCs have no tile shadow, so this and removeTileShadow throw IllegalStateException whenever
     * called.
     */
    override fun castShadow(entity: SceneGraphEntity, x: Int, y: Int, z: Int, renderTypeAdjustment: Boolean) {
        throw IllegalStateException()
    }

    override fun removeTileShadow() {
        throw IllegalStateException()
    }

    /**
     * Reads the maximum value, not the current one; getCurrentStat reads currentStats.
     */
    fun getStat(statIndex: Int): Int {
        return maxStats[statIndex]
    }

    override fun calculateProjection(toolkit: AbstractToolkit, cameraX: Int, cameraY: Int): Boolean {
        // The compose always uses mask 131072 and no type tint, so it never touches the pose memo.
        if (definitions != null && getAnimatedBodymodel(toolkit, 131072)) {
            val projectionMatrix: Matrix43 = projectionMatrix
            var projectionCalculated = false
            for (modelIndex in models.indices) {

                if (models[modelIndex] != null) {
                    // Multi-tile size shifts always pass true; otherwise a set shadowSize decides,
                    // falling back to the type size, with true only for 1.
                    val notRendered: Boolean = if (definitions!!.sizeShift > 0) {
                        true
                    } else if (definitions!!.shadowSize != -1) {
                        definitions!!.shadowSize == 1
                    } else {
                        definitions!!.size == 1
                    }

                    val model: Model = models[modelIndex]!!
                    // Stops at the first model that reports a projection; all slots are cleared
                    // afterwards either way.
                    val projection: Boolean = model.calculateProjection(cameraX, cameraY, projectionMatrix, notRendered, definitions!!.sizeShift)
                    if (projection) {
                        projectionCalculated = true
                        break
                    }
                }
            }

            for (modelIndex in models.indices) {
                models[modelIndex] = null
            }

            return projectionCalculated
        } else {
            return false
        }
    }

    /**
     * Leaves the composed model in models for the caller to consume.
     */
    override fun pickModels(toolkit: AbstractToolkit?): Boolean =
        toolkit != null && definitions != null && getAnimatedBodymodel(toolkit, 131072)

    override fun typeId(): Int = definitions?.type ?: -1

    override fun name(): String? = modifiedName

    override fun combatLevel(): Int = modifiedCbLvl

    override fun index(): Int = playerIndex

    /**
     * Returns -1 without a type, since getOverheadSprite needs one.
     */
    override fun headIcon(): Int = if (definitions == null) -1 else getOverheadSprite()

    override fun type(): NpcDefinition? = definitions as NpcDefinition?

    override fun setOverheadText(text: String?) {
        // The duration is cycles per second times the configured message duration, for example 50
        // and 4 give 200.
        val duration: Int = GameShell.gameCyclesPerSecond() * Client.ENTITY_DEFAULTS!!.npcMessageDuration
        setHintDetails(text, 0, 0, duration)
    }

    override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
        // The only caller that passes applyTypeTint = true, so only drawn frames hit or fill the
        // pose memo.
        if (definitions != null && getAnimatedBodymodel(toolkit, 526336, true)) {
            val projectionMatrix: Matrix43 = projectionMatrix
            val absPos: CoordinateSpace = getAbsolutePosition()
            val renderingMatrix: Matrix43 = toolkit.getRenderingMatrix()
            yaw.rotation
            // World coordinates are divided by 512 to pick the tile under the NPC on its own
            // plane.
            val tile: Tile? = scene!!.tiles[plane.toInt()][absPos.coords.x.toInt() shr 9][absPos.coords.z.toInt() shr 9]

            // A ground decoration that is not an AbstractGroundDecoration eases toward offset 0,
            // as an empty tile does.
            if (tile != null && tile.groundDecoration != null) {
                val groundDecoration: AbstractGroundDecoration? = tile.groundDecoration as? AbstractGroundDecoration
                easeGroundContouredOffset(groundDecoration?.floorOffsetY?.toInt() ?: 0)
            } else {
                easeGroundContouredOffset(0)
            }

            // Everything below draws 20 units up plus the eased ground offset.
            renderingMatrix.copyFrom(projectionMatrix)
            renderingMatrix.translate(0.0f, (-20 - groundContouredOffsetY).toFloat(), 0.0f)
            val bastype: BasType = bastype
            var npcType: NPCType?

            if (definitions!!.alternativeIds != null) {
                npcType = definitions!!.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER)
            } else {
                npcType = definitions
            }

            // Reset each draw, then set by the shadow branch and by any model whose
            // accountForLayers returns true.
            this.hasPreferedPriorities = false
            var renderedEntity: RenderedEntity? = null

            val preferences: GamePreferences = PreferenceManager.preferences!!

            val characterShadows: CharacterShadowPreference = preferences.characterShadows!!
            // A shadow needs the preference on, a type that is shadowed and a bastype that renders
            // shadows.
            if (characterShadows.getValue() == 1) {
                if (npcType!!.shadowed && bastype.rendersShadow) {
                    // Unlike the body compose, the shadow takes the current sequence only when it
                    // has speed, and a moving sequence wins over it.
                    val seq: Sequence? = if (currentSequence.hasType() && currentSequence.hasSpeed()) currentSequence else null
                    val moveAnimation: MovingSequence? = if (movingSequence.hasType() && (!movingSequence.hasType || seq == null)) movingSequence else null
                    val shadowSeq: Sequence? = moveAnimation ?: seq
                    val body: Model? = models[0]
                    val cache: ShadowMemo = shadowMemo
                    // The body's pose key is folded into the shadow key, so the shadow cache only
                    // holds when the body was memoized this frame.
                    val poseKey: Long = currentPoseKey
                    // The key also covers the body's X/Z bounds and shadow colours, since these
                    // shape the shadow geometry.
                    val key: PoseKey = shadowKey.reset()
                        .add(rotateX).add(rotateZ).add(translateY)
                        .add(definitions!!.size)
                        .add(definitions!!.shadowColorSrc.toInt()).add(definitions!!.shadowColorDst.toInt())
                        .add(definitions!!.shadowAlphaSrc.toInt()).add(definitions!!.shadowAlphaDst.toInt())
                        .add(shadowSeq)
                        .add(body?.minX ?: 0).add(body?.maxX ?: 0)
                        .add(body?.minZ ?: 0).add(body?.maxZ ?: 0)

                    // Without a pose key the cache is emptied and the shadow built fresh with no
                    // sidecar copies, because currentPoseKey is 0 in this branch.
                    val animatedShadowModel: Model?
                    if (poseKey == 0L) {
                        cache.model = null
                        cache.key = 0L
                        PoseMemo.shadowIneligible++
                        animatedShadowModel = getAnimatedShadowModel(
                            toolkit, rotateX, rotateZ, translateY,
                            definitions!!.size,
                            body,
                            definitions!!.shadowColorSrc.toInt() and 0xFFFF,
                            definitions!!.shadowColorDst.toInt() and 0xFFFF,
                            definitions!!.shadowAlphaSrc.toInt() and 0xFF,
                            definitions!!.shadowAlphaDst.toInt() and 0xFF,
                            shadowSeq,
                            if (currentPoseKey != 0L) shadowCopies else null
                        )
                    } else {
                        // Adding the pose key last gives the combined key that the cache entry is
                        // compared with.
                        val k: Long = key.add(poseKey).value()
                        val cachedModel: Model? = cache.model
                        if (cachedModel != null && k == cache.key) {
                            PoseMemo.shadowHits++
                            animatedShadowModel = cachedModel
                        } else {
                            PoseMemo.shadowMisses++
                            val freshModel: Model? = getAnimatedShadowModel(
                                toolkit, rotateX, rotateZ, translateY,
                                definitions!!.size,
                                body,
                                definitions!!.shadowColorSrc.toInt() and 0xFFFF,
                                definitions!!.shadowColorDst.toInt() and 0xFFFF,
                                definitions!!.shadowAlphaSrc.toInt() and 0xFF,
                                definitions!!.shadowAlphaDst.toInt() and 0xFF,
                                shadowSeq,
                                if (currentPoseKey != 0L) shadowCopies else null
                            )
                            // carryGeometry runs only when a model was built, and the cached key
                            // becomes 0 when none was, so a null result can never hit.
                            if (freshModel != null) PoseMemo.carryGeometry(cache.model, freshModel)
                            cache.model = freshModel
                            cache.key = freshModel?.let { k } ?: 0L
                            animatedShadowModel = freshModel
                        }
                    }
                    val model: Model? = animatedShadowModel

                    if (model != null) {
                        // The shadow uses the extra slot at models.size, past the body slots, so
                        // the array needs one more entry than models.
                        if (boundingBoxPolygons != null) {
                            if (boundingBoxPolygons!!.size < models.size + 1) {
                                setupBoundingBox(models.size + 1)
                            }
                        } else {
                            setupBoundingBox(models.size + 1)
                        }

                        renderedEntity = RenderedEntityCache.generate(isVisible())
                        this.hasPreferedPriorities = true
                        // The shadow is drawn with depth buffering off, then turned back on before
                        // the body models.
                        toolkit.setDepthBuffering(false)
                        model.drawMatrixThreaded(renderingMatrix, boundingBoxPolygons!![models.size], 0)
                        toolkit.setDepthBuffering(true)
                    }
                }
            }

            // Grows the array only when it is short; a larger array from a shadow frame is kept.
            if (boundingBoxPolygons != null) {
                if (boundingBoxPolygons!!.size < models.size) {
                    setupBoundingBox(models.size)
                }
            } else {
                setupBoundingBox(models.size)
            }

            if (renderedEntity == null) {
                renderedEntity = RenderedEntityCache.generate(isVisible())
            }

            // Particles are updated with the final rendering matrix before the models are drawn
            // and cleared.
            updateParticles(toolkit, models, renderingMatrix, false)
            for (modelIndex in models.indices) {
                if (models[modelIndex] != null) {
                    // The body (index 0) already carries its type tint when it was folded in for the memo;
                    // tinting it again would double it.
                    if (definitions!!.hasTint && !(modelIndex == 0 && bodyTintInMemo)) {
                        val model: Model = models[modelIndex]!!
                        model.tint(tintHue, tintSaturation, tintLightness, tintOpacity)
                    }

                    val model: Model = models[modelIndex]!!
                    model.drawMatrixThreaded(renderingMatrix, boundingBoxPolygons!![modelIndex], 0)
                }
            }

            // Drawn after the body models, only when a particle system exists.
            particleSystem?.let { toolkit.renderParticles(it.getAllParticles()) }

            // Hull recording and geometry capture read the models before the loop below clears
            // them.
            recordHull(models)
            ActorGeometry.capture(this, models, renderingMatrix, this, toolkit)
            for (modelIndex in models.indices) {
                if (models[modelIndex] != null) {
                    this.hasPreferedPriorities = this.hasPreferedPriorities or models[modelIndex]!!.accountForLayers()
                }

                models[modelIndex] = null
            }

            // Stamped only on a successful draw; a failed compose returns null without touching
            // it.
            drawCycle = Client.timesSceneRendered
            return renderedEntity
        } else {
            return null
        }
    }

    override fun privateMessagesEnabled(): Boolean {
        return Client.ENTITY_DEFAULTS!!.npcMessagesEnabled
    }

    override fun getHintDetails(): HintDetails? {
        // Details with null text count as no hint.
        if (hintDetails != null && hintDetails!!.text == null) {
            return null
        } else {
            return hintDetails
        }
    }

    fun setNpcType(npcType: NPCType?) {
        // A type change closes an open menu only if it holds an entry for this NPC, so menu
        // options do not outlive the type.
        if (npcType != definitions) {
            if (MiniMenu.isOpen && MiniMenu.containsEntryForNpc(playerIndex)) {
                MiniMenu.close()
            }
        }

        this.definitions = npcType

        // A null type keeps the previous name and combat level.
        if (this.definitions != null) {
            modifiedName = definitions!!.name
            modifiedCbLvl = definitions!!.combatLevel
        }
        // Called on every set, even when the type is unchanged.
        particleSystem?.onEntityUpdate()
    }

    fun getCurrentStat(statIndex: Int): Int {
        return currentStats[statIndex]
    }

    /**
     * Both arrays have six slots; an index outside 0..5 throws before either value is stored.
     */
    fun updateStats(statIndex: Int, max: Int, current: Int) {
        maxStats[statIndex] = max
        currentStats[statIndex] = current
    }

    override fun getOverheadSprite(): Int {
        // The variant's sprite wins when it is not -1; otherwise the base type's value is returned
        // as is, including -1.
        if (definitions!!.alternativeIds != null) {
            val npcType: NPCType? = definitions!!.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER)

            if (npcType != null && npcType.overheadSprite != -1) {
                return npcType.overheadSprite
            }
        }

        return definitions!!.overheadSprite
    }

    /**
     * An unset property is null, which does not equal "off", so the skip is on by default.
     */
    companion object {
        /** Emitter-free frame skip in [particleCycle]; disabled when render.particleskip is "off". */
        @JvmStatic
        val PARTICLE_SKIP = !"off".equals(System.getProperty("render.particleskip"), ignoreCase = true)
    }
}
