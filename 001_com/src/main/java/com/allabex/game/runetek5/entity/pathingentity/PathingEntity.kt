package com.allabex.game.runetek5.entity.pathingentity

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.menu.npcHovered
import com.allabex.game.runetek5.client.menu.playerHovered
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.defaults.EquipmentDefaultsType
import com.allabex.game.runetek5.config.hitbar.HitbarType
import com.allabex.game.runetek5.config.hitsplat.HitSplatType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.sequence.EntitySequence
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.config.sequence.MovingSequence
import com.allabex.game.runetek5.config.sequence.PathingEntitySequence
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.config.sequence.spot.SpotAnimType
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.EntityNode
import com.allabex.game.runetek5.entity.EntityNodeList
import com.allabex.game.runetek5.entity.InteractiveEntityContainer
import com.allabex.game.runetek5.entity.PathingEntitySpotAnimation
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcTrace
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.hint.HintDetails
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.model.PoseCopyPair
import com.allabex.game.runetek5.graphics.model.particle.EffectiveVertex
import com.allabex.game.runetek5.graphics.model.particle.EmissiveTriangle
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystem
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.movement.CoordinateSpace
import com.allabex.game.runetek5.movement.RunCadence
import com.allabex.game.runetek5.movement.Stamina
import com.allabex.game.runetek5.movement.combat.HeldProjectiles
import com.allabex.game.runetek5.movement.combat.ShotTrace
import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.SettingsBits
import com.allabex.game.runetek5.scene.WalkSurfaces
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.sound.combat.CombatSfx
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.MathUtils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.min

// The bas decoder (opcodes 1-20) sets no yaw, roll or pitch acceleration or max velocity, so every
// type has them at 0: turns run at turnDirection and the roll/pitch lean stays off.
private val BasType.yawAcceleration: Int get() = 0
private val BasType.yawMaxVelocity: Int get() = 0
private val BasType.rollAcceleration: Int get() = 0
private val BasType.rollMaxVelocity: Int get() = 0
private val BasType.pitchAcceleration: Int get() = 0
private val BasType.pitchMaxVelocity: Int get() = 0

public abstract class PathingEntity : AbstractInteractiveEntity, Actor {
    @JvmField
    public var playerIndex: Int = 0

    @JvmField
    public var forceMovementT1XOff: Int = 0

    @JvmField
    public var saturation: Byte = 0

    @JvmField
    public var forceMovementT1YOff: Int = 0

    @JvmField
    public var forceMovementT2XOff: Int = 0

    @JvmField
    public var forceMovementT1Delay: Int = 0

    @JvmField
    public var forceMovementT2YOff: Int = 0

    @JvmField
    public var forceMovementT2Delay: Int = 0

    @JvmField
    public var forceMoveDirection: Int = 0

    @JvmField
    public var drawCycle: Int = 0

    @JvmField
    public var lightness: Byte = 0

    @JvmField
    public var hue: Byte = 0

    @JvmField
    public var lastYawRotation: Int = 0

    @JvmField
    public var turningTicks: Int = 0

    @JvmField
    public var equipmentUpdateDetails: IntArray? = null

    @JvmField
    public var equipmentRotations: IntArray? = null

    @JvmField
    public var movementStepsLeft: Int = 0

    @JvmField
    public var previousMovementStepsLeft: Int = 0

    @JvmField
    public var inter: Interface? = null

    @JvmField
    public var loadedInterfaceId: Int

    @JvmField
    public var isHidden: Boolean = true

    /**
     * The current number of overhead sprites that are drawing above this [PathingEntity].
     */
    @JvmField
    public var overheadSpriteCount: Int = 0

    @JvmField
    public var clientCycles: Int = -1

    @JvmField
    public var worldPriority: Int = 0

    @JvmField
    public var interpPrevX: Float = 0f

    @JvmField
    public var interpPrevY: Float = 0f

    @JvmField
    public var interpPrevZ: Float = 0f

    @JvmField
    public var interpCaptureCycle: Int = -1

    @JvmField
    public var runCadenceCarry: Double = 0.0

    @JvmField
    public var runCadenceRate: Double = 1.0

    private val interpolatedSpace: CoordinateSpace = CoordinateSpace()

    private val interpolatedMatrix: Matrix43 = Matrix43()

    /**
     * The render alpha under which [interpolatedMatrix] was last computed. [Float.NaN]
     * initial state can never equal a real pulse alpha, so the first interpolating
     * call always builds the matrix.
     */
    private var interpMatrixAlpha: Float = Float.NaN

    /**
     * The frame [Client.cycles] on which [interpolatedMatrix] was last computed,
     * so a re-request within the same frame reuses the memoised result instead of
     * rebuilding the decomposed matrix.
     */
    private var interpMatrixCycle: Int = -1

    @JvmField
    public val activeHitsplatIds: IntArray

    @JvmField
    public val hitsplatText: IntArray

    @JvmField
    public val hitsplatCustomText: Array<String?>

    @JvmField
    public val hitsplatCycles: IntArray

    @JvmField
    public val soakHitsplatIds: IntArray

    @JvmField
    public val soakHitsplatText: IntArray

    @JvmField
    public val soakHitsplatCustomText: Array<String?>

    /**
     * The list of hitbars to show above this entity.
     */
    @JvmField
    public val entityHitbars: EntityNodeList<EntityHitbar>

    /**
     * If this [PathingEntity] has direct interaction with another entity, this
     * provides the natural index of that interaction.
     *
     * If no interaction exists, it is set to -1.
     */
    @JvmField
    public var faceEntity: Int

    @JvmField
    public var currentAnimations: IntArray? = null

    @JvmField
    public val movingSequence: MovingSequence

    @JvmField
    public val currentSequence: Sequence

    @JvmField
    public var tintStartCycle: Int

    @JvmField
    public var tintEndCycle: Int

    @JvmField
    public var opacity: Byte

    @JvmField
    public var lastUpdate: Int

    @JvmField
    public var turnDirection: Int

    @JvmField
    public val yaw: EntityTurnDirection

    @JvmField
    public val roll: EntityTurnDirection

    @JvmField
    public val pitch: EntityTurnDirection

    @JvmField
    public var stalledStepCount: Int = 0

    @JvmField
    public var walkSpeedAccumulator: Int

    @JvmField
    public val movementBaseX: IntArray

    @JvmField
    public val movementBaseY: IntArray

    @JvmField
    public val movementTypes: ByteArray

    /**
     * The model table, composed [spotAnimations] length + 1 and contains the following:
     * 0: Base model
     * 1: First spot animation
     * 2: Second spot animation
     * 3: Third spot animation
     * 4: Fourth spot animation
     */
    @JvmField
    public val models: Array<Model?>

    @JvmField
    public val spotAnimations: Array<PathingEntitySpotAnimation>

    /**
     * The array of sequences on this [PathingEntity], has same size as
     * [EquipmentDefaultsType.customizableObjSlots].
     */
    @JvmField
    public val sequences: Array<PathingEntitySequence?>

    @JvmField
    public var particleSystem: ParticleSystem? = null

    @JvmField
    protected var particlesInitialized: Boolean = false

    @JvmField
    public var hitCachePtr: Byte = 0

    @JvmField
    public var interfaceIdToLoad: Int

    @JvmField
    public var sizeInSquares: Int = 1

    @JvmField
    protected var modelMinY: Int = Short.MIN_VALUE.toInt()

    @JvmField
    public var groundContouredOffsetY: Int = 0

    /**
     * The [Client.cycles] of the last [easeGroundContouredOffset] call, or
     * `-1` when none has run yet.
     */
    private var groundOffsetEaseCycle: Int = -1

    @JvmField
    public var hasPreferedPriorities: Boolean

    @JvmField
    public var hintDetails: HintDetails? = null

    @JvmField
    protected var rotateX: Int = 0

    @JvmField
    protected var rotateZ: Int = 0

    @JvmField
    protected var translateY: Int = 0

    public constructor(scene: Scene?) : this(scene, 10)

    /**
     * Creates an entity whose movement step buffers hold [maxStepCount] steps.
     */
    protected constructor(scene: Scene?, maxStepCount: Int) :
            super(scene, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0) {

        activeHitsplatIds = IntArray(Client.ENTITY_DEFAULTS!!.maximumHits)
        hitsplatText = IntArray(Client.ENTITY_DEFAULTS!!.maximumHits)
        hitsplatCustomText = arrayOfNulls(Client.ENTITY_DEFAULTS!!.maximumHits)
        hitsplatCycles = IntArray(Client.ENTITY_DEFAULTS!!.maximumHits)
        soakHitsplatIds = IntArray(Client.ENTITY_DEFAULTS!!.maximumHits)
        soakHitsplatText = IntArray(Client.ENTITY_DEFAULTS!!.maximumHits)
        soakHitsplatCustomText = arrayOfNulls(Client.ENTITY_DEFAULTS!!.maximumHits)

        entityHitbars = EntityNodeList()
        faceEntity = -1
        currentAnimations = null
        movingSequence = MovingSequence(this)
        currentSequence = EntitySequence(this)
        tintStartCycle = -1
        tintEndCycle = -1
        opacity = 0
        lastUpdate = 0
        turningTicks = 0
        turnDirection = 256
        yaw = EntityTurnDirection()
        roll = EntityTurnDirection()
        pitch = EntityTurnDirection()
        movementStepsLeft = 0
        previousMovementStepsLeft = 0
        walkSpeedAccumulator = 0
        particlesInitialized = false
        hasPreferedPriorities = false
        loadedInterfaceId = -1
        interfaceIdToLoad = -1
        movementBaseX = IntArray(maxStepCount)
        movementBaseY = IntArray(maxStepCount)
        movementTypes = ByteArray(maxStepCount)
        models = arrayOfNulls(5)
        spotAnimations = Array(4) { PathingEntitySpotAnimation(this) }

        val list: IntArray = TypeLists.EQUIPMENT_DEFAULTS!!.customizableObjSlots!!
        sequences = arrayOfNulls(list.size)
    }

    public fun turn(rotation: Int, force: Boolean) {
        val baseType: BasType = getBastype()
        if (force || baseType.yawAcceleration != 0 || turnDirection != 0) {
            // The target yaw is masked to 0..16383 and applied at once; the turn is skipped for a
            // type that has no yaw acceleration and no turn rate unless forced.
            lastYawRotation = rotation and 0x3fff
            yaw.setRotation(lastYawRotation)
        }
    }

    public override fun hasAlpha(): Boolean = hasPreferedPriorities

    public abstract fun getCS2Index(): Int

    public fun updateInterfaceDisplay(componentWidth: Int, componentHeight: Int, forceResize: Boolean) {
        if (initInterface()) {
            val inter: Interface = this.inter!!
            InterfaceRenderer.updateInterfaceDimensions(inter.components, -1, componentWidth, componentHeight, forceResize)
        }
    }

    public fun setFacingGradual(): Int {
        val renderAnimation: BasType = getBastype()
        val currentRotation: Int = yaw.rotation
        var isTurning = false
        if (renderAnimation.yawAcceleration != 0)
            // With a bas yaw acceleration the turn eases toward the target; without one it turns
            // at the fixed turnDirection rate, which is both acceleration and cap.
            isTurning = yaw.calculateRotation(lastYawRotation, renderAnimation.yawAcceleration, renderAnimation.yawMaxVelocity)
        else
            isTurning = yaw.calculateRotation(lastYawRotation, turnDirection, turnDirection)

        val rotation: Int = yaw.rotation - currentRotation
        // turningTicks counts consecutive ticks in which yaw changed; once turning stops, yaw is
        // snapped exactly to the target.
        if (rotation != 0)
            turningTicks++
        else {
            turningTicks = 0
            yaw.setRotation(lastYawRotation)
        }
        if (isTurning) {
            // While turning the model leans toward the turn side by the bas roll angle and tilts
            // by its pitch angle; when not turning both ease back to zero or snap if the type has
            // no acceleration.
            if (renderAnimation.rollAcceleration != 0) {
                if (rotation > 0)
                    roll.calculateRotation(renderAnimation.rollTargetAngle, renderAnimation.rollAcceleration, renderAnimation.rollMaxVelocity)
                else
                    roll.calculateRotation(-renderAnimation.rollTargetAngle, renderAnimation.rollAcceleration, renderAnimation.rollMaxVelocity)
            }
            if (renderAnimation.pitchAcceleration != 0)
                pitch.calculateRotation(renderAnimation.pitchTargetAngle, renderAnimation.pitchAcceleration, renderAnimation.pitchMaxVelocity)
        } else {
            if (renderAnimation.rollAcceleration != 0)
                roll.calculateRotation(0, renderAnimation.rollAcceleration, renderAnimation.rollMaxVelocity)
            else
                roll.setRotation(0)

            if (renderAnimation.pitchAcceleration != 0)
                pitch.calculateRotation(0, renderAnimation.pitchAcceleration, renderAnimation.pitchMaxVelocity)
            else
                pitch.setRotation(0)
        }
        return rotation
    }

    public abstract fun getOverheadSprite(): Int

    /**
     * Sets the equipment override targets. Each bit of a slot mask selects a
     * slot that receives the target at the same index; all other slots are -1.
     * A null [targets] clears the overrides.
     */
    public fun setEquipmentOverrides(targets: IntArray?, slotMasks: IntArray?) {
        // The override table is allocated lazily and sized to the customisable slots; null targets
        // drop it entirely.
        if (equipmentUpdateDetails == null && targets != null) {
            val list: IntArray = TypeLists.EQUIPMENT_DEFAULTS!!.customizableObjSlots!!
            equipmentUpdateDetails = IntArray(list.size)
        } else if (targets == null) {
            equipmentUpdateDetails = null
            return
        }

        // Every slot resets to -1 before the masks are applied, so slots no mask names end up
        // cleared.
        equipmentUpdateDetails!!.forEachIndexed { index, value -> equipmentUpdateDetails!![index] = -1 }

        for (index in targets.indices) {
            // Bit n of a mask selects slot n; later targets overwrite earlier ones on shared bits.
            // slotMasks must hold at least as many entries as targets.
            var flags: Int = slotMasks!![index]
            for (slotIndex in equipmentUpdateDetails!!.indices) {
                if (flags and 1 != 0)
                    equipmentUpdateDetails!!.set(slotIndex, targets[index])

                flags = flags shr 1
            }
        }
    }

    public fun rotateEquipment(equipIndex: Int, requestedAngle: Int): Boolean {
        // A -1 request with no rotation table means nothing is turning, so it succeeds without
        // allocating.
        if (equipmentRotations == null) {
            if (requestedAngle == -1)
                return true
            else {
                equipmentRotations = IntArray(TypeLists.EQUIPMENT_DEFAULTS!!.customizableObjSlots!!.size)
                for (index in equipmentRotations!!.indices)
                    equipmentRotations!![index] = -1
            }
        }
        val bas: BasType = getBastype()
        // Default step is 256 per call unless the bas gives a positive step.
        var angleAdjustment: Int = 256
        if (bas.turnAngleAdjustment > 0)
            angleAdjustment = bas.turnAngleAdjustment

        // A -1 request lets the slot return to the body yaw; once within one step it is released
        // and the whole table is dropped when every slot is free.
        if (requestedAngle == -1) {
            if (equipmentRotations!![equipIndex] == -1)
                return true

            val turnAngle: Int = yaw.rotation
            val equipAngle: Int = equipmentRotations!![equipIndex]
            val angleDelta: Int = turnAngle - equipAngle
            if (angleDelta >= -angleAdjustment && angleDelta <= angleAdjustment) {
                equipmentRotations!![equipIndex] = -1
                for (index in equipmentRotations!!.indices) {
                    if (equipmentRotations!![index] != -1)
                        return true
                }
                equipmentRotations = null
                return true
            } else {
                // Steps the slot the shorter way around; deltas in 0..8192 or below -8192 turn
                // positively. Returns false until the target is within one step.
                if (angleDelta > 0 && angleDelta <= 8192 || angleDelta <= -8192)
                    equipmentRotations!![equipIndex] = (equipAngle + angleAdjustment) and 0x3fff
                else
                    equipmentRotations!![equipIndex] = (equipAngle - angleAdjustment) and 0x3fff
            }
            return false
        } else {
            if (equipmentRotations!![equipIndex] == -1)
                // A slot that starts turning begins from the current body yaw.
                equipmentRotations!![equipIndex] = yaw.rotation
            val equipAngle: Int = equipmentRotations!![equipIndex]
            val angleDelta: Int = requestedAngle - equipAngle
            if (angleDelta >= -angleAdjustment && angleDelta <= angleAdjustment) {
                equipmentRotations!![equipIndex] = requestedAngle
                return true
            } else {
                if (angleDelta > 0 && angleDelta <= 8192 || angleDelta <= -8192)
                    equipmentRotations!![equipIndex] = (equipAngle + angleAdjustment) and 0x3fff
                else
                    equipmentRotations!![equipIndex] = (equipAngle - angleAdjustment) and 0x3fff
            }
            return false
        }
    }

    private var particleDiagTick: Int = 0

    @JvmField
    public var lastPoseWasHit: Boolean = false

    /**
     * Updates the particle system from the emitters of [models]. When the
     * `render.particlediag` system property is set, emitter positions are
     * printed to stderr.
     */
    protected fun updateParticles(toolkit: AbstractToolkit, models: Array<Model?>,
                                  particleMatrix: Matrix43, loaded: Boolean) {
        // Diagnostic logging prints for 12 out of every 100 calls to keep stderr volume bounded.
        if (PARTICLE_DIAG && !loaded && models[0] != null) {
            val m0 = models[0]!!
            val e0 = m0.getEmissiveTriangles()
            if (e0 != null && particleDiagTick++ % 100 < 12) {
                val t0 = e0[0]
                val before = "(${t0.verticeXA},${t0.verticeYA},${t0.verticeZA})"
                m0.updateParticlePosition(particleMatrix)
                System.err.println("[ParticleDiag] ${javaClass.simpleName} f=$particleDiagTick hit=$lastPoseWasHit model=${System.identityHashCode(m0)} emitter0=${System.identityHashCode(t0)} before=$before after=(${t0.verticeXA},${t0.verticeYA},${t0.verticeZA}) vtx=(${(m0 as? ModelGL)?.verticesY?.get(t0.faceA)}) matrixD=(${particleMatrix.xD},${particleMatrix.yD},${particleMatrix.zD}) producers=${particleSystem?.particleProducerCount}")
            }
        }
        if (!loaded) {
            var emissiveTriangleCount = 0
            var modelsWithEmissiveTriangles = 0
            var effectiveVerticeCount = 0
            var modelsWithEffectiveVertices = 0
            var lastEmissiveTriangle = -1
            var lastEffectiveVertice = -1

            val emissiveTrianglesPerModel: Array<Array<EmissiveTriangle>?> = arrayOfNulls(models.size)
            val effectiveVerticesPerModel: Array<Array<EffectiveVertex>?> = arrayOfNulls(models.size)

            for (modelIndex in models.indices) {
                if (models[modelIndex] != null) {
                    val model = models[modelIndex]!!
                    model.updateParticlePosition(particleMatrix)

                    emissiveTrianglesPerModel[modelIndex] = model.getEmissiveTriangles()
                    effectiveVerticesPerModel[modelIndex] = model.getEffectiveVertices()

                    if (emissiveTrianglesPerModel[modelIndex] != null) {
                        lastEmissiveTriangle = modelIndex
                        modelsWithEmissiveTriangles++
                        emissiveTriangleCount += emissiveTrianglesPerModel[modelIndex]!!.size
                    }
                    if (effectiveVerticesPerModel[modelIndex] != null) {
                        lastEffectiveVertice = modelIndex
                        modelsWithEffectiveVertices++
                        effectiveVerticeCount += effectiveVerticesPerModel[modelIndex]!!.size
                    }
                }
            }
            // A new particle system is fetched only when some model has emitters or effectors,
            // replacing a missing or disabled one.
            if (particleSystem == null || particleSystem!!.isDisabled) {
                if (modelsWithEmissiveTriangles > 0 || modelsWithEffectiveVertices > 0)
                    particleSystem = ParticleSystem.get(Client.cycles, true)
            }

            if (particleSystem != null) {
                var emissiveTriangles: Array<EmissiveTriangle>

                // With one contributing model its array is used directly; otherwise all arrays are
                // concatenated in model order.
                if (modelsWithEmissiveTriangles == 1)
                    emissiveTriangles = emissiveTrianglesPerModel[lastEmissiveTriangle]!!
                else {
                    emissiveTriangles = arrayOfNulls<EmissiveTriangle>(emissiveTriangleCount) as Array<EmissiveTriangle>
                    var position = 0

                    for (modelIndex in models.indices) {
                        if (emissiveTrianglesPerModel[modelIndex] != null) {
                            System.arraycopy(emissiveTrianglesPerModel[modelIndex]!!, 0, emissiveTriangles, position, emissiveTrianglesPerModel[modelIndex]!!.size)
                            position += emissiveTrianglesPerModel[modelIndex]!!.size
                        }
                    }
                }

                var effectiveVertices: Array<EffectiveVertex>

                if (modelsWithEffectiveVertices == 1)
                    effectiveVertices = effectiveVerticesPerModel[lastEffectiveVertice]!!
                else {
                    effectiveVertices = arrayOfNulls<EffectiveVertex>(effectiveVerticeCount) as Array<EffectiveVertex>

                    var position = 0
                    for (modelIndex in models.indices) {
                        if (effectiveVerticesPerModel[modelIndex] != null) {
                            System.arraycopy(effectiveVerticesPerModel[modelIndex]!!, 0, effectiveVertices, position, effectiveVerticesPerModel[modelIndex]!!.size)
                            position += effectiveVerticesPerModel[modelIndex]!!.size
                        }
                    }
                }
                particleSystem!!.performCycle(toolkit, Client.cycles.toLong(), emissiveTriangles as Array<EmissiveTriangle?>, effectiveVertices as Array<EffectiveVertex?>)
                particlesInitialized = true
            }
        } else if (particleSystem != null)
            particleSystem!!.setCurrentCycle(Client.cycles.toLong())
        if (particleSystem != null) {
            particleSystem!!.setLogicHeight(plane.toInt())
        }
    }

    /**
     * Plays a spot animation on this [PathingEntity].
     *
     * @param reqSpotAnimationId
     * The index of the spot animation.
     * @param bitpackedSpeedHeight
     * The speed and height of the spot animation.
     * @param rotation
     * The rotation of the spot animation, in 45-degree units.
     * @param adjustmentType
     * The adjustment type of the spot animation, determines how the
     * spot animation is adjusted to the bas type.
     * @param adjustReplaymode
     * If the spot animation's replay mode should be forced to 1.
     * @param spotAnimationIndex
     * The spot animation's index. This represents which of the
     * available spot animation anchors the client will use.
     */
    public fun playSpotAnimation(reqSpotAnimationId: Int, bitpackedSpeedHeight: Int, rotation: Int, adjustmentType: Int,
                                 adjustReplaymode: Boolean, spotAnimationIndex: Int) {
        if (HeldProjectiles.TRACE && this === PlayerUpdate.MY_PLAYER)
            ShotTrace.selfSpot(reqSpotAnimationId, spotAnimationIndex)
        val spotAnimation: PathingEntitySpotAnimation = spotAnimations[spotAnimationIndex]
        val curSpotAnimationId: Int = spotAnimation.spotAnimationId
        // A different or cleared animation replaces the current one unless both sequences exist
        // and the new one has lower priority.
        if (reqSpotAnimationId == -1 || curSpotAnimationId == -1 || curSpotAnimationId != reqSpotAnimationId) {
            if (reqSpotAnimationId != -1 && curSpotAnimationId != -1) {
                val reqSpotAnimation: SpotAnimType = TypeLists.SPOT_ANIM!!.list(reqSpotAnimationId)
                val curSpotAnimation: SpotAnimType = TypeLists.SPOT_ANIM!!.list(curSpotAnimationId)
                if (reqSpotAnimation.sequenceId != -1 && curSpotAnimation.sequenceId != -1) {
                    val reqSpotSeqtype: SeqType = TypeLists.SEQ!!.list(reqSpotAnimation.sequenceId)
                    val curSpotSeqtype: SeqType = TypeLists.SEQ!!.list(curSpotAnimation.sequenceId)
                    if (reqSpotSeqtype.priority < curSpotSeqtype.priority)
                        return
                }
            }
        } else {
            val gfx: SpotAnimType = TypeLists.SPOT_ANIM!!.list(reqSpotAnimationId)
            if (gfx.replay && gfx.sequenceId != -1) {
                val seqtype: SeqType = TypeLists.SEQ!!.list(gfx.sequenceId)
                val loopType: Int = seqtype.loopType
                // Re-requesting the same replayable spot animation: loop type 0 ignores the
                // request and loop type 2 only resets the loop count.
                if (loopType == 0)
                    return
                if (loopType == 2) {
                    spotAnimation.sequence.resetLoops()
                    return
                }
            }
        }

        var replayMode: Byte = 0
        if (reqSpotAnimationId != -1) {
            val gfx: SpotAnimType = TypeLists.SPOT_ANIM!!.list(reqSpotAnimationId)
            // Replay mode is 2 for non-replayable animations and is forced to 1 when
            // adjustReplaymode is set.
            if (!gfx.replay)
                replayMode = 2
        }
        if (reqSpotAnimationId != -1 && adjustReplaymode)
            replayMode = 1

        spotAnimation.spotAnimationId = reqSpotAnimationId
        spotAnimation.adjustmentType = adjustmentType
        // High 16 bits carry the height and low 16 bits the speed argument passed to the sequence.
        spotAnimation.height = bitpackedSpeedHeight shr 16
        spotAnimation.rotation = rotation
        val sequence: Sequence = spotAnimation.sequence

        val sequenceId: Int = if (reqSpotAnimationId != -1) TypeLists.SPOT_ANIM!!.list(reqSpotAnimationId).sequenceId else -1

        sequence.animateSequence(sequenceId, bitpackedSpeedHeight and 0xFFFF, replayMode.toInt(), false)
    }

    public fun resetXyIndex() {
        movementStepsLeft = 0
        previousMovementStepsLeft = 0
    }

    public abstract fun privateMessagesEnabled(): Boolean

    public fun applyHit(hitsplatId: Int, hitText: Int, hitCustomText: String?, soakHitsplatId: Int, soakText: Int,
                        soakCustomText: String?, currentCycles: Int, delay: Int) {
        var hitText: Int = hitText
        if (Loader.X10_HITS_MODE)
            // In x10 mode the hit value is divided by ten and rounded up, e.g. 37 becomes 4.
            hitText = ceil(hitText / 10.0).toInt()
        if (this is com.allabex.game.runetek5.plugin.api.Actor) com.allabex.game.runetek5.plugin.PluginRuntime.hitsplatApplied(this, hitsplatId, hitText, soakHitsplatId, soakText, delay)
        var clearCurrentHits: Boolean = true
        var hasPrerequisites: Boolean = true
        // clearCurrentHits stays true only when every slot is still showing; hasPrerequisites
        // stays true only when no slot has expired.
        for (index in 0 until Client.ENTITY_DEFAULTS!!.maximumHits) {
            if (hitsplatCycles[index] > currentCycles)
                clearCurrentHits = false
            else
                hasPrerequisites = false
        }
        var hitIndex: Int = -1
        var hitDisplayType: Int = -1
        var cyclesVisible: Int = 0
        if (hitsplatId >= 0) {
            val hitsplat: HitSplatType = TypeLists.HITSPLAT!!.list(hitsplatId)
            hitDisplayType = hitsplat.displayType
            cyclesVisible = hitsplat.cyclesVisible
        }
        if (!hasPrerequisites) {
            if (clearCurrentHits)
                // When every slot is expired the round-robin pointer restarts at 0; otherwise it
                // resumes and takes the next expired slot.
                hitCachePtr = 0
            for (hitCount in 0 until Client.ENTITY_DEFAULTS!!.maximumHits) {
                val index: Int = hitCachePtr.toInt()
                hitCachePtr = ((hitCachePtr + 1) % Client.ENTITY_DEFAULTS!!.maximumHits).toByte()
                if (hitsplatCycles[index] <= currentCycles) {
                    hitIndex = index
                    break
                }
            }
        } else {
            // With all slots still showing, a hitsplat with no display type is dropped; types 0
            // and 1 replace the slot with the earliest end cycle or the lowest value.
            if (hitDisplayType == -1) {
                return
            }
            hitIndex = 0
            var displayedNumber: Int = 0
            when (hitDisplayType) {
                0 -> displayedNumber = hitsplatCycles[0]
                1 -> displayedNumber = hitsplatText[0]
            }

            for (index in 1 until Client.ENTITY_DEFAULTS!!.maximumHits) {
                if (hitDisplayType == 0) {
                    if (hitsplatCycles[index] < displayedNumber) {
                        hitIndex = index
                        displayedNumber = hitsplatCycles[index]
                    }
                } else if (hitDisplayType == 1 && hitsplatText[index] < displayedNumber) {
                    hitIndex = index
                    displayedNumber = hitsplatText[index]
                }
            }
            // For type 1 the new hit is dropped unless it exceeds the smallest value on screen.
            if (hitDisplayType == 1 && displayedNumber >= hitText)
                return
        }
        if (hitIndex >= 0) {
            activeHitsplatIds[hitIndex] = hitsplatId
            hitsplatText[hitIndex] = hitText
            hitsplatCustomText[hitIndex] = hitCustomText
            soakHitsplatIds[hitIndex] = soakHitsplatId
            soakHitsplatText[hitIndex] = soakText
            soakHitsplatCustomText[hitIndex] = soakCustomText
            // Slot stays visible until the delayed start plus the hitsplat's visible cycles.
            hitsplatCycles[hitIndex] = currentCycles + cyclesVisible + delay
            CombatSfx.onHit(this, hitsplatId, hitText, currentCycles + delay)
            Stamina.hitsplat(hitsplatId, hitText)
            if (NpcTrace.active)
                NpcTrace.hit(this, hitIndex, hitsplatId, hitText, soakHitsplatId, soakText, currentCycles + delay, hitsplatCycles[hitIndex])
        }
    }

    public fun displayHitbar(hitbarId: Int, currentCycle: Int, lifetimeCycles: Int, delay: Int, fromPercentage: Int, toPercentage: Int) {
        val hitbarType: HitbarType = TypeLists.HITBAR!!.list(hitbarId)
        healthRatio = toPercentage
        healthBarEndCycle = currentCycle + delay + lifetimeCycles + hitbarType.fadeOutDuration
        var next: EntityHitbar? = null
        var current: EntityHitbar? = null
        var priority: Int = hitbarType.priority
        var count: Int = 0
        var entityHitbar: EntityHitbar? = entityHitbars.first
        while (entityHitbar != null) {
            count++
            if (hitbarType == entityHitbar.hitbarType) {
                entityHitbar.updateHitbar(currentCycle + delay, fromPercentage, toPercentage, lifetimeCycles)
                return
            }
            // The new hitbar goes before the last existing bar whose alpha is not greater than its
            // own, or at the end when none qualifies.
            if (entityHitbar.hitbarType.hitbarAlpha <= hitbarType.hitbarAlpha)
                next = entityHitbar
            // Tracks the highest-priority existing bar above the new one's priority; when the list
            // is full it is evicted, and with none the new bar is dropped.
            if (entityHitbar.hitbarType.priority > priority) {
                current = entityHitbar
                priority = entityHitbar.hitbarType.priority
            }
            entityHitbar = entityHitbars.next
        }
        if (current == null && count >= Client.ENTITY_DEFAULTS!!.maxHitbars)
            return

        val newEntityHitbar: EntityHitbar = EntityHitbar(hitbarType)
        if (next == null)
            entityHitbars.getPrevious(newEntityHitbar)
        else
            EntityNode.replace(newEntityHitbar, next)

        newEntityHitbar.updateHitbar(currentCycle + delay, fromPercentage, toPercentage, lifetimeCycles)
        if (count >= Client.ENTITY_DEFAULTS!!.maxHitbars)
            current!!.unlinkNode()
    }

    public override fun getIconHeight(): Int {
        val basType: BasType = getBastype()
        var y: Int = 0

        if (basType.iconHeightOverride != -1)
            y = basType.iconHeightOverride
        else
            y = if (modelMinY == Short.MIN_VALUE.toInt()) 200 else -modelMinY

        val absolute: CoordinateSpace = getAbsolutePosition()
        // World coordinates are 512 units per tile, so shifting right by 9 yields the tile index.
        val tileX: Int = absolute.coords.x.toInt() shr 9
        val tileZ: Int = absolute.coords.z.toInt() shr 9


        // Edge tiles (index 0 and the last row) are excluded so the ground decoration lookup stays
        // inside the scene array.
        if (scene != null && tileX >= 1 && tileZ >= 1 && tileX <= Resource.mapRegion!!.sceneSizeX - 1 && tileZ <= Resource.mapRegion!!.sceneSizeY - 1) {
            val tile: Tile? = scene!!.tiles[plane.toInt()][tileX][tileZ]
            if (tile != null && tile.groundDecoration != null)
                return tile.groundDecoration!!.floorOffsetY + y
        }

        return y
    }

    public open fun getSize(): Int = sizeInSquares

    /** The size in tiles, as callers read it; [getSize] decides it. */
    public val size: Int
        @JvmName("tileSize") get() = getSize()

    /** Health bar fill (0..255, [healthScale]) of the last hitbar shown, and the cycle it shows until. */
    @JvmField
    public var healthRatio: Int = -1

    @JvmField
    public var healthBarEndCycle: Int = -1

    /** Model bounds and placement recorded when drawn in scene draw [hullCycle], for plugin hulls. */
    @JvmField public var hullCycle: Int = -1
    @JvmField public var hullYaw: Int = 0
    @JvmField public var hullY: Int = 0
    @JvmField public var hullMinX: Int = 0
    @JvmField public var hullMaxX: Int = 0
    @JvmField public var hullMinY: Int = 0
    @JvmField public var hullMaxY: Int = 0
    @JvmField public var hullMinZ: Int = 0
    @JvmField public var hullMaxZ: Int = 0

    /** Screen top of the overhead text drawn in scene draw [overheadTopCycle]. */
    private var overheadTopY: Int = -1
    private var overheadTopCycle: Int = -1

    /** Records the bounds of the [models] drawn this frame with the rendering matrix's height. */
    protected fun recordHull(models: Array<Model?>) {
        var first = true
        for (model in models) {
            if (model == null) continue
            if (first || model.getMinX() < hullMinX) hullMinX = model.getMinX()
            if (first || model.getMaxX() > hullMaxX) hullMaxX = model.getMaxX()
            if (first || model.getMinY() < hullMinY) hullMinY = model.getMinY()
            if (first || model.getMaxY() > hullMaxY) hullMaxY = model.getMaxY()
            if (first || model.getMinZ() < hullMinZ) hullMinZ = model.getMinZ()
            if (first || model.getMaxZ() > hullMaxZ) hullMaxZ = model.getMaxZ()
            first = false
        }
        if (first) return
        hullCycle = Client.timesSceneRendered
        hullYaw = yaw.rotation
        hullY = absolutePosition.coords.y.toInt() - 20 - groundContouredOffsetY
    }

    /** Records the screen [top] of the overhead text drawn for this entity this frame. */
    public fun markOverheadTop(top: Int) {
        overheadTopY = top
        overheadTopCycle = Client.timesSceneRendered
    }

    /** Loads the models again with picking data into [models]; false when there is none. */
    public abstract fun pickModels(toolkit: AbstractToolkit?): Boolean

    override fun x(): Int = absolutePosition.coords.x.toInt()

    override fun z(): Int = absolutePosition.coords.z.toInt()

    override fun level(): Int = plane.toInt()

    override fun sizeInTiles(): Int = getSize()

    override fun overheadHeight(): Int = getIconHeight()

    override fun overheadTop(): Int = if (overheadTopCycle == Client.timesSceneRendered) overheadTopY else -1

    override fun healthRatio(): Int = if (healthBarEndCycle > Client.cycles) healthRatio else -1

    override fun healthScale(): Int = 255

    override fun isDrawnThisFrame(): Boolean = drawCycle == Client.timesSceneRendered

    override fun animationId(): Int = currentSequence.id

    override fun spotAnimationId(): Int = spotAnimations[0].spotAnimationId

    override fun interacting(): Actor? = when {
        faceEntity == -1 -> null
        faceEntity >= 32768 -> PlayerUpdate.players.getOrNull(faceEntity - 32768)
        else -> ((Client.NPC_MAP.get(faceEntity) as? com.allabex.game.runetek5.cache.node.impl.ObjectNode)?.value as? NpcEntity)
    }

    override fun orientation(): Int = yaw.rotation

    override fun isRunning(): Boolean =
        movementStepsLeft > 0 && movementTypes[movementStepsLeft - 1] == MovementType.RUNNING.id

    override fun overheadText(): String? = hintDetails?.text

    override fun hitsplatSlots(): Int = hitsplatCycles.size

    override fun hitsplatType(slot: Int): Int = activeHitsplatIds[slot]

    override fun hitsplatDamage(slot: Int): Int = hitsplatText[slot]

    override fun hitsplatEndCycle(slot: Int): Int = hitsplatCycles[slot]

    override fun tileX(): Int = absolutePosition.coords.x.toInt() shr 9

    override fun tileY(): Int = absolutePosition.coords.z.toInt() shr 9

    override fun serverTileX(): Int = movementBaseX[0]

    override fun serverTileY(): Int = movementBaseY[0]

    override fun isDying(): Boolean = healthRatio() == 0

    public override fun calculatePosition() {
        // Half-extent is (size - 1) * 256 + 240, e.g. 240 for size 1 and 496 for size 2, giving
        // the tile bounds the entity covers.
        val offset = (sizeInSquares - 1 shl 8) + 240
        val abs = this.getAbsolutePosition().coords
        startX = ((abs.x.toInt() - offset) shr 9).toShort()
        startZ = ((abs.z.toInt() - offset) shr 9).toShort()
        endX = ((offset + abs.x.toInt()) shr 9).toShort()
        endZ = ((offset + abs.z.toInt()) shr 9).toShort()
    }

    public override fun disregardTextureMovement(): Boolean {
        return false
    }

    /**
     * Stores the current base position as the start of the next interpolation
     * window, tagged with the current [Client.cycles].
     */
    public fun captureInterpolationSnapshot() {
        val coords = basePosition.coords
        interpPrevX = coords.x
        interpPrevY = coords.y
        interpPrevZ = coords.z
        interpCaptureCycle = Client.cycles
    }

    public override fun getProjectionMatrix(): Matrix43 {
        val alpha = GameShell.renderPulseAlpha
        // Interpolation applies only for a snapshot taken on this cycle with a partial pulse;
        // otherwise the plain matrix is used.
        if (!Client.smoothEntityMovement || alpha >= 1f || interpCaptureCycle != Client.cycles)
            return super.getProjectionMatrix()

        val coords = basePosition.coords
        val deltaX = coords.x - interpPrevX
        val deltaY = coords.y - interpPrevY
        val deltaZ = coords.z - interpPrevZ
        if (deltaX == 0f && deltaY == 0f && deltaZ == 0f)
            return super.getProjectionMatrix()

        // Large jumps are not interpolated.
        val deltaSquared = deltaX * deltaX + deltaZ * deltaZ
        // 1048576 is 1024 squared: horizontal moves longer than two tiles of 512 units snap
        // instead of sliding.
        val thresholdSquared = 1048576f
        if (deltaSquared > thresholdSquared)
            return super.getProjectionMatrix()

        // Reuse the matrix already computed for this alpha and cycle.
        if (alpha == interpMatrixAlpha && Client.cycles == interpMatrixCycle)
            return interpolatedMatrix

        interpMatrixAlpha = alpha
        interpMatrixCycle = Client.cycles

        val abs = this.getAbsolutePosition()
        val targetX = abs.coords.x
        val targetY = abs.coords.y
        val targetZ = abs.coords.z

        interpolatedSpace.copy(abs)

        val backtrack = 1f - alpha
        // Steps back from the target by the unfinished fraction; alpha 0.25 places the entity
        // three quarters of the delta behind its current position.
        val lerpX = targetX - deltaX * backtrack
        val lerpY = targetY - deltaY * backtrack
        val lerpZ = targetZ - deltaZ * backtrack

        interpolatedSpace.coords.set(lerpX, lerpY, lerpZ)
        interpolatedMatrix.fromCoordinateSpace(interpolatedSpace)
        return interpolatedMatrix
    }

    public abstract fun getCurrentRenderAnimation(): Int

    public abstract fun getHintDetails(): HintDetails?

    /**
     * Decrements the [HintDetails.ticksLeft] timer of an active
     * [hintDetails] body, clearing the text once the timer hits zero.
     */
    public fun updateHintdetailsOntick() {
        hintDetails?.let { details ->
            if (details.text != null) {
                // The text is cleared when the timer reaches exactly zero; a start of zero or less
                // never clears it.
                details.ticksLeft--
                if (details.ticksLeft == 0) details.text = null
            }
        }
    }

    public fun setOverheadInterfaceId(interfaceId: Int) {
        // A loaded interface that differs from the pending request is cleared before the new id is
        // stored.
        if (interfaceIdToLoad != loadedInterfaceId)
            clearOverheadInterface()
        interfaceIdToLoad = interfaceId
    }

    public fun initInterface(requestedInterface: Int): Boolean {
        if (loadedInterfaceId == requestedInterface)
            return true

        // Decoding may fail while data is unavailable; the id is only recorded on success so a
        // later call retries.
        inter = Interface.decodeComponents(requestedInterface, null, null, true)
        if (inter == null)
            return false
        loadedInterfaceId = requestedInterface
        Component.runComponentOnloadScripts(inter!!.components)
        return true
    }

    public fun initInterface(): Boolean {
        return interfaceIdToLoad != -1 && initInterface(interfaceIdToLoad)
    }

    public fun clearOverheadInterface() {
        if (loadedInterfaceId != -1) {
            Interface.clearComponents(loadedInterfaceId)
            this.inter = null
            loadedInterfaceId = -1
        }
    }

    public fun drawOverheadInterface(componentReference: Int, startX: Int, startY: Int, endX: Int, endY: Int, drawX: Int, drawY: Int) {
        if (!initInterface()) {
            if (componentReference != -1)
                Client.IS_COMPONENT_ON_TOP[componentReference] = true
            else
                for (componentIndex in 0 until 107)
                    Client.IS_COMPONENT_ON_TOP[componentIndex] = true
        } else
            InterfaceComponentRenderer.drawComponents(inter!!.getComponents(), -1, startX, startY, endX, endY, drawX, drawY, componentReference, false)
    }

    protected fun rotate(model: Model) {
        val angleZ: Int = roll.rotation
        val angleX: Int = pitch.rotation
        if (angleZ != 0 || angleX != 0) {
            // Rotations pivot around half the lowest Y so the model tilts around its middle rather
            // than its feet.
            val translateY: Int = model.getMinY() / 2
            model.translate(0, -translateY, 0)

            model.zaxisRotateWithoutNormals(angleZ and 0x3fff)
            model.xaxisRotateWithoutNormals(angleX and 0x3fff)

            model.translate(0, translateY, 0)
        }
    }

    public fun setSize(size: Int) {
        this.sizeInSquares = size
    }

    /**
     * Displaces this [PathingEntity]'s model table for rendering, includes the following processes:
     *
     * - Displaces all of the [PathingEntitySpotAnimation]'s.
     */
    protected fun displace(toolkit: AbstractToolkit, basType: BasType, initialFunctionMask: Int, displaceX: Int, displaceZ: Int,
                           rotation: Int) {
        spotAnimations.forEachIndexed { index, spotAnim ->
            val type: Byte = when (index) {
                // Spot animation anchor index maps to a fixed model type: 0 to 2, 1 to 5, 2 to 1,
                // 3 to 7.
                0 -> 2
                1 -> 5
                2 -> 1
                3 -> 7
                else -> 0
            }

            // Models of missing or sequence-driven anchors are cleared; models slot 0 is the base
            // so anchor n fills slot n + 1.
            if (spotAnim.spotAnimationId == -1 || spotAnim.sequence.hasSpeed()) {
                models[index + 1] = null
                return@forEachIndexed
            }

            val spotAnimType: SpotAnimType = TypeLists.SPOT_ANIM!!.list(spotAnim.spotAnimationId)
            // Contour type 3 with a hill offset follows the ground tilt and needs full transform
            // support in the mask.
            val fullDisplacement: Boolean = spotAnimType.contourType.toInt() == 3 && (displaceX != 0 || displaceZ != 0)


            var functionMask: Int = initialFunctionMask
            if (fullDisplacement) {
                functionMask = functionMask or (1 or 2 or 4)
            } else {
                if (spotAnim.rotation != 0)
                    functionMask = functionMask or (1 or 4)
                if (spotAnim.height != 0)
                    functionMask = functionMask or 2
                if (spotAnim.adjustmentType >= 0)
                    functionMask = functionMask or (1 or 2 or 4)
            }

            val model: Model? = spotAnimType.getAnimatedModel(toolkit, functionMask, spotAnim.sequence, type)
            models[index + 1] = model
            if (model == null) return@forEachIndexed

            val objVerticeTransformations: kotlin.Array<kotlin.IntArray?>? = basType.objVerticeTransformations
            if (spotAnim.adjustmentType >= 0 && objVerticeTransformations != null && objVerticeTransformations[spotAnim.adjustmentType] != null) {
                var translateX: Int = 0
                var translateY: Int = 0
                var translateZ: Int = 0
                if (objVerticeTransformations[spotAnim.adjustmentType] != null) {
                    val offsets: IntArray = objVerticeTransformations[spotAnim.adjustmentType]!!
                    translateX += offsets[0]
                    translateY += offsets[1]
                    translateZ += offsets[2]
                }
                val projectionOffset: kotlin.Array<kotlin.IntArray?>? = basType.projectionOffset
                if (projectionOffset != null && projectionOffset[spotAnim.adjustmentType] != null) {
                    val offsets: IntArray = projectionOffset[spotAnim.adjustmentType]!!
                    translateX += offsets[0]
                    translateY += offsets[1]
                    translateZ += offsets[2]
                }
                if (translateZ != 0 || translateX != 0) {
                    var equipmentRotation: Int = rotation
                    if (equipmentRotations != null && equipmentRotations!![spotAnim.adjustmentType] != -1)
                        equipmentRotation = equipmentRotations!![spotAnim.adjustmentType]
                    // Spot rotation is in eighths of a turn (2048 units); the offset is rotated
                    // relative to the body rotation, using the equipment slot's own angle when it
                    // is turning.
                    val angleY = (equipmentRotation + (spotAnim.rotation * 2048) - rotation) and 0x3fff
                    if (angleY != 0)
                        model.yaxisRotateWithoutNormals(angleY)
                    val sin = MathUtils.SINE[angleY]
                    val cos = MathUtils.COSINE[angleY]
                    // Rotates the offset in 14-bit fixed point to match the rotated model.
                    val tmp = (cos * translateX + translateZ * sin) shr 14
                    translateZ = (cos * translateZ - translateX * sin) shr 14
                    translateX = tmp
                }
                model.translate(translateX, translateY, translateZ)
            } else {
                if (spotAnim.rotation != 0)
                    model.yaxisRotateWithoutNormals(spotAnim.rotation * 2048)
            }

            if (spotAnim.height != 0)
                // Height is scaled by 4 and negated, so positive heights raise the model.
                model.translate(0, -spotAnim.height shl 2, 0)

            if (fullDisplacement) {
                if (rotateX != 0)
                    model.xaxisRotateWithoutNormals(rotateX)
                if (rotateZ != 0)
                    model.zaxisRotateWithoutNormals(rotateZ)
                if (translateY != 0)
                    model.translate(0, translateY, 0)
            }
        }
    }

    /**
     * Returns the [BasType] of the current render animation, or [DEFAULT_BASTYPE] when there is none.
     */
    public fun getBastype(): BasType {
        val renderAnimationId: Int = getCurrentRenderAnimation()
        val type: BasType = if (renderAnimationId == -1) DEFAULT_BASTYPE else TypeLists.BAS!!.list(renderAnimationId)
        return type
    }

    /** [getBastype] as a property, the form the combat and projectile code reads. */
    public val bastype: BasType
        @JvmName("bastype") get() = getBastype()

    /**
     * Removes the hitbar of the given type from this entity.
     */
    public fun hideHitbar(hitbarId: Int) {
        val hitbarType: HitbarType = TypeLists.HITBAR!!.list(hitbarId)
        var entityHitbar: EntityHitbar? = entityHitbars.first

        while (entityHitbar != null) {
            if (hitbarType == entityHitbar.hitbarType) {
                entityHitbar.unlinkNode()
                healthBarEndCycle = -1
                return
            }
            entityHitbar = entityHitbars.next
        }
    }

    /**
     * Sets the target yaw of this [PathingEntity] to the given rotation, taking
     * the shorter way around from the current yaw.
     */
    public fun turn(rotation: Int) {
        val renderAnimation: BasType = getBastype()
        if (renderAnimation.yawAcceleration != 0 || turnDirection != 0) {
            yaw.clamp()
            // Delta is wrapped into 0..16383; above 8192 (half a turn) the target is reached by
            // turning the other way, so lastYawRotation may fall outside 0..16383 and is not
            // masked here.
            val delta: Int = rotation - yaw.rotation and 0x3fff
            if (delta > 8192) {
                lastYawRotation = yaw.rotation - (16384 - delta)
            } else {
                lastYawRotation = yaw.rotation + delta
            }
        }
    }

    /**
     * Updates the hint details of this [PathingEntity].
     */
    public fun setHintDetails(text: String?, colorType: Int, drawType: Int, duration: Int) {
        if (hintDetails == null) {
            hintDetails = HintDetails()
        }
        hintDetails!!.also {
            it.text = text
            it.colorType = colorType
            it.drawType = drawType
            it.ticksLeft = duration
            it.ticksVisible = duration
        }
    }

    /**
     * Processes the overhead interface cycle on this [PathingEntity].
     */
    public fun processOverheadInterfaceCycle(clipMinX: Int, clipMinY: Int, clipMaxX: Int, clipMaxY: Int, drawX: Int, drawY: Int,
                                             mouseX: Int, mouseY: Int) {
        if (initInterface()) {
            InterfaceRenderer.processInterfaceCycle(inter!!, inter!!.getComponents(), -1, clipMinX, clipMinY, clipMaxX, clipMaxY,
                    drawX, drawY, mouseX, mouseY)
        }
    }

    protected fun hillChange(rotation: Int, sizeX: Int, sizeZ: Int, maxRotateX: Int, maxRotateZ: Int) {
        val seNwHeight: Int
        val neSwHeight: Int
        val vector37: Vector3 = getAbsolutePosition().coords
        // Tile centre of the footprint, passed as the fallback tile for roof checks.
        val centerX = startX + endX shr 1
        val centerZ = endZ + startZ shr 1
        val sinRotation: Int = MathUtils.SINE[rotation]
        val cosRotation: Int = MathUtils.COSINE[rotation]
        var nwLocalX: Int = -sizeX / 2
        var nwLocalZ: Int = -sizeZ / 2

        // Each corner offset is rotated by the facing angle in 14-bit fixed point, then sampled
        // for ground height.
        val nwRotatedX: Int = (cosRotation * nwLocalX + sinRotation * nwLocalZ) shr 14
        val nwRotatedZ: Int = (nwLocalZ * cosRotation - sinRotation * nwLocalX) shr 14
        val nwHeight: Int = calculateAvgHeightInclRoofs(nwRotatedX + vector37.x.toInt(), nwRotatedZ + vector37.z.toInt(), centerX, centerZ, plane.toInt())

        var neLocalX: Int = sizeX / 2
        var neLocalZ: Int = -sizeZ / 2
        val neRotatedX: Int = (neLocalX * cosRotation + sinRotation * neLocalZ) shr 14
        val neRotatedZ: Int = (cosRotation * neLocalZ - neLocalX * sinRotation) shr 14
        val neHeight: Int = calculateAvgHeightInclRoofs(neRotatedX + vector37.x.toInt(), neRotatedZ + vector37.z.toInt(), centerX, centerZ, plane.toInt())

        var swLocalX: Int = -sizeX / 2
        var swLocalZ: Int = sizeZ / 2

        val swRotatedX: Int = (cosRotation * swLocalX + sinRotation * swLocalZ) shr 14
        val swRotatedZ: Int = (swLocalZ * cosRotation - sinRotation * swLocalX) shr 14
        val swHeight: Int = calculateAvgHeightInclRoofs(swRotatedX + vector37.x.toInt(), swRotatedZ + vector37.z.toInt(), centerX, centerZ, plane.toInt())


        var seLocalX: Int = sizeX / 2
        var seLocalZ: Int = sizeZ / 2

        val seRotatedX: Int = (cosRotation * seLocalX + seLocalZ * sinRotation) shr 14
        val seRotatedZ: Int = (seLocalZ * cosRotation - sinRotation * seLocalX) shr 14
        val seHeight: Int = calculateAvgHeightInclRoofs(seRotatedX + vector37.x.toInt(), seRotatedZ + vector37.z.toInt(), centerX, centerZ, plane.toInt())

        val minNorthHeight: Int = min(nwHeight, neHeight)
        val minSouthHeight: Int = min(swHeight, seHeight)
        val minEastHeight: Int = min(neHeight, seHeight)
        val minWestHeight: Int = min(nwHeight, swHeight)

        // 2607.59 is 16384 / (2 * pi), converting radians into the 0..16383 angle unit.
        rotateX = (atan2((minNorthHeight - minSouthHeight).toDouble(),
                sizeZ.toDouble()) * 2607.5945876176133).toInt() and 0x3fff
        rotateZ = (atan2((minWestHeight - minEastHeight).toDouble(),
                sizeX.toDouble()) * 2607.5945876176133).toInt() and 0x3fff

        var clampLimit: Int = 0
        // Tilt is clamped symmetrically: angles above 8192 are negative tilts limited to 16384 -
        // max, others limited to max; a zero limit leaves tilt unclamped.
        if (rotateX != 0 && maxRotateX != 0) {
            clampLimit = 16384 - maxRotateX
            if (rotateX > 8192) {
                if (rotateX < clampLimit) {
                    rotateX = clampLimit
                }
            } else if (rotateX > maxRotateX) {
                rotateX = maxRotateX
            }
        }
        if (rotateZ != 0 && maxRotateZ != 0) {
            clampLimit = 16384 - maxRotateZ
            if (rotateZ > 8192) {
                if (rotateZ < clampLimit) {
                    rotateZ = clampLimit
                }
            } else if (rotateZ > maxRotateZ) {
                rotateZ = maxRotateZ
            }
        }
        seNwHeight = seHeight + nwHeight
        neSwHeight = neHeight + swHeight
        // Vertical shift uses the lower of the two diagonal averages, relative to the entity's own
        // height.
        translateY = if (seNwHeight < neSwHeight) seNwHeight else neSwHeight
        translateY = (translateY shr 1) - vector37.y.toInt()
    }

    public override fun getMinY(): Int = if (modelMinY == Short.MIN_VALUE.toInt()) 0 else modelMinY

    /**
     * Eases [groundContouredOffsetY] toward [targetOffsetY] using the
     * iterative division `offset - (offset - target) / 10`, int-truncated.
     * One call runs one step per [Client.cycles] elapsed since the previous
     * call, clamped to 0..50.
     */
    public fun easeGroundContouredOffset(targetOffsetY: Int) {
        // The first call runs exactly one step.
        val elapsed = if (groundOffsetEaseCycle < 0) 1 else (Client.cycles - groundOffsetEaseCycle)
        groundOffsetEaseCycle = Client.cycles
        val steps = elapsed.coerceIn(0, 50)
        repeat(steps) {
            // Each step closes a tenth of the gap; from 100 toward 0 one step gives 90. Truncation
            // leaves a remaining gap below 10 unclosed.
            groundContouredOffsetY = (groundContouredOffsetY - (groundContouredOffsetY - targetOffsetY) / 10f).toInt()
        }
    }

    /**
     * The companion object containing static members shared between all pathing entities.
     */
    public companion object {
        @JvmStatic
        public val PARTICLE_DIAG: Boolean = System.getProperty("render.particlediag") != null

        @JvmField
        public val DEFAULT_BASTYPE: BasType = BasType()

        @JvmField
        public var preferenceFlags: Int = 0

        /**
         * Holds up to 32 shadow ring meshes keyed by colour, alpha and size.
         */
        @JvmField
        public val PATHING_ENTITY_MODEL_CACHE: LRUCache = LRUCache(32)

        @JvmStatic
        public fun getLargestEntity(plane: Int, x: Int, z: Int): PathingEntity? {
            val mapRegion: MapRegion = Resource.mapRegion!!
            val scene: Scene = mapRegion.getScene()!!
            val tile: Tile = scene.tiles[plane][x][z] ?: return null
            var biggestEntity: PathingEntity? = null
            var size: Int = -1
            var interactives: InteractiveEntityContainer? = tile.interactives
            while (interactives != null) {
                val interactive: AbstractInteractiveEntity? = interactives.interactiveObject
                if (interactive is PathingEntity) {
                    // Footprint half-extent in world units: size 1 gives 252, size 2 gives 508, so
                    // a centred entity spans its tiles without touching the next tile's edge.
                    val delta: Int = (interactive.getSize() - 1) * 256 + 252
                    val absolutePosition: Vector3 = interactive.getAbsolutePosition().coords
                    val minX: Int = (absolutePosition.x.toInt() - delta) shr 9
                    val minZ: Int = (absolutePosition.z.toInt() - delta) shr 9
                    val maxX: Int = (absolutePosition.x.toInt() + delta) shr 9
                    val maxZ: Int = (absolutePosition.z.toInt() + delta) shr 9
                    if (minX <= x && minZ <= z && maxX >= x && maxZ >= z) {
                        // Ranks candidates by how much of their footprint lies at or beyond the
                        // queried tile, so ties keep the first entity found in the container
                        // chain.
                        val size2d: Int = (maxX + 1 - x) * (maxZ + 1 - z)
                        if (size2d > size) {
                            biggestEntity = interactive
                            size = size2d
                        }
                    }
                }
                interactives = interactives.child
            }
            return biggestEntity
        }

        @JvmStatic
        public fun animateMovement(animable: PathingEntity, moveType: Int, turnDirectIndex: Int, rotation: Int) {
            val basType: BasType = animable.getBastype()
            val sequence: MovingSequence = animable.movingSequence
            // Remaining yaw to turn, wrapped to 0..16383; zero means the entity already faces its
            // target.
            val turnDirection: Int = (animable.lastYawRotation - animable.yaw.rotation) and 0x3fff
            if (moveType == MovementType.STATIONARY.id.toInt()) {
                // A standing entity that is turning or has turned for over 25 ticks may play turn
                // sequences; otherwise the stand sequence is kept, restarted only when something
                // else is playing.
                if (turnDirection == 0 && animable.turningTicks <= 25) {
                    if (!sequence.hasType || !basType.isStandAnimation(sequence.id)) {
                        sequence.animate(basType.standSequence)
                        sequence.hasType = sequence.hasType()
                    }
                } else if (rotation < 0 && basType.standTurnCcwSequence != -1) {
                    sequence.animate(basType.standTurnCcwSequence)
                    sequence.hasType = false
                } else if (rotation > 0 && basType.standTurnCwSequence != -1) {
                    sequence.animate(basType.standTurnCwSequence)
                    sequence.hasType = false
                } else {
                    if (!sequence.hasType || !basType.isStandAnimation(sequence.id)) {
                        sequence.animate(basType.standSequence)
                        sequence.hasType = animable.movingSequence.hasType()
                    }
                }
            } else {
                // Without a faced entity, or when the faced direction lies between 2048 and 10240
                // away, the normal or turning move sequences apply; otherwise directional strafe
                // sequences are chosen.
                if (animable.faceEntity == -1 || turnDirection < 10240 && turnDirection > 2048) {
                    if (turnDirection == 0 && animable.turningTicks <= 25) {
                        if (moveType == MovementType.RUNNING.id.toInt() && basType.runningSequence != -1) {
                            sequence.animate(basType.runningSequence)
                        } else {
                            if (moveType == MovementType.HALF_WALK.id.toInt() && basType.teleportSequence != -1) {
                                sequence.animate(basType.teleportSequence)
                            } else {
                                sequence.animate(basType.walkSequence)
                            }
                        }
                    } else {
                        if (moveType == MovementType.RUNNING.id.toInt() && basType.runningSequence != -1) {
                            if (rotation < 0 && basType.runTurnCcwSequence != -1) {
                                sequence.animate(basType.runTurnCcwSequence)
                            } else if (rotation > 0 && basType.runTurnCwSequence != -1) {
                                sequence.animate(basType.runTurnCwSequence)
                            } else {
                                sequence.animate(basType.runningSequence)
                            }
                        } else {
                            if (moveType == MovementType.HALF_WALK.id.toInt() && basType.teleportSequence != -1) {
                                if (rotation < 0 && basType.teleTurnCcwSequence != -1) {
                                    sequence.animate(basType.teleTurnCcwSequence)
                                } else if (rotation > 0 && basType.teleTurnCwSequence != -1) {
                                    sequence.animate(basType.teleTurnCwSequence)
                                } else {
                                    sequence.animate(basType.teleportSequence)
                                }
                            } else {
                                if (rotation < 0 && basType.walkTurnCcwSequence != -1) {
                                    sequence.animate(basType.walkTurnCcwSequence)
                                } else if (rotation > 0 && basType.walkTurnCwSequence != -1) {
                                    sequence.animate(basType.walkTurnCwSequence)
                                } else {
                                    sequence.animate(basType.walkSequence)
                                }
                            }
                        }
                    }
                    sequence.hasType = false
                } else {
                    // Direction of travel relative to the current yaw; bands 2048..6144,
                    // 6144..10240 and 10240..14336 pick dir1, dir3 and dir2 sequences
                    // respectively, anything else the forward one.
                    val walkDirection: Int = ((Client.NPC_TURN_DIRECTIONS[turnDirectIndex] - animable.yaw.rotation) and 0x3fff)
                    if (moveType == MovementType.RUNNING.id.toInt() && basType.runningSequence != -1) {
                        if (walkDirection > 2048 && walkDirection <= 6144 && basType.runDir1 != -1) {
                            sequence.animate(basType.runDir1)
                        } else {
                            if (walkDirection >= 10240 && walkDirection < 14336 && basType.runDir2 != -1) {
                                sequence.animate(basType.runDir2)
                            } else {
                                if (walkDirection > 6144 && walkDirection < 10240 && basType.runDir3 != -1) {
                                    sequence.animate(basType.runDir3)
                                } else {
                                    sequence.animate(basType.runningSequence)
                                }
                            }
                        }
                    } else {
                        if (moveType == MovementType.HALF_WALK.id.toInt() && basType.teleportSequence != -1) {
                            if (walkDirection > 2048 && walkDirection <= 6144 && basType.teleDir1 != -1) {
                                sequence.animate(basType.teleDir1)
                            } else {
                                if (walkDirection >= 10240 && walkDirection < 14336 && basType.teleDir2 != -1) {
                                    sequence.animate(basType.teleDir2)
                                } else {
                                    if (walkDirection > 6144 && walkDirection < 10240 && basType.teleDir3 != -1) {
                                        sequence.animate(basType.teleDir3)
                                    } else {
                                        sequence.animate(basType.teleportSequence)
                                    }
                                }
                            }
                        } else {
                            if (walkDirection > 2048 && walkDirection <= 6144 && basType.walkDir1 != -1) {
                                sequence.animate(basType.walkDir1)
                            } else {
                                if (walkDirection >= 10240 && walkDirection < 14336 && basType.walkDir2 != -1) {
                                    sequence.animate(basType.walkDir2)
                                } else {
                                    if (walkDirection > 6144 && walkDirection < 10240 && basType.walkDir3 != -1) {
                                        sequence.animate(basType.walkDir3)
                                    } else {
                                        sequence.animate(basType.walkSequence)
                                    }
                                }
                            }
                        }
                    }
                    sequence.hasType = false
                }
            }
        }

        /**
         * Processes the on hover event when hovering over interfaces of [PathingEntity].
         */
        @JvmStatic
        public fun interfaceComponentOnEntity(entity: PathingEntity) {
            if (entity is NpcEntity) {
                if (entity.definitions != null)
                    npcHovered(entity, entity.plane != PlayerUpdate.MY_PLAYER!!.plane)
            } else if (entity is PlayerEntity) {
                playerHovered(entity, entity.plane != PlayerUpdate.MY_PLAYER!!.plane)
            }

        }

        /**
         * Handles the force movement type num1 event on a [PathingEntity].
         */
        @JvmStatic
        public fun forceMovementType1(entity: PathingEntity) {
            // Moves 1/cyclesLeft of the remaining distance per call, so the entity lands on the
            // target when the delay cycle is reached; cyclesLeft must stay non-zero, since zero
            // would divide by zero.
            val cyclesLeft: Int = entity.forceMovementT1Delay - Client.cycles
            // Tile offsets are in 512-unit tiles; adding size * 256 targets the centre of the
            // entity's footprint, e.g. size 1 at tile 3 gives 1792.
            val targetX: Int = entity.forceMovementT1XOff * 512 + entity.getSize() * 256
            val targetZ: Int = entity.forceMovementT1YOff * 512 + entity.getSize() * 256
            val abs: Vector3 = entity.getAbsolutePosition().coords
            entity.setBasePosition(abs.x.toInt() + (targetX - abs.x.toInt()) / cyclesLeft,
                    abs.y.toInt(), abs.z.toInt() + (targetZ - abs.z.toInt()) / cyclesLeft)
            entity.stalledStepCount = 0
            entity.turn(entity.forceMoveDirection)
        }

        /**
         * Handles the force movement type num2 event on a [PathingEntity].
         */
        @JvmStatic
        public fun forceMovementType2(entity: PathingEntity) {
            val sequence: Sequence = entity.currentSequence
            // Position is only recomputed on the final cycle, when no sequence runs, or when the
            // sequence is about to advance a frame, so the slide keeps pace with the animation.
            if (entity.forceMovementT2Delay == Client.cycles || !sequence.hasType() || sequence.wouldAdvanceFrame(1)) {
                val duration: Int = entity.forceMovementT2Delay - entity.forceMovementT1Delay
                val cyclesPassed: Int = Client.cycles - entity.forceMovementT1Delay
                val x1: Int = entity.forceMovementT1XOff * 512 + entity.getSize() * 256
                val y1: Int = entity.forceMovementT1YOff * 512 + entity.getSize() * 256
                val x2: Int = entity.forceMovementT2XOff * 512 + entity.getSize() * 256
                val y2: Int = entity.forceMovementT2YOff * 512 + entity.getSize() * 256
                val abs: Vector3 = entity.getAbsolutePosition().coords
                // Linear interpolation between the two force-move targets weighted by elapsed
                // cycles; with duration 10 and 4 cycles passed, x = (6 * x1 + 4 * x2) / 10. Equal
                // delays would divide by zero.
                entity.setBasePosition((x1 * (duration - cyclesPassed) + x2 * cyclesPassed) / duration,
                        abs.y.toInt(), (y1 * (duration - cyclesPassed) + y2 * cyclesPassed) / duration)
            }
            entity.stalledStepCount = 0
            entity.turn(entity.forceMoveDirection, false)
        }

        @JvmStatic
        public fun sweepPathingEntityModelcache() {
            // All cache access is synchronised because shadow models may be built from several
            // threads.
            synchronized(PATHING_ENTITY_MODEL_CACHE) { PATHING_ENTITY_MODEL_CACHE.clean(5) }
        }

        @JvmStatic
        public fun resetPathingentityModels() {
            synchronized(PATHING_ENTITY_MODEL_CACHE) { PATHING_ENTITY_MODEL_CACHE.reset() }
        }

        @JvmStatic
        public fun resetCache(flags: Int) {
            preferenceFlags = flags
            synchronized(PATHING_ENTITY_MODEL_CACHE) { PATHING_ENTITY_MODEL_CACHE.reset() }
        }

        @JvmStatic
        public fun clearQueue() {
            synchronized(PATHING_ENTITY_MODEL_CACHE) { PATHING_ENTITY_MODEL_CACHE.resize() }
        }

        @JvmStatic
        public fun calculateAvgHeightInclRoofs(absX: Int, absZ: Int, nextAbsX: Int, nextAbsZ: Int, plane: Int): Int {
            val mapRegion: MapRegion = Resource.mapRegion!!
            if (mapRegion.getScene() == null) {
                return 0
            }

            var plane = plane
            // Below the top plane, a roof flag on plane 1 lifts the sample one plane up; at a tile
            // edge where roof flags differ the fallback tile decides.
            if (plane < 3) {
                val settingsBits: SettingsBits = mapRegion.getSettingsBits()
                val sceneX: Int = absX shr 9
                val sceneZ: Int = absZ shr 9

                // Out-of-scene fallback tiles or sample tiles on the scene border give height 0.
                if (nextAbsX >= 0 && nextAbsZ >= 0 && nextAbsX <= mapRegion.sceneSizeX - 1 && nextAbsZ <= mapRegion.sceneSizeY - 1) {
                    if (sceneX < 1 || sceneZ < 1 || sceneX > mapRegion.sceneSizeX - 1 || sceneZ > mapRegion.sceneSizeY - 1) {
                        return 0
                    }

                    var toggleRoofs: Boolean = (settingsBits.tileFunctionMasks[1][absX shr 9][absZ shr 9].toInt() and 2) != 0
                    var prevTileHasRoof: Boolean
                    var currTileHasRoof: Boolean

                    if ((absX and 0x1ff) == 0) {
                        prevTileHasRoof = (settingsBits.tileFunctionMasks[1][sceneX - 1][absZ shr 9].toInt() and 2) != 0
                        currTileHasRoof = (settingsBits.tileFunctionMasks[1][sceneX][absZ shr 9].toInt() and 2) != 0
                        if (currTileHasRoof != prevTileHasRoof) {
                            toggleRoofs = (settingsBits.tileFunctionMasks[1][nextAbsX][nextAbsZ].toInt() and 2) != 0
                        }
                    }

                    if ((absZ and 0x1ff) == 0) {
                        prevTileHasRoof = (settingsBits.tileFunctionMasks[1][absX shr 9][sceneZ - 1].toInt() and 2) != 0
                        currTileHasRoof = (settingsBits.tileFunctionMasks[1][absX shr 9][sceneZ].toInt() and 2) != 0
                        if (prevTileHasRoof != currTileHasRoof) {
                            toggleRoofs = (settingsBits.tileFunctionMasks[1][nextAbsX][nextAbsZ].toInt() and 2) != 0
                        }
                    }

                    if (toggleRoofs) {
                        ++plane
                    }

                    return standHeight(plane, absX, absZ)
                }
                return 0
            }

            return standHeight(plane, absX, absZ)
        }

        private fun standHeight(plane: Int, absX: Int, absZ: Int): Int {
            val mapRegion: MapRegion = Resource.mapRegion!!
            val scene: Scene = mapRegion.getScene()!!
            val localHeightmap: Array<Ground?> = scene.localHeightmap!!
            val ground: Ground? = localHeightmap[plane]
            val terrain: Int = ground!!.getAverageHeight(absX, absZ)
            return WalkSurfaces.standHeight(scene, plane, absX, absZ, terrain)
        }

        @JvmStatic
        public fun getAnimatedShadowModel(toolkit: AbstractToolkit, rotationX: Int, rotationZ: Int, translateY: Int, size: Int, shadowModel: Model?, colorSrc: Int, colorDst: Int,
                                          alphaSrc: Int, alphaDst: Int, animation: Sequence?, privatePool: PoseCopyPair? = null): Model? {
            if (shadowModel == null) return null

            // Animated shadows take the animation's function mask but always drop bit 0x200.
            var functionMask: Int = 2055
            if (animation != null) {
                functionMask = functionMask or animation.getFunctionMask()
                functionMask = functionMask and 0x200.inv()
            }
            // Cache key packs colorDst into bits 48+, colorSrc into 32+, alphaDst into 24+,
            // alphaSrc into 16+ and size into the low bits, so each combination of shadow colours,
            // alphas and size maps to its own cached ring mesh; a size of 65536 or more would
            // spill into the alpha bits and collide with other keys.
            val hash: Long = (colorDst.toLong() shl 48) + (colorSrc.toLong() shl 32) + (size + (alphaSrc.toLong() shl 16) + (alphaDst.toLong() shl 24))
            val cachedModel = synchronized(PATHING_ENTITY_MODEL_CACHE) {
                PATHING_ENTITY_MODEL_CACHE.get(hash) as Model?
            }
            var stationaryModel: Model? = cachedModel
            // A cached mesh is rebuilt when its function mask lacks bits now requested; the old
            // mask is merged in so the rebuilt model still serves earlier callers of the same key.
            if (stationaryModel == null || toolkit.mismatchingFunctionMask(stationaryModel.getFunctionMask(), functionMask) != 0) {
                if (stationaryModel != null)
                    functionMask = toolkit.mergeFunctionMasks(functionMask, stationaryModel.getFunctionMask())

                // More ring segments for bigger entities: size 1 gives 9 faces per circle, size 4
                // gives 18, anything else 21.
                val totalFaces: Byte = when (size) {
                    1 -> 9
                    2 -> 12
                    3 -> 15
                    4 -> 18
                    else -> 21
                }
                val totalCircles: Byte = 3
                val offsets = intArrayOf(64, 96, 128)
                // Vertex count is one centre plus one per segment per circle (3 * 9 + 1 = 28 for
                // size 1); face count is one fan per segment for the inner circle plus two per
                // segment for each outer band (9 + 2 * 2 * 9 = 45 = 2 * 27 - 9).
                val mesh = Mesh(1 + totalCircles * totalFaces, 2 * (totalCircles * totalFaces) - totalFaces, 0)
                val inialVertex = mesh.addVertex(0, 0, 0)
                val vertices = Array(totalCircles.toInt()) { IntArray(totalFaces.toInt()) }

                for (circleIndex in 0 until totalCircles.toInt()) {
                    val offsetX = offsets[circleIndex]
                    val offsetZ = offsets[circleIndex]

                    for (face in 0 until totalFaces.toInt()) {
                        // Angle is the segment index scaled into the 0..16383 range of the sine
                        // tables; face 3 of 9 gives (3 << 14) / 9 = 5461.
                        val angle = (face shl 14) / totalFaces
                        val vertexX = offsetX * MathUtils.SINE[angle] shr 14
                        val vertexZ = offsetZ * MathUtils.COSINE[angle] shr 14
                        vertices[circleIndex][face] = mesh.addVertex(vertexX, 0, vertexZ)
                    }
                }

                for (circleIndex in 0 until totalCircles.toInt()) {
                    // Blend weight toward the destination grows outward: circles 0, 1, 2 get 42,
                    // 128 and 213 out of 256.
                    val dstAlphaModifier = (circleIndex * 256 + 128) / totalCircles
                    val srcAlphaModifier = 256 - dstAlphaModifier
                    val faceAlpha = ((alphaSrc * srcAlphaModifier + alphaDst * dstAlphaModifier) shr 8).toByte()
                    // Colour is blended per packed field (bits 10..15, 7..9 and 0..6) separately
                    // so carries from one field never bleed into the next; each product is masked
                    // to its field shifted by 8 and the sum shifted back.
                    val faceColor = (((((colorSrc and 0xFC00) * srcAlphaModifier + (colorDst and 0xFC00) * dstAlphaModifier) and 0xFC0000)
                            + (((colorSrc and 0x7F) * srcAlphaModifier + (colorDst and 0x7F) * dstAlphaModifier) and 0x7F00)
                            + (((colorSrc and 0x380) * srcAlphaModifier + (colorDst and 0x380) * dstAlphaModifier) and 0x38000)) shr 8).toShort()

                    for (face in 0 until totalFaces.toInt()) {
                        if (circleIndex == 0) {
                            mesh.addFace(inialVertex, vertices[0][((face + 1) % totalFaces)], vertices[0][face], 1, (-1).toByte(), faceColor, faceAlpha, (-1).toShort())
                        } else {
                            mesh.addFace(vertices[circleIndex - 1][face], vertices[circleIndex - 1][(face + 1) % totalFaces],
                                    vertices[circleIndex][(face + 1) % totalFaces], 1, (-1).toByte(), faceColor, faceAlpha, (-1).toShort())
                            mesh.addFace(vertices[circleIndex - 1][face], vertices[circleIndex][(face + 1) % totalFaces],
                                    vertices[circleIndex][face], 1, (-1).toByte(), faceColor, faceAlpha, (-1).toShort())
                        }
                    }
                }

                stationaryModel = toolkit.createModel(mesh, functionMask, preferenceFlags, 64, 768)
                synchronized(PATHING_ENTITY_MODEL_CACHE) {
                    PATHING_ENTITY_MODEL_CACHE.put(stationaryModel, hash)
                }
            }

            val minX: Int = shadowModel.getMinX()
            val maxX: Int = shadowModel.getMaxX()
            val minZ: Int = shadowModel.getMinZ()
            val maxZ: Int = shadowModel.getMaxZ()
            val base: Model = stationaryModel!!

            val result: Model = if (animation != null) {
                // With a private pool and a GL base the copy comes from the pool; otherwise the
                // shared cached model is copied so scaling and animation never alter the cache
                // entry.
                val copiedModel: Model = if (privatePool != null && base is ModelGL)
                    privatePool.copy(base, functionMask) as Model
                else
                    base.copy(3, functionMask, true)!!
                // The unit rings are stretched to half the shadow model's extent on X and Z, then
                // centred on its bounding box midpoint.
                copiedModel.scale((maxX - minX) shr 1, 128, (maxZ - minZ) shr 1)
                copiedModel.translate((maxX + minX) shr 1, 0, (minZ + maxZ) shr 1)
                animation.animateShadow(copiedModel)
                copiedModel
            } else {
                val copiedModel: Model = if (privatePool != null && base is ModelGL)
                    privatePool.copy(base, functionMask) as Model
                else
                    base.copy(3, functionMask, true)!!
                copiedModel.scale((maxX - minX) shr 1, 128, (maxZ - minZ) shr 1)
                copiedModel.translate((minX + maxX) shr 1, 0, (minZ + maxZ) shr 1)
                copiedModel
            }

            // The pooled copy may share normals with the cached base; they are detached before
            // rotation so the base keeps its own.
            if (privatePool != null && result is ModelGL && base is ModelGL)
                result.detachSharedNormals(base)
            if (rotationX != 0)
                result.xaxisRotateWithoutNormals(rotationX)

            if (rotationZ != 0)
                result.zaxisRotateWithoutNormals(rotationZ)

            if (translateY != 0)
                result.translate(0, translateY, 0)

            return result
        }

        @JvmStatic
        public fun animateMovement(pathingEntity: PathingEntity) {
            val moveSequence: MovingSequence = pathingEntity.movingSequence
            // Movement animation advances by the run cadence; when it finishes, a typed sequence
            // falls back to the stand sequence.
            if (moveSequence.hasType() && moveSequence.progressCycle(RunCadence.cycles(pathingEntity))) {
                if (moveSequence.needsReset()) {
                    if (moveSequence.hasType) {
                        moveSequence.animate(pathingEntity.getBastype().standSequence)
                        moveSequence.hasType = moveSequence.hasType()
                    }
                    moveSequence.reset()
                }
            }
            val spotAnimationCount: Int = pathingEntity.spotAnimations.size
            for (index in 0 until spotAnimationCount) {
                if (pathingEntity.spotAnimations[index].spotAnimationId != -1) {
                    val spotanimSequence: Sequence = pathingEntity.spotAnimations[index].sequence
                    if (spotanimSequence.hasSpeed()) {
                        val spotType: SpotAnimType = TypeLists.SPOT_ANIM!!.list(pathingEntity.spotAnimations[index].spotAnimationId)
                        val seqType: SeqType? = spotanimSequence.getType()
                        if (spotType.replay) {
                            // Interrupt type 3 cancels the spot animation once the entity walks
                            // outside forced movement; type 1 pauses it for that tick.
                            if (seqType!!.interruptType == 3) {
                                if (pathingEntity.previousMovementStepsLeft > 0 && pathingEntity.forceMovementT1Delay <= Client.cycles
                                        && pathingEntity.forceMovementT2Delay < Client.cycles) {
                                    spotanimSequence.update(-1)
                                    pathingEntity.spotAnimations[index].spotAnimationId = -1
                                    continue
                                }
                            } else if (seqType.interruptType == 1 && (pathingEntity.previousMovementStepsLeft > 0 && pathingEntity.forceMovementT1Delay <= Client.cycles &&
                                            pathingEntity.forceMovementT2Delay < Client.cycles)) {
                                continue
                            }
                        }
                    }
                    if (spotanimSequence.progressCycle(1) && spotanimSequence.needsReset()) {
                        spotanimSequence.update(-1)
                        pathingEntity.spotAnimations[index].spotAnimationId = -1
                    }
                }
            }
            val currentSequence: Sequence = pathingEntity.currentSequence
            run labels@{
                if (currentSequence.hasType()) {
                    val currentSeqType: SeqType = currentSequence.getType()!!
                    // Same interrupt rules for the main sequence: type 3 stops it and clears
                    // currentAnimations, type 1 freezes its speed while walking.
                    if (currentSeqType.interruptType == 3) {
                        if (pathingEntity.previousMovementStepsLeft > 0 && pathingEntity.forceMovementT1Delay <= Client.cycles
                                && pathingEntity.forceMovementT2Delay < Client.cycles) {
                            pathingEntity.currentAnimations = null
                            currentSequence.update(-1)
                            return@labels
                        }
                    } else if (currentSeqType.interruptType == 1) {
                        if (pathingEntity.previousMovementStepsLeft > 0 && pathingEntity.forceMovementT1Delay <= Client.cycles && pathingEntity.forceMovementT2Delay < Client.cycles) {
                            currentSequence.setSpeed(1)
                            return@labels
                        } else {
                            currentSequence.setSpeed(0)
                        }
                    }
                    if (currentSequence.progressCycle(1) && currentSequence.needsReset()) {
                        pathingEntity.currentAnimations = null
                        currentSequence.update(-1)
                    }
                }
            }
            val sequenceCount: Int = pathingEntity.sequences.size
            for (index in 0 until sequenceCount) {
                val entitySeq: PathingEntitySequence? = pathingEntity.sequences[index]
                if (entitySeq != null) {
                    // Per-slot sequences wait out their delay before advancing and are removed
                    // when they finish.
                    if (entitySeq.delayTicks > 0)
                        entitySeq.delayTicks--
                    else if (entitySeq.progressCycle(1) && entitySeq.needsReset()) {
                        pathingEntity.sequences[index] = null
                    }
                }
            }
        }
    }
}
