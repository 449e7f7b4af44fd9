/*
 * Models one player in the scene. It decodes the appearance block sent by the server, keeps the
 * player's queue of movement steps, builds the animated body model, and draws that model with its
 * shadow, hint arrows and particles. Movement flows from receiveFineOffset, which stores a
 * sub-tile offset and a motion report, into queueStep, which copies them into fineSteps beside the
 * tile queue held by PathingEntity. followFineSteps then hands those targets to fineMover each
 * cycle and drops the steps it reaches. getAnimatedBodyModel fills models[0], memoising the pose
 * under a hashed key; draw, calculateProjection and particleCycle read models and clear it
 * afterwards, and each returns early while no appearance has been decoded.
 */
package com.allabex.game.runetek5.entity.pathingentity.player

import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.plugin.ActorGeometry
import com.allabex.game.runetek5.client.features.SmokeTest
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.config.defaults.EquipmentDefaultsType
import com.allabex.game.runetek5.config.identitykit.IdkTypeList
import com.allabex.game.runetek5.config.item.ItemType
import com.allabex.game.runetek5.config.item.ItemTypeCustomisation
import com.allabex.game.runetek5.config.item.ItemTypeList
import com.allabex.game.runetek5.config.npc.NpcTypeList
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.config.sequence.MovingSequence
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.config.sequence.spot.SpotAnimType
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.AbstractGroundDecoration
import com.allabex.game.runetek5.entity.pathingentity.EntityUpdating
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.PoseKey
import com.allabex.game.runetek5.entity.pathingentity.PoseMemo
import com.allabex.game.runetek5.entity.pathingentity.ShadowMemo
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.hint.HintDetails
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.PoseCopyPair
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystem
import com.allabex.game.runetek5.graphics.model.particle.ParticleWrapper
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.math.Vector3Pool
import com.allabex.game.runetek5.movement.CoordinateSpace
import com.allabex.game.runetek5.movement.MotionReport
import com.allabex.game.runetek5.movement.combat.CombatClip
import com.allabex.game.runetek5.movement.combat.CombatEmoteCover
import com.allabex.game.runetek5.movement.motion.MotionClips
import com.allabex.game.runetek5.movement.motion.PlayerMotion
import com.allabex.game.runetek5.movement.motion.RunAnimTrace
import com.allabex.game.runetek5.movement.motion.TransitionClip
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.CharacterShadowPreference
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * The movement queue is stored newest first: slot 0 of movementBaseX, movementBaseY and
 * movementTypes holds the latest step and slot movementStepsLeft - 1 the oldest, which
 * followFineSteps targets first. fineSteps uses the same slot numbers, so both queues must always
 * be shifted together.
 */
public open class PlayerEntity(scene: Scene?) : PathingEntity(scene), Player {
    @JvmField
    public var basePositionX: Int = 0
    @JvmField
    public var basePositionY: Int = 0
    @JvmField
    public var male: Byte = 0
    @JvmField
    public var skullId: Int = -1
    @JvmField
    public var prayerHeadIconId: Int = -1
    @JvmField
    public var combatLevel: Int = 0
    @JvmField
    public var cbLevelWithSumm: Int = 0
    @JvmField
    public var cbLevelRelated: Int = -1
    @JvmField
    public var elo: Int = 0
    @JvmField
    public var faceDirection: Int = -1
    @JvmField
    public var shouldSuppressMovingAnimation: Boolean = false
    @JvmField
    public var teamId: Int = 0
    @JvmField
    public var walkingSoundEffectId: Int = -1
    @JvmField
    public var teleportingSoundEffectId: Int = -1
    @JvmField
    public var defaultSoundEffectId: Int = -1
    @JvmField
    public var runningSoundEffectId: Int = -1
    @JvmField
    public var instrumentSoundEffect: Boolean = false
    @JvmField
    public var isNpc: Int = 0
    @JvmField
    public var ambientSoundVolume: Int = 255
    @JvmField
    public var hasPendingPositionUpdate: Boolean = false
    /**
     * Sub-tile offset from the tile centre, clamped to -4863..4863 and left at 0 for entities that
     * do not follow fine offsets. queueStep copies the current values into each new step, so
     * receiveFineOffset must run before the step is queued if the step is to carry them.
     */
    private var fineOffsetX: Int = 0
    private var fineOffsetY: Int = 0
    private var fineOffsetPresent: Boolean = false
    /**
     * True while queued steps follow fine offsets. It lets queuesFineSteps keep queueing fine
     * steps after the offset stops arriving, as long as steps remain. move(baseX, baseY) and
     * dropFineSteps clear it.
     */
    private var fineTracked: Boolean = false
    /**
     * Set by the first receiveFineOffset call and never cleared here, so only that first call
     * returns true.
     */
    private var fineReceived: Boolean = false
    /**
     * Sized like movementBaseX, so each fine slot lines up with a queued tile step.
     */
    private val fineSteps: FineStepOffsets = FineStepOffsets(movementBaseX.size)
    private val fineMover: FineStepMover = FineStepMover(movementBaseX.size)
    /**
     * Packed motion report, unpacked by MotionReport.state and MotionReport.detail. It stays 0
     * when no report applies.
     */
    private var fineMotion: Int = 0
    /**
     * Mark point relative to the tile centre, clamped to -6655..6655. For stop steps it is the
     * rest point; for burst steps it is the burst start.
     */
    private var fineMarkX: Int = 0
    private var fineMarkY: Int = 0
    /**
     * The last moving state seen at the oldest fine step. It is kept while later oldest steps
     * report a non-moving state other than 0.
     */
    private var reportedGait: Int = 0
    /**
     * Start of the last burst that was begun. It is NaN at first, and NaN compares unequal to
     * every value, so the first burst step always counts as new.
     */
    private var burstX: Double = Double.NaN
    private var burstZ: Double = Double.NaN
    /**
     * Entry frame of the latest stop, taken from the stop step's motion detail and used to pick a
     * cached brake.
     */
    private var stopEntry: Int = 0
    /**
     * Cycle and distance of the last whole-tile step. If that cycle was the previous one,
     * followFineSteps lets fineMover carry on at that distance.
     */
    private var tileWalkCycle: Int = -1
    private var tileWalkRate: Int = 0
    @JvmField
    public val motion: PlayerMotion = PlayerMotion()
    @JvmField
    public var pMapdot: Boolean = false
    @JvmField
    public var hidden: Boolean = false
    @JvmField
    public var reduceAttackPriority: Boolean = false
    @JvmField
    public val playerConfigs: ConfigNodeMap = ConfigNodeMap()
    @JvmField
    public var username: String? = null
    @JvmField
    public var displayName: String? = null
    @JvmField
    public var playerAppearance: PlayerAppearance? = null

    /** [playerAppearance] under the name the older interface and test code reads. */
    public val playerModel: PlayerAppearance?
        get() = playerAppearance
    @JvmField
    public var prefixTitle: String? = null
    @JvmField
    public var postfixTitle: String? = null
    @JvmField
    public var renderEmote: Int = 0
    /**
     * Pose memo: the last drawn body model and the key it was built under, plus the clip, action
     * time, source and minY recorded with it.
     */
    private var poseMemoModel: Model? = null
    private var poseMemoClip: String? = null
    private var poseMemoActionTime: Double = Double.NaN
    private var poseMemoSource: Int = 0
    private var poseMemoKey: Long = 0L
    private var poseMemoMinY: Int = 0
    /**
     * A reused builder for the pose key, so no key object is created per frame.
     */
    private val poseKey: PoseKey = PoseKey()
    /**
     * Key of the pose built by the latest getAnimatedBodyModel call, or 0 when that call was not
     * memo eligible. draw reads it to decide whether the shadow may be memoised as well.
     */
    private var currentPoseKey: Long = 0L
    /**
     * Memo for the shadow model, keyed by the shadow's own inputs folded together with
     * currentPoseKey.
     */
    private val shadowMemo: ShadowMemo = ShadowMemo()
    private val shadowKey: PoseKey = PoseKey()
    /**
     * Passed to model building only when the pose or shadow is memo eligible.
     */
    private val poseCopies: PoseCopyPair = PoseCopyPair()
    private val shadowCopies: PoseCopyPair = PoseCopyPair()

    override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? = null

    /**
     * The body model is built here only while particles are not yet initialised; once they are,
     * the short-circuit skips getAnimatedBodyModel and updateParticles works on models as they
     * stand. The matrix is placed at the absolute position and translated by -5 on y, the same
     * offset draw gives the body.
     */
    override fun particleCycle(toolkit: AbstractToolkit) {
        if (playerAppearance == null || !particlesInitialized && !getAnimatedBodyModel(toolkit, 0)) {
            return
        }
        val renderingMatrix: Matrix43 = toolkit.getRenderingMatrix()
        renderingMatrix.translateFromCoordspace(absolutePosition)
        renderingMatrix.translate(0.0f, -5.0f, 0.0f)
        updateParticles(toolkit, models, renderingMatrix, particlesInitialized)
        // Clearing the slots keeps a model from one pass from being drawn or picked in another.
        models.fill(null)
    }

    public fun hasAppearance(): Boolean = playerAppearance != null

    /** [getUsernameWithTitle] as a property, the form the script ops and chat read. */
    public val usernameWithTitle: String
        @JvmName("usernameWithTitle") get() = getUsernameWithTitle()

    /**
     * Concatenates the parts with no separator, so titles must carry their own spacing: prefix
     * "A", username "B" and postfix "C" give "ABC". A null title adds nothing.
     */
    public fun getUsernameWithTitle(): String {
        var fullUsername: String = ""
        if (prefixTitle != null) {
            fullUsername = prefixTitle!!
        }
        fullUsername += username
        if (postfixTitle != null) {
            fullUsername += postfixTitle
        }
        return fullUsername
    }

    public fun getDisplayName(): String? = displayName

    /**
     * Queues one step toward tile (baseX, baseY). It first cancels the current sequence when its
     * type has moveType 1, and stops each replaying spot animation whose sequence has moveType 1.
     * If either the new tile or the current newest step lies outside the scene, it falls back to
     * the two-argument move, which teleports instead of queueing.
     */
    public fun move(baseX: Int, baseY: Int, movementType: Byte) {
        if (currentSequence.hasType()) {
            val type: SeqType = currentSequence.type!!
            if (type.moveType == 1) {
                currentAnimations = null
                currentSequence.update(-1)
            }
        }
        for (index in spotAnimations.indices) {
            if (spotAnimations[index].spotAnimationId != -1) {
                val gfx: SpotAnimType = TypeLists.SPOT_ANIM!!.list(spotAnimations[index].spotAnimationId)
                if (gfx.replay && gfx.sequenceId != -1 && TypeLists.SEQ!!.list(gfx.sequenceId).moveType == 1) {
                    spotAnimations[index].sequence.update(-1)
                    spotAnimations[index].spotAnimationId = -1
                }
            }
        }
        faceDirection = -1
        // Scene bounds run from 0 inclusive to sceneSize exclusive on each axis.
        if (baseX < 0 || baseX >= Resource.mapRegion!!.sceneSizeX || baseY < 0 || baseY >= Resource.mapRegion!!.sceneSizeY) {
            move(baseX, baseY)
            return
        }
        if (movementBaseX[0] < 0 || movementBaseX[0] >= Resource.mapRegion!!.sceneSizeX || movementBaseY[0] < 0 || movementBaseY[0] >= Resource.mapRegion!!.sceneSizeY) {
            move(baseX, baseY)
            return
        }
        // For a running step, PlayerUpdate.findRoute fills in the route between; this is skipped
        // when the step carries a fine offset.
        if (movementType == MovementType.RUNNING.id && !carriesFineOffset()) {
            PlayerUpdate.findRoute(player = this, baseX, baseY, MovementType.RUNNING.id)
        }
        addMovementStep(baseX, baseY, movementType)
    }

    /**
     * Teleports the entity. It empties the step queue and the stall count, makes (baseX, baseY)
     * the only slot, and clears the fine state of slot 0 and of the mover. The position becomes
     * the tile centre for the entity's size: for tile 10 and size 1, x = 256 + 5120 = 5376.
     */
    public fun move(baseX: Int, baseY: Int) {
        movementStepsLeft = 0
        previousMovementStepsLeft = 0
        stalledStepCount = 0
        movementBaseX[0] = baseX
        movementBaseY[0] = baseY
        fineSteps.set(index = 0, fine = false, 0, 0)
        fineMover.stop()
        fineTracked = false
        val size: Int = getSize()
        // A pooled vector is taken, filled and pushed back; y is kept from the current position.
        val abs: Vector3 = Vector3Pool.vector3From(absolutePosition.coords)
        abs.x = (size * 256 + movementBaseX[0] * 512).toFloat()
        abs.z = (size * 256 + movementBaseY[0] * 512).toFloat()
        setBasePosition(abs)
        abs.pushVectorStack()
        // Only the local player's teleport asks the environment for a direct transition.
        if (this == PlayerUpdate.MY_PLAYER!!) {
            val environmentManager: EnvironmentManager = Resource.mapRegion!!.environmentManager!!
            environmentManager.requestDirectEnvironmentTransition()
        }
        if (particleSystem != null) {
            val particleSystem: ParticleSystem = particleSystem!!
            particleSystem.onEntityUpdate()
        }
    }

    override fun privateMessagesEnabled(): Boolean = Client.ENTITY_DEFAULTS!!.enablePlayerMessages

    /**
     * A morphed player takes the size of the NPC type it is morphed into.
     */
    public override fun getSize(): Int {
        if (playerAppearance != null && playerAppearance!!.morphism != -1) {
            return TypeLists.NPC!!.list(playerAppearance!!.morphism).size
        }
        return super.getSize()
    }

    override fun getCurrentRenderAnimation(): Int = renderEmote

    override fun getOverheadSprite(): Int = -1

    /**
     * Builds the body with function mask 131072 and tests each model against the mouse point,
     * stopping at the first hit. Every slot is cleared afterwards, whether or not a model was hit.
     */
    public override fun calculateProjection(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int): Boolean {
        if (playerAppearance == null || !getAnimatedBodyModel(toolkit, 131072)) {
            return false
        }
        val projectionMatrix: Matrix43 = projectionMatrix
        var hasProjection = false
        for (index in models.indices) {
            if (models[index] != null) {
                val model: Model = models[index]!!
                if (model.calculateProjection(mouseX, mouseY, projectionMatrix, true, 0)) {
                    hasProjection = true
                    break
                }
            }
        }
        for (index in models.indices) {
            models[index] = null
        }
        return hasProjection
    }

    /**
     * Both shadow-tile hooks throw IllegalStateException, so no caller may route a player through
     * them; hasTileShadow reports false for players.
     */
    public override fun castShadow(
        entity: SceneGraphEntity,
        x: Int,
        y: Int,
        z: Int,
        renderTypeAdjustment: Boolean
    ) {
        throw IllegalStateException()
    }

    override fun removeTileShadow() {
        throw IllegalStateException()
    }

    /**
     * Decides once whether this step is fine and stores that in fineTracked before queueing.
     */
    public fun addMovementStep(baseX: Int, baseY: Int, movementType: Byte) {
        val fine: Boolean = queuesFineSteps()
        fineTracked = fine
        queueStep(baseX = baseX, baseY = baseY, movementType = movementType, fine = fine)
    }

    /**
     * Shifts every queued slot up by one and writes the new step at slot 0. The count grows only
     * while it is below capacity minus one; at that point the loop overwrites the last slot and
     * drops the step that was there. For a queue of 10 holding 9 steps, the count stays 9 and the
     * old slot 9 is lost.
     */
    private fun queueStep(baseX: Int, baseY: Int, movementType: Byte, fine: Boolean) {
        if (movementStepsLeft < movementBaseX.size - 1) {
            movementStepsLeft++
        }
        for (index in movementStepsLeft downTo 1) {
            movementBaseX[index] = movementBaseX[index - 1]
            movementBaseY[index] = movementBaseY[index - 1]
            movementTypes[index] = movementTypes[index - 1]
        }
        movementBaseX[0] = baseX
        movementBaseY[0] = baseY
        movementTypes[0] = movementType
        // The step records the fine offset, motion and mark as they stand at this moment.
        fineSteps.push(movementStepsLeft, fine = fine, fineOffsetX, fineOffsetY, motion = fineMotion, markX = fineMarkX, markY = fineMarkY)
        // Only a fine step makes the mover recompute its plan.
        if (fine) {
            fineMover.replan()
        }
    }

    /** Only other players of size one follow fine offsets. */
    private fun followsFineOffsets(): Boolean = this !== PlayerUpdate.MY_PLAYER && getSize() == 1

    /** Whether a sub-tile offset or a motion report was received. */
    private fun hasFineOffset(): Boolean =
        fineOffsetPresent || MotionReport.reported(MotionReport.state(fineMotion))

    /**
     * Checked by the three-argument move to decide whether route finding is skipped.
     */
    private fun carriesFineOffset(): Boolean = followsFineOffsets() && hasFineOffset()

    /** Steps are queued fine while an offset or report is present, or while a fine track
     * is still running with steps left. */
    private fun queuesFineSteps(): Boolean =
        followsFineOffsets() && (hasFineOffset() || fineTracked && movementStepsLeft > 0)

    /** True while no interpolation capture cycle is set. */
    public fun placedThisUpdate(): Boolean = interpCaptureCycle == -1

    /** Stores the server's sub-tile offset and motion report; returns true the first time
     * fine data is received. */
    public fun receiveFineOffset(present: Boolean, offsetX: Int, offsetY: Int, motion: Int = 0, markX: Int = 0, markY: Int = 0): Boolean {
        // Offsets are kept only when they are present and this entity follows fine offsets;
        // otherwise both become 0.
        val follows: Boolean = present && followsFineOffsets()
        fineOffsetPresent = follows
        fineOffsetX = if (follows) offsetX.coerceIn(-4863, 4863) else 0
        fineOffsetY = if (follows) offsetY.coerceIn(-4863, 4863) else 0
        // The motion report is judged apart from present, so a report can arrive without an
        // offset.
        val reports: Boolean = followsFineOffsets() && MotionReport.reported(MotionReport.state(motion))
        fineMotion = if (reports) motion else 0
        fineMarkX = if (reports) markX.coerceIn(-6655, 6655) else 0
        fineMarkY = if (reports) markY.coerceIn(-6655, 6655) else 0
        if (!reports) {
            // No report: clear the reported motion.
            this.motion.reportedMotion = 0
        }
        val first: Boolean = !fineReceived
        fineReceived = true
        return first
    }

    /** Places the entity at its fine offset on the current tile. */
    public fun standAtFineOffset() {
        if (!followsFineOffsets() || !hasFineOffset()) {
            return
        }
        // Slot 0 becomes a fine step at the current offset, and the entity is placed at the tile
        // centre plus that offset, keeping its height.
        fineTracked = true
        fineSteps.set(index = 0, fine = true, fineOffsetX, fineOffsetY, motion = fineMotion, markX = fineMarkX, markY = fineMarkY)
        val position: Vector3 = absolutePosition.coords
        setBasePosition(
            (FineStepMover.tileCentre(tile = movementBaseX[0]) + fineOffsetX).toFloat(),
            position.y,
            (FineStepMover.tileCentre(tile = movementBaseY[0]) + fineOffsetY).toFloat()
        )
    }

    /** Points the newest step at the latest fine offset, or queues a step to it when no
     * steps are left and the entity is not already there. */
    public fun retargetFineOffset() {
        if (!followsFineOffsets()) {
            return
        }
        if (hasFineOffset()) {
            fineTracked = true
        }
        if (movementStepsLeft > 0) {
            // A slot already marked fine stays fine even when no offset is present now.
            val fine: Boolean = fineSteps.fine[0] || hasFineOffset()
            fineSteps.set(index = 0, fine = fine, fineOffsetX, fineOffsetY, motion = fineMotion, markX = fineMarkX, markY = fineMarkY)
            if (fine) {
                fineMover.replan()
            }
            return
        }
        // With no steps left, a fine step is queued only when the position is not already exactly
        // at the tile centre plus the offset.
        val position: Vector3 = absolutePosition.coords
        val targetX: Int = FineStepMover.tileCentre(tile = movementBaseX[0]) + fineOffsetX
        val targetZ: Int = FineStepMover.tileCentre(tile = movementBaseY[0]) + fineOffsetY
        if (position.x == targetX.toFloat() && position.z == targetZ.toFloat()) {
            return
        }
        // The queued step targets the same tile as slot 0, so only the sub-tile position changes,
        // and the entity walks there.
        queueStep(baseX = movementBaseX[0], baseY = movementBaseY[0], movementType = MovementType.WALKING.id, fine = true)
    }

    /** Forgets all queued fine steps. */
    public fun dropFineSteps() {
        fineSteps.clear()
        fineMover.stop()
        fineTracked = false
    }

    /** Records a whole-tile step this cycle and its distance. */
    public fun walkedAlongTiles(distance: Int) {
        tileWalkCycle = Client.cycles
        tileWalkRate = distance
    }

    /**
     * Sub-tile offset of the given slot, or 0 when that slot is not fine or the entity is larger
     * than one tile.
     */
    private fun fineStepOffsetX(index: Int): Int =
        if (fineSteps.fine[index] && getSize() == 1) fineSteps.x[index] else 0

    private fun fineStepOffsetY(index: Int): Int =
        if (fineSteps.fine[index] && getSize() == 1) fineSteps.y[index] else 0

    /** Moves along the queued fine steps. Returns false when there are none or the entity
     * is larger than one tile. */
    public fun followFineSteps(): Boolean {
        // fineRun gives how many fine steps are queued for the mover. A result of 0 leaves
        // movement to the caller.
        val count: Int = fineSteps.fineRun(movementStepsLeft)
        if (count == 0 || getSize() != 1) {
            return false
        }
        // Slot numbers count down from the oldest step, so mover index 0 is the next step to reach
        // and index count - 1 is the newest fine step.
        val oldest: Int = movementStepsLeft - 1
        for (index in 0 until count) {
            val step: Int = oldest - index
            fineMover.targetX[index] = (FineStepMover.tileCentre(tile = movementBaseX[step]) + fineSteps.x[step]).toDouble()
            fineMover.targetZ[index] = (FineStepMover.tileCentre(tile = movementBaseY[step]) + fineSteps.y[step]).toDouble()
        }
        // A stop in the run redirects its targets to the rest mark. The brake is looked up only
        // when headForRest accepted the stop.
        val stopFrom: Int = firstStopTarget(oldest = oldest, count = count)
        val stopAt: Int = if (stopFrom < 0) -1 else headForRest(oldest = oldest, count = count, from = stopFrom)
        val brake: Brake? = if (stopAt >= 0) sprintStopBrake(entryFrame = stopEntry) else null
        // tail is the newest step of the run and head the oldest, the one being approached.
        val tail: Int = MotionReport.state(fineSteps.motion[oldest - (count - 1)])
        val head: Int = MotionReport.state(fineSteps.motion[oldest])
        if (MotionReport.moving(state = head)) {
            reportedGait = head
        }
        // A head state of 0 means no motion is shown. Otherwise the remembered moving gait is
        // used, so a head reporting some other non-moving state keeps the previous gait.
        val gait: Int = if (head == 0) 0 else reportedGait
        motion.reportedMotion = head
        // Pace comes from the first moving state in the run, oldest first, and falls back to gait.
        fineMover.gaitRate = MotionReport.paceRate(state = departingGait(oldest = oldest, count = count, otherwise = gait))
        // The mover finishes at the end of the run when its newest step reports state 1, or when
        // the stop reaches that step.
        fineMover.finishing = tail == 1 || stopAt == count - 1
        val burstAt: Int = newBurstTarget(oldest = oldest, count = count)
        fineMover.holdingPace = burstAt >= 0
        val moveType: Byte = movementTypes[oldest]
        // A whole-tile step in the previous cycle lets the mover keep that distance as its speed
        // when switching to fine steps.
        if (tileWalkCycle == Client.cycles - 1) {
            fineMover.carryOn(tileWalkRate.toDouble())
        }
        val position: Vector3 = absolutePosition.coords
        val height: Float = position.y
        // stopFrom is passed as at least 0 even when no stop was found; in that case stopAt stays
        // -1.
        fineMover.cycle(Client.cycles, position.x.toDouble(), position.z.toDouble(), count, brake, max(a = stopFrom, b = 0), stopAt)
        if (fineMover.brakeStarted) {
            motion.beginReportedSprintStop(entryFrame = stopEntry, fineMover.brakeEntry)
        }
        // The burst starts once the mover has passed its start point; the pace is then quickened
        // to the rate of state 5.
        if (burstAt >= 0 && passedBurstStart(oldest = oldest, index = burstAt)) {
            motion.startReportedBurst()
            fineMover.quicken(MotionReport.paceRate(state = 5))
        }
        // Drop the steps the mover has reached.
        val reached: Int = fineMover.reached
        // previousMovementStepsLeft is lowered along with each removed step, but never below 0.
        repeat(reached) {
            movementStepsLeft--
            if (previousMovementStepsLeft > 0) {
                previousMovementStepsLeft--
            }
        }
        // The position changes only when the mover snapped or moved, and the current height is
        // kept.
        if (fineMover.snapped || fineMover.moved > 0.0) {
            setBasePosition(fineMover.x.toFloat(), height, fineMover.z.toFloat())
        }
        // The snapped, not-moved and nudged cases all report the entity as stationary with no
        // turn. They still return true, so the caller does not also move it by tiles.
        if (fineMover.snapped) {
            turn(lastYawRotation, false)
            EntityUpdating.currentMovementType = MovementType.STATIONARY.id.toInt()
            EntityUpdating.turnDirectionIndex = 0
            return true
        }
        if (fineMover.moved <= 0.0) {
            EntityUpdating.currentMovementType = MovementType.STATIONARY.id.toInt()
            EntityUpdating.turnDirectionIndex = 0
            return true
        }
        stalledStepCount = 0
        if (fineMover.nudged) {
            EntityUpdating.currentMovementType = MovementType.STATIONARY.id.toInt()
            EntityUpdating.turnDirectionIndex = 0
            return true
        }
        // The heading turns the entity only when turnsFrom judges it far enough from the current
        // yaw.
        if (fineMover.turned) {
            val yaw: Int = FineStepMover.yawOf(fineMover.headingX, fineMover.headingZ)
            if (FineStepMover.turnsFrom(current = lastYawRotation, yaw)) {
                turn(yaw)
            }
        }
        // The movement type is chosen in order: a half-walk step stays half-walk, gait 2 walks,
        // any other moving gait runs, and otherwise pace decides, so at a pace of 25.6 or more the
        // entity runs.
        EntityUpdating.currentMovementType =
            if (moveType == MovementType.HALF_WALK.id) MovementType.HALF_WALK.id.toInt()
            else if (gait == 2) MovementType.WALKING.id.toInt()
            else if (MotionReport.moving(state = gait)) MovementType.RUNNING.id.toInt()
            else if (fineMover.pace >= 25.6) MovementType.RUNNING.id.toInt()
            else MovementType.WALKING.id.toInt()
        EntityUpdating.turnDirectionIndex = FineStepMover.turnBits(fineMover.headingX, fineMover.headingZ)
        return true
    }

    /** The first moving state among the queued fine steps, oldest first, or [otherwise]. */
    private fun departingGait(oldest: Int, count: Int, otherwise: Int): Int {
        for (index in 0 until count) {
            val state: Int = MotionReport.state(fineSteps.motion[oldest - index])
            if (MotionReport.moving(state = state)) {
                return state
            }
        }
        return otherwise
    }

    /** Index of the first step reporting a stop (state 6), or -1. */
    private fun firstStopTarget(oldest: Int, count: Int): Int {
        for (index in 0 until count) {
            if (MotionReport.state(fineSteps.motion[oldest - index]) == 6) {
                return index
            }
        }
        return -1
    }

    /** Points the run of stop steps at their rest mark and returns the last index of the
     * run, or -1 when the run ends early without having come to rest. */
    private fun headForRest(oldest: Int, count: Int, from: Int): Int {
        var last: Int = from
        // The run grows while the next newer step also reports state 6.
        while (last + 1 < count && MotionReport.state(fineSteps.motion[oldest - last - 1]) == 6) {
            last++
        }
        val step: Int = oldest - last
        // The stop step has come to rest when its offset equals its mark on both axes.
        val cameToRest: Boolean = fineSteps.x[step] == fineSteps.markX[step] && fineSteps.y[step] == fineSteps.markY[step]
        // A run that ends before the newest step without having come to rest is not treated as a
        // stop yet.
        if (last < count - 1 && !cameToRest) {
            return -1
        }
        val restX: Double = (FineStepMover.tileCentre(tile = movementBaseX[step]) + fineSteps.markX[step]).toDouble()
        val restZ: Double = (FineStepMover.tileCentre(tile = movementBaseY[step]) + fineSteps.markY[step]).toDouble()
        // Every step in the run targets the rest point, so the mover heads straight there.
        for (index in from..last) {
            fineMover.targetX[index] = restX
            fineMover.targetZ[index] = restZ
        }
        // stopEntry is the detail of the last stop step; sprintStopBrake later clamps it to 0..31.
        stopEntry = MotionReport.detail(fineSteps.motion[step])
        return last
    }

    /** Index of the first burst step (state 5) whose start has not been used yet, or -1. */
    private fun newBurstTarget(oldest: Int, count: Int): Int {
        for (index in 0 until count) {
            val step: Int = oldest - index
            if (MotionReport.state(fineSteps.motion[step]) != 5) {
                continue
            }
            // Only the first state-5 step is considered. It is new when its start differs from the
            // last begun burst on either axis.
            return if (burstStartX(step = step) != burstX || burstStartZ(step = step) != burstZ) index else -1
        }
        return -1
    }

    /** Whether the mover has reached the burst start; remembers that start if so. */
    private fun passedBurstStart(oldest: Int, index: Int): Boolean {
        val step: Int = oldest - index
        val startX: Double = burstStartX(step = step)
        val startZ: Double = burstStartZ(step = step)
        // lead is the distance from the step's target back to its burst start. The start counts as
        // passed once the step is reached, or once the mover is within lead of the target. With
        // the start 400 units before the target, the burst begins when the mover is 400 units or
        // fewer from the target.
        val lead: Double = hypot(x = fineMover.targetX[index] - startX, y = fineMover.targetZ[index] - startZ)
        if (index >= fineMover.reached && fineMover.distanceTo(index = index) > lead) {
            return false
        }
        burstX = startX
        burstZ = startZ
        return true
    }

    /**
     * The burst start is the tile centre plus the step's mark.
     */
    private fun burstStartX(step: Int): Double =
        (FineStepMover.tileCentre(tile = movementBaseX[step]) + fineSteps.markX[step]).toDouble()

    private fun burstStartZ(step: Int): Double =
        (FineStepMover.tileCentre(tile = movementBaseY[step]) + fineSteps.markY[step]).toDouble()

    internal val drawnPoseModel: Model? get() = poseMemoModel

    /** Name of the clip behind the last memoised pose. */
    internal val drawnPoseClip: String? get() = poseMemoClip

    internal val drawnPoseTime: Double get() = poseMemoActionTime

    /**
     * Builds the player's body into models[0] and returns false when no model could be built. It
     * takes the server sequence, drops it when CombatEmoteCover covers it, and uses the moving
     * sequence only when movement is not suppressed and either the movingSequence.hasType property
     * is false or no server sequence plays. On memo-eligible draws the pose is stored under a key
     * hashed from its inputs, so an unchanged key reuses the previous model.
     */
    public fun getAnimatedBodyModel(toolkit: AbstractToolkit, initialFunctionMask: Int, forDraw: Boolean = false): Boolean {
        var functionMask: Int = initialFunctionMask
        getBastype()
        // Only a sequence without speed counts as the server sequence here; the shadow in draw
        // takes the one with speed.
        var serverSeq: Int = if (currentSequence.hasType() && !currentSequence.hasSpeed()) currentSequence.id else -1
        if (CombatEmoteCover.covers(this, serverSeq)) {
            serverSeq = -1
        }
        val currSeq: Sequence? = if (serverSeq != -1) currentSequence else null
        val moveAnimation: MovingSequence? = if (movingSequence.hasType() && !shouldSuppressMovingAnimation && (!movingSequence.hasType || currSeq == null)) {
            movingSequence
        } else {
            null
        }
        // While the moving sequence is in use, a pose from motion may replace it; that swap is
        // also folded into the memo key.
        val movePose: Sequence? = if (moveAnimation === movingSequence) {
            motion.sequence() ?: moveAnimation
        } else {
            moveAnimation
        }
        if (forDraw && RunAnimTrace.ON) {
            RunAnimTrace.frame(this, moveAnimation, if (movePose !== moveAnimation) movePose else null)
        }
        val x: Int = getBastype().modelWidth
        val z: Int = getBastype().modelLength
        // A body type with its own width, length, roll or pitch adds bits 1, 2 and 4 to the
        // function mask.
        if (x != 0 || z != 0 || getBastype().rollTargetAngle != 0 || getBastype().pitchTargetAngle != 0) {
            functionMask = functionMask or 1 or 2 or 4
        }
        val rotation: Int = yaw.rotation
        // Tinting applies while opacity is nonzero and the cycle lies from tintStartCycle
        // inclusive to tintEndCycle exclusive. It adds 0x80000 to the mask and makes the pose
        // ineligible for the memo.
        val tintModel: Boolean = opacity.toInt() != 0 && Client.cycles >= tintStartCycle && Client.cycles < tintEndCycle
        if (tintModel) {
            functionMask = functionMask or 0x80000
        }
        val appearance: PlayerAppearance = playerAppearance!!
        // Without a body width or length, hillChange uses the entity's footprint: size 1 gives 512
        // by 512.
        if (x == 0 && z == 0) {
            hillChange(rotation = rotation, getSize() shl 9, getSize() shl 9, 0, 0)
        } else {
            hillChange(rotation = rotation, x, z, getBastype().hillRotateX, getBastype().hillRotateZ)
        }
        // Only untinted draw passes read or fill the pose memo.
        val memoEligible: Boolean = PoseMemo.enabledFor(toolkit = toolkit) && !tintModel && forDraw
        // The identity hash of the appearance object is folded in beside its content hash, so a
        // replaced appearance object changes the key even when its contents are equal.
        val key: Long = if (memoEligible) poseKey.reset()
            .add(appearance.playerAppearanceHash)
            .add(System.identityHashCode(appearance))
            .add(appearance.morphism).add(appearance.basId).add(appearance.female)
            .add(functionMask).add(currSeq).add(movePose)
            .add(if (movePose === moveAnimation) 0 else motion.poseKey())
            .add(sequences).add(equipmentRotations).add(rotation)
            .add(toolkit.getRenderId()).add(roll.rotation).add(pitch.rotation)
            .add(x).add(z).add(rotateX).add(rotateZ).add(translateY)
            .value() else 0L
        var model: Model?
        val memo: Model? = poseMemoModel
        var minY: Int = poseMemoMinY
        currentPoseKey = if (memoEligible) key else 0L
        // A hit reuses the memoised model as it is, skipping the build and the extra rotations,
        // which were already applied when it was stored.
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
            val list: BasTypeList = TypeLists.BAS!!
            val list1: IdkTypeList = TypeLists.IDK!!
            val list2: NpcTypeList = TypeLists.NPC!!
            val list3: ItemTypeList = TypeLists.OBJ!!
            val playerVarProvider: VarDomain = VarProviders.PLAYER_VAR_PROVIDER as VarDomain
            val sequences = sequences
            val equipmentRotations: IntArray? = equipmentRotations
            val type: EquipmentDefaultsType = TypeLists.EQUIPMENT_DEFAULTS!!
            // Pose copies are handed over only when the result will be memoised.
            model = appearance.getBodyModel(toolkit = toolkit, functionMask, list, list1, list2, list3, playerVarProvider, currSeq, movePose, sequences as Array<Sequence?>, equipmentRotations, rotation, equipmentDefaults = type, if (memoEligible) poseCopies else null)
            if (model != null) {
                minY = model.minY
                model.getSize3d()
                rotate(model)
                // rotateX, rotateZ and translateY only apply when the body type has its own width
                // or length.
                if (x != 0 || z != 0) {
                    if (rotateX != 0) {
                        model.xaxisRotateWithoutNormals(rotateX)
                    }
                    if (rotateZ != 0) {
                        model.zaxisRotateWithoutNormals(rotateZ)
                    }
                    if (translateY != 0) {
                        model.translate(0, translateY, 0)
                    }
                }
            }
            if (memoEligible && model != null) {
                // Geometry is carried from the previous memoised model into the new one before the
                // new one replaces it.
                PoseMemo.carryGeometry(src = poseMemoModel, dst = model)
                poseMemoModel = model
                poseMemoActionTime = motion.shownActionTime
                val clip: CombatClip? = motion.action.clip
                poseMemoClip = clip?.name
                // Source 1 means a server sequence drove the pose, 0 a motion pose override, and 2
                // the plain moving sequence or none.
                poseMemoSource = if (currSeq != null) 1 else if (movePose !== moveAnimation) 0 else 2
                poseMemoKey = key
                poseMemoMinY = minY
            } else if (memoEligible) {
                poseMemoModel = null
                poseMemoKey = 0L
            }
        }
        models[0] = model
        val bodyModelCount: Int = PlayerAppearance.countBodyModels()
        // Once more than 50 body models exist with maxMemory under 96, the scene is uploaded;
        // uploadScene does this only once.
        if (GameShell.maxMemory < 96 && bodyModelCount > 50) {
            uploadScene()
        }
        // Outside the live environment, the override slot count is brought to 50 minus the body
        // model count, and each filled slot holds a 102400-byte array. With 45 body models, the
        // count is brought to 5. With 50 or more, the array is replaced by 50 empty slots and the
        // count is reset to 0.
        if (ServerEnvironment.SERVER_ENVIRONMENT != ServerEnvironment.LIVE && bodyModelCount < 50) {
            var unusedSlots = 50 - bodyModelCount
            while (unusedSlots > Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDES) {
                Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDE_DATA!![Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDES] = ByteArray(102400)
                Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDES++
            }
            while (unusedSlots < Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDES) {
                Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDES--
                Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDE_DATA!![Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDES] = null
            }
        } else if (ServerEnvironment.SERVER_ENVIRONMENT != ServerEnvironment.LIVE) {
            Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDE_DATA = arrayOfNulls<ByteArray>(50)
            Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDES = 0
        }
        // The memory bookkeeping above runs even when the build failed.
        if (model == null) {
            return false
        }
        // On a hit, minY comes from the memo, so it matches the reused model.
        modelMinY = minY
        if (tintModel) {
            // Only the alpha byte of opacity is passed. Tinted poses are never memo eligible, so
            // the tint never reaches a memoised model.
            model.tint(hue.toInt(), saturation.toInt(), lightness.toInt(), opacity.toInt() and 255)
        }
        if (!shouldSuppressMovingAnimation) {
            displace(toolkit = toolkit, getBastype(), functionMask, x, z, rotation)
        }
        return true
    }

    override fun pickModels(toolkit: AbstractToolkit?): Boolean =
        toolkit != null && playerAppearance != null && getAnimatedBodyModel(toolkit, 131072)

    override fun name(): String? = username

    override fun displayName(): String? = displayName

    override fun combatLevel(): Int = combatLevel

    override fun index(): Int = playerIndex

    override fun isLocalPlayer(): Boolean = this === PlayerUpdate.MY_PLAYER

    override fun prayerIcon(): Int = prayerHeadIconId

    override fun skullIcon(): Int = skullId

    /** True when the player options hold Attack and this is another player, as the menu offers it. */
    override fun isAttackable(): Boolean = this !== PlayerUpdate.MY_PLAYER &&
        Client.PLAYER_OPTIONS.any { it.equals(LocalizedText.ATTACK.translate(Client.CURRENT_LANGUAGE!!), ignoreCase = true) }

    override fun teamId(): Int = teamId

    /**
     * The message lasts gameCyclesPerSecond times playerMessageDuration cycles: at 50 cycles per
     * second and a duration of 4, that is 200 cycles. sendChat uses the same length but passes its
     * own colour and draw types.
     */
    override fun setOverheadText(text: String?) {
        setHintDetails(text, 0, 0, GameShell.gameCyclesPerSecond() * Client.ENTITY_DEFAULTS!!.playerMessageDuration)
    }

    public fun sendChat(text: String, colorType: Int, drawType: Int) {
        val gameCyclesPerSecond: Int = GameShell.gameCyclesPerSecond()
        setHintDetails(text = text, colorType, drawType, gameCyclesPerSecond * Client.ENTITY_DEFAULTS!!.playerMessageDuration)
    }

    /**
     * Maps player index i to -i - 1, so index 0 gives -1 and index 5 gives -6; players never get a
     * non-negative value.
     */
    override fun getCS2Index(): Int = -playerIndex - 1

    /**
     * Draws one hint arrow toward an offset (x, y) from the local player, in absolute-position
     * units. Offsets closer than 512 units (16384 * 16 is 512 squared) are skipped, as are offsets
     * whose squared length exceeds hintDimension, so hintDimension must already be squared.
     */
    public fun drawHint(
        toolkit: AbstractToolkit,
        hintMatrix: Matrix43,
        x: Long,
        y: Long,
        fileId: Int,
        hintDimension: Long
    ) {
        val dimension: Long = x * x + y * y
        if (dimension < 16384L * 16 || dimension > hintDimension) {
            return
        }
        // atan2 takes x as its first argument, so the angle is measured from the z axis.
        // 2607.5945876176133 maps a full turn of 2 pi to 16384 units; the yaw is then subtracted
        // and the mask wraps the result into 0..16383. An offset straight along +x gives 4096
        // before the yaw is subtracted.
        val rotationY: Int = (atan2(y = x.toDouble(), x = y.toDouble()) * 2607.5945876176133 - yaw.rotation).toInt() and 16383
        val model: Model? = createPlayerHint(toolkit = toolkit, rotationY = rotationY, rotationX = rotateX, rotationZ = rotateZ, translateY = translateY, fileId = fileId)
        if (model != null) {
            // Depth buffering is off while the arrow draws, so scene geometry does not hide it.
            toolkit.setDepthBuffering(false)
            model.drawMatrixThreaded(hintMatrix, null, 0)
            toolkit.setDepthBuffering(true)
        }
    }

    /**
     * Reads the appearance block from the start of the buffer in a fixed order: flags, optional
     * titles, icons and the hidden flag, worn slots or a morph, customisations, ten recolours,
     * render emote, name, combat levels or elo, and the optional sound block. It then updates
     * playerAppearance, recentres the entity when its size or morph changed, and stops a moving
     * sequence the new body type no longer allows.
     */
    public fun decodeAppearance(buffer: Packet) {
        buffer.currentPosition = 0
        // Flag bits: 0 male, 1 instrument sound, 2 elo shown, 3 to 5 size minus one, 6 prefix
        // title, 7 postfix title. For 0x49, male is 1, size is (9 and 7) + 1 = 2, and a prefix
        // title follows.
        val flags: Int = buffer.readUByte()
        male = (flags and 1).toByte()
        val volumeUnadaptableBefore = instrumentSoundEffect
        instrumentSoundEffect = (flags and 2) != 0
        val showElo: Boolean = (flags and 4) != 0
        val size: Int = getSize()
        setSize(size = ((flags shr 3) and 7) + 1)
        val titleBefore: Boolean = (flags and 64) != 0
        val titleAfter: Boolean = (flags and 128) != 0
        // Shifting x and z by (new size - old size) * 256 keeps the footprint's corner in place,
        // since the centre sits size * 256 from it: growing from size 1 to size 2 adds 256.
        val absolutePos: Vector3 = Vector3Pool.vector3From(absolutePosition.coords)
        absolutePos.x += ((getSize() - size) shl 8).toFloat()
        absolutePos.z += ((getSize() - size) shl 8).toFloat()
        setBasePosition(absolutePos)
        absolutePos.pushVectorStack()
        var prefixTitle: String? = null
        if (titleBefore) {
            prefixTitle = buffer.readJagString()
        }
        this.prefixTitle = prefixTitle
        var postfixTitle: String? = null
        if (titleAfter) {
            postfixTitle = buffer.readJagString()
        }
        this.postfixTitle = postfixTitle
        skullId = buffer.readByte().toInt()
        prayerHeadIconId = buffer.readByte().toInt()
        hidden = buffer.readByte().toInt() == 1
        // On the live environment, players with rights of 2 or more see every player.
        if (ServerEnvironment.SERVER_ENVIRONMENT == ServerEnvironment.LIVE && Client.PLAYER_RIGHTS >= 2) {
            hidden = false
        }
        var currentMorphId: Int = -1
        teamId = 0
        val type: EquipmentDefaultsType = TypeLists.EQUIPMENT_DEFAULTS!!
        val customizableObjSlots: IntArray = type.customizableObjSlots!!
        // Three arrays with one entry per customisable slot: packed body entries, item
        // customisations and worn item types.
        val bodyAppearances = IntArray(size = customizableObjSlots.size)
        val type1: EquipmentDefaultsType = TypeLists.EQUIPMENT_DEFAULTS!!
        val customizableObjSlots1: IntArray = type1.customizableObjSlots!!
        val meshModifiers = arrayOfNulls<ItemTypeCustomisation>(size = customizableObjSlots1.size)
        val type2: EquipmentDefaultsType = TypeLists.EQUIPMENT_DEFAULTS!!
        val customizableObjSlots2: IntArray = type2.customizableObjSlots!!
        val wornItems = arrayOfNulls<ItemType>(size = customizableObjSlots2.size)
        var slot = 0
        val type3: EquipmentDefaultsType = TypeLists.EQUIPMENT_DEFAULTS!!
        val customizableObjSlots3: IntArray = type3.customizableObjSlots!!
        val length: Int = customizableObjSlots3.size
        while (slot < length) {
            val type4: EquipmentDefaultsType = TypeLists.EQUIPMENT_DEFAULTS!!
            val customizableObjSlots4: IntArray = type4.customizableObjSlots!!
            // Slots whose config value is 1 read nothing from the buffer and stay 0.
            if (customizableObjSlots4[slot] != 1) {
                val equipmentHigh: Int = buffer.readUByte()
                // A high byte of 0 marks an empty slot; no low byte follows.
                if (equipmentHigh == 0) {
                    bodyAppearances[slot] = 0
                } else {
                    val equipmentLow: Int = buffer.readUByte()
                    var itemId: Int = equipmentLow + (equipmentHigh shl 8)
                    // 65535 in slot 0 starts a morph. The NPC id and team follow, and the
                    // remaining slots are not read, so they stay 0.
                    if (slot == 0 && itemId == 65535) {
                        currentMorphId = buffer.readBigSmart()
                        teamId = buffer.readUByte()
                        break
                    }
                    // Ids from 16384 up are items: bytes 0x40 0x05 give 16389, stored as item 5
                    // with bit 30 set. Lower ids store the id minus 256 with bit 31 set: bytes
                    // 0x01 0x02 give 258, stored as 2 with bit 31 set.
                    if (itemId >= 16384) {
                        itemId -= 16384
                        bodyAppearances[slot] = itemId or (1 shl 30)
                        val list: ItemTypeList = TypeLists.OBJ!!
                        wornItems[slot] = list.list(itemId)
                        // Each worn item with a nonzero team id overwrites teamId, so the last
                        // such slot wins.
                        val team: Int = wornItems[slot]!!.teamId
                        if (team != 0) {
                            teamId = team
                        }
                    } else {
                        bodyAppearances[slot] = (itemId - 256) or (1 shl 31)
                    }
                }
            }
            slot++
        }
        // Customisations are only sent when the player is not morphed. Each bit of the mask covers
        // the next slot whose config value is 0, and a set bit needs an item in that slot.
        if (currentMorphId == -1) {
            val functionMask: Int = buffer.readUShort()
            var count = 0
            var slot1 = 0
            val type4: EquipmentDefaultsType = TypeLists.EQUIPMENT_DEFAULTS!!
            val customizableObjSlots4: IntArray = type4.customizableObjSlots!!
            val length: Int = customizableObjSlots4.size
            while (slot1 < length) {
                val type5: EquipmentDefaultsType = TypeLists.EQUIPMENT_DEFAULTS!!
                val customizableObjSlots5: IntArray = type5.customizableObjSlots!!
                if (customizableObjSlots5[slot1] == 0) {
                    if ((functionMask and (1 shl count)) != 0) {
                        val companion: ItemTypeCustomisation.Companion = ItemTypeCustomisation.Companion
                        meshModifiers[slot1] = companion.decodeItemEffects(wornItems[slot1]!!, buffer)
                    }
                    count++
                }
                slot1++
            }
        }
        // Ten recolour indices. An index past the palette's range for its slot becomes 0, and so
        // does every index when the palette is empty.
        val staticRecolorDst = IntArray(size = 10)
        for (slot1 in 0..9) {
            var color: Int = buffer.readUByte()
            val recolorPaletteDst = PlayerAppearance.recolorPaletteDst!!
            if (recolorPaletteDst.isNotEmpty() && color >= 0) {
                val recolorPaletteDst1 = PlayerAppearance.recolorPaletteDst!!
                if (color >= recolorPaletteDst1[slot1][0].size) {
                    color = 0
                }
            } else {
                color = 0
            }
            staticRecolorDst[slot1] = color
        }
        renderEmote = buffer.readUShort()
        username = buffer.readString()
        displayName = username
        if (this == PlayerUpdate.MY_PLAYER!!) {
            PlayerUpdate.MY_PLAYER_USERNAME = username
        }
        combatLevel = buffer.readUByte()
        // With elo shown, the two extra combat bytes are not sent: cbLevelWithSumm copies
        // combatLevel and cbLevelRelated is -1.
        if (showElo) {
            elo = buffer.readUShort()
            if (elo == 65535) {
                elo = -1
            }
            cbLevelWithSumm = combatLevel
            cbLevelRelated = -1
        } else {
            elo = 0
            cbLevelWithSumm = buffer.readUByte()
            cbLevelRelated = buffer.readUByte()
            if (cbLevelRelated == 255) {
                cbLevelRelated = -1
            }
        }
        // The old sound values are kept so the ambient sound is rebuilt only when one of them
        // changed, including the instrument flag or isNpc itself.
        val previousIsNpc: Int = isNpc
        isNpc = buffer.readUByte()
        if (isNpc != 0) {
            val walk: Int = walkingSoundEffectId
            val teleport: Int = teleportingSoundEffectId
            val def: Int = defaultSoundEffectId
            val run: Int = runningSoundEffectId
            val ambient: Int = ambientSoundVolume
            walkingSoundEffectId = buffer.readUShort()
            teleportingSoundEffectId = buffer.readUShort()
            defaultSoundEffectId = buffer.readUShort()
            runningSoundEffectId = buffer.readUShort()
            ambientSoundVolume = buffer.readUByte()
            if (volumeUnadaptableBefore != instrumentSoundEffect || previousIsNpc != isNpc || walk != walkingSoundEffectId || teleport != teleportingSoundEffectId || def != defaultSoundEffectId || run != runningSoundEffectId || ambient != ambientSoundVolume) {
                createPlayerAmbientSound(player = this)
            }
        } else {
            AmbientSound.unlinkPlayerSound(player = this)
        }
        if (playerAppearance == null) {
            playerAppearance = PlayerAppearance()
        }
        // The morph and recolour indices from before this update are read here, because
        // setAppearance replaces them.
        val morphedIdLastCycle: Int = playerAppearance!!.morphism
        val typeRecolorDst: IntArray? = playerAppearance!!.recolorDstIndices
        playerAppearance!!.setAppearance(
            getCurrentRenderAnimation(),
            bodyAppearances,
            meshModifiers,
            staticRecolorDst,
            male == 1.toByte(),
            morphism = currentMorphId
        )
        // A changed morph may change the size, so the entity is placed again at its tile centre
        // plus any fine offset of slot 0: tile 10 at size 2 gives 5120 + 512 = 5632.
        if (currentMorphId != morphedIdLastCycle) {
            val absolutePosition2: Vector3 = Vector3Pool.vector3From(absolutePosition.coords)
            absolutePosition2.x = ((movementBaseX[0] shl 9) + (getSize() shl 8) + fineStepOffsetX(index = 0)).toFloat()
            absolutePosition2.z = ((movementBaseY[0] shl 9) + (getSize() shl 8) + fineStepOffsetY(index = 0)).toFloat()
            setBasePosition(absolutePosition2)
            absolutePosition2.pushVectorStack()
        }
        // For the local player, any change among the recolour indices resets the item recolour
        // cache.
        if (playerIndex == PlayerUpdate.myPlayerIndex && typeRecolorDst != null) {
            val size_ = staticRecolorDst.size
            for (i in 0 until size_) {
                if (staticRecolorDst[i] != typeRecolorDst[i]) {
                    TypeLists.OBJ!!.resetRecolorCache()
                    break
                }
            }
        }
        if (particleSystem != null) {
            val particleSystem: ParticleSystem = particleSystem!!
            particleSystem.onEntityUpdate()
        }
        // A moving sequence that the new body type does not accept as a stand animation is
        // stopped.
        if (movingSequence.hasType() && movingSequence.hasType) {
            val basType: BasType = getBastype()
            if (!basType.isStandAnimation(moveAnim = movingSequence.id)) {
                movingSequence.update(-1)
                movingSequence.hasType = false
            }
        }
    }

    public override fun hasTileShadow(): Boolean {
        return false
    }

    /**
     * Draws the player. It builds the body with mask 2048 as a memo-eligible draw and eases the
     * ground offset toward the floor decoration underneath. It draws the shadow and, for the local
     * player, hint arrows with the matrix translated by -20 minus that offset, then draws the body
     * models at -5 minus that offset. The result is null only when no body model could be built.
     */
    public override fun draw(activeToolkit: AbstractToolkit): RenderedEntity? {
        if (playerAppearance == null || !getAnimatedBodyModel(toolkit = activeToolkit, initialFunctionMask = 2048, forDraw = true)) {
            return null
        }
        val renderingMatrix: Matrix43 = activeToolkit.getRenderingMatrix()
        val projectionMatrix: Matrix43 = projectionMatrix
        val absolute: CoordinateSpace = absolutePosition
        val rotation: Int = yaw.rotation
        val scene: Scene = this.scene!!
        // Tile indices are the absolute position shifted right by 9, one tile per 512 units.
        val occupiedTile: Tile? = scene.tiles[plane.toInt()][absolute.coords.x.toInt() shr 9][absolute.coords.z.toInt() shr 9]
        if (occupiedTile != null && occupiedTile.groundDecoration != null) {
            val groundDecoration: AbstractGroundDecoration = occupiedTile.groundDecoration!!
            easeGroundContouredOffset(groundDecoration.floorOffsetY.toInt())
        } else {
            easeGroundContouredOffset(0)
        }
        renderingMatrix.copyFrom(projectionMatrix)
        renderingMatrix.translate(0.0f, (-20 - groundContouredOffsetY).toFloat(), 0.0f)
        var renderedEntity: RenderedEntity? = null
        hasPreferedPriorities = false
        val preferences: GamePreferences = PreferenceManager.preferences!!
        val characterShadows: CharacterShadowPreference = preferences.characterShadows!!
        // Shadows draw only when the shadow preference is 1, the body type renders shadows, and
        // the player is either not morphed or morphed into a shadowed NPC type.
        if (characterShadows.getValue() == 1) {
            val bastype: BasType = getBastype()
            if (bastype.rendersShadow) {
                val playerAppearance: PlayerAppearance = playerAppearance!!
                if (playerAppearance.morphism == -1 || TypeLists.NPC!!.list(playerAppearance.morphism).shadowed) {
                    // The shadow model is memoised against the body's pose key.
                    val shadowSequence: Sequence? = if (currentSequence.hasType() && currentSequence.hasSpeed()) currentSequence else null
                    // Unlike the body, the shadow takes the sequence with speed, and it prefers
                    // the moving sequence on the same terms.
                    val shadowMovement: MovingSequence? = if (movingSequence.hasType() && (!movingSequence.hasType || shadowSequence == null)) movingSequence else null
                    val shadowSeq: Sequence? = shadowMovement ?: shadowSequence
                    val body: Model? = models[0]
                    val memoHolder: ShadowMemo = shadowMemo
                    val frameKey: Long = currentPoseKey
                    // The shadow key holds its own inputs plus the body's x and z extents, so a
                    // change in the body's outline misses the memo.
                    val extra = shadowKey.reset().add(rotateX).add(rotateZ).add(translateY).add(shadowSeq)
                        .add(body?.minX ?: 0).add(body?.maxX ?: 0).add(body?.minZ ?: 0).add(body?.maxZ ?: 0)
                    // A zero pose key means the body was not memoised this frame, so the shadow
                    // memo is emptied and the shadow is built fresh.
                    val shadowModel = if (frameKey == 0L) {
                        memoHolder.model = null
                        memoHolder.key = 0L
                        PoseMemo.shadowIneligible++
                        PathingEntity.getAnimatedShadowModel(activeToolkit, rotateX, rotateZ, translateY, 1, body, 0, 0, 160, 240, shadowSeq, if (currentPoseKey != 0L) shadowCopies else null)
                    } else {
                        val key = extra.add(frameKey).value()
                        val cached = memoHolder.model
                        if (cached != null && key == memoHolder.key) {
                            PoseMemo.shadowHits++
                            cached
                        } else {
                            PoseMemo.shadowMisses++
                            PathingEntity.getAnimatedShadowModel(
                                activeToolkit,
                                rotateX,
                                rotateZ,
                                translateY,
                                1,
                                body,
                                0,
                                0,
                                160,
                                240,
                                shadowSeq,
                                if (currentPoseKey != 0L) shadowCopies else null
                            ).also { fresh ->
                                if (fresh != null) {
                                    PoseMemo.carryGeometry(src = memoHolder.model, dst = fresh)
                                }
                                memoHolder.model = fresh
                                // The key is stored only together with a model, so a failed build
                                // can never be hit later.
                                memoHolder.key = if (fresh != null) key else 0L
                            }
                        }
                    }
                    if (shadowModel != null) {
                        // The shadow draws into one extra bounding-box slot past the models, at
                        // index models.size.
                        if (boundingBoxPolygons != null) {
                            if (boundingBoxPolygons!!.size < models.size + 1) {
                                setupBoundingBox(models.size + 1)
                            }
                        } else {
                            setupBoundingBox(models.size + 1)
                        }
                        renderedEntity = RenderedEntityCache.generate(true)
                        hasPreferedPriorities = true
                        activeToolkit.setDepthBuffering(false)
                        shadowModel.drawMatrixThreaded(
                            renderingMatrix,
                            boundingBoxPolygons!![models.size],
                            0
                        )
                        activeToolkit.setDepthBuffering(true)
                    }
                }
            }
        }
        if (this == PlayerUpdate.MY_PLAYER!!) {
            // Hint arrows draw only from the local player, last slot first.
            for (i in PlayerUpdate.HINT_ARROWS.indices.reversed()) {
                val hintArrow: HintArrow? = PlayerUpdate.HINT_ARROWS[i]
                if (hintArrow != null && hintArrow.modelId != -1) {
                    if (hintArrow.targetType == 1) {
                        val objectNode: ObjectNode? = Client.NPC_MAP.get(key = hintArrow.targetIndex) as ObjectNode?
                        if (objectNode != null) {
                            val npcEntity: NpcEntity = objectNode.value as NpcEntity
                            val coords: Vector3 = npcEntity.absolutePosition.coords
                            val abs: Vector3 = Vector3Pool.delta(coords, PlayerUpdate.MY_PLAYER!!.absolutePosition.coords)
                            val absX: Int = abs.x.toInt()
                            val absY: Int = abs.z.toInt()
                            // 92160000 is 9600 squared, so these arrows show up to 9600 units
                            // away, which is 18.75 tiles of 512.
                            drawHint(toolkit = activeToolkit, hintMatrix = renderingMatrix, x = absX.toLong(), y = absY.toLong(), fileId = hintArrow.modelId, hintDimension = 92160000L)
                        }
                    }
                    if (hintArrow.targetType == 2) {
                        val abs: Vector3 = PlayerUpdate.MY_PLAYER!!.absolutePosition.coords
                        val hintDrawX: Int = hintArrow.x - abs.x.toInt()
                        val hintDrawY: Int = hintArrow.y - abs.z.toInt()
                        // A coordinate arrow's range is its distance in tiles times 512, squared:
                        // a distance of 10 gives 5120 squared, which is 26214400.
                        var hintDimension: Long = (hintArrow.distance shl 9).toLong()
                        hintDimension *= hintDimension
                        drawHint(toolkit = activeToolkit, hintMatrix = renderingMatrix, x = hintDrawX.toLong(), y = hintDrawY.toLong(), fileId = hintArrow.modelId, hintDimension = hintDimension)
                    }
                    // Player targets are bounds-checked against the players array before lookup.
                    if (hintArrow.targetType == 10 && hintArrow.targetIndex >= 0 && hintArrow.targetIndex < PlayerUpdate.players.size) {
                        val player: PlayerEntity? = PlayerUpdate.players[hintArrow.targetIndex]
                        if (player != null) {
                            val coords: Vector3 = player.absolutePosition.coords
                            val delta: Vector3 = Vector3Pool.delta(coords, PlayerUpdate.MY_PLAYER!!.absolutePosition.coords)
                            val x: Int = delta.x.toInt()
                            val y: Int = delta.z.toInt()
                            drawHint(toolkit = activeToolkit, hintMatrix = renderingMatrix, x = x.toLong(), y = y.toLong(), fileId = hintArrow.modelId, hintDimension = 92160000L)
                        }
                    }
                }
            }
        }
        // The matrix is reset before the body so the shadow's -20 offset does not carry over.
        renderingMatrix.copyFrom(projectionMatrix)
        renderingMatrix.translate(0.0f, (-5 - groundContouredOffsetY).toFloat(), 0.0f)
        // Runs only when the render.playerydiag system property is set, and prints a line only
        // when it differs from the last one.
        if (PLAYER_Y_DIAG && this == PlayerUpdate.MY_PLAYER!!) {
            val body: Model? = models[0]
            val line = "cyc=${Client.cycles} a=%.2f".format(GameShell.renderPulseAlpha) +
                " baseY=${basePosition.coords.y} prevY=$interpPrevY cap=$interpCaptureCycle" +
                " projY=${projectionMatrix.yD} renderY=${renderingMatrix.yD}" +
                " contour=$groundContouredOffsetY tY=$translateY rX=$rotateX rZ=$rotateZ" +
                " hit=$lastPoseWasHit minY=${body?.minY} maxY=${body?.maxY} plane=$plane" +
                " tile=(${absolute.coords.x.toInt() shr 9},${absolute.coords.z.toInt() shr 9})"
            if (line != playerYDiagLast) {
                playerYDiagLast = line
                System.err.println("[PlayerY] $line")
            }
        }
        // Bounding-box slots grow to at least one per model; they are never shrunk here.
        if (boundingBoxPolygons != null) {
            if (boundingBoxPolygons!!.size < models.size) {
                setupBoundingBox(models.size)
            }
        } else {
            setupBoundingBox(models.size)
        }
        if (renderedEntity == null) {
            renderedEntity = RenderedEntityCache.generate(true)
        }
        updateParticles(toolkit = activeToolkit, models, renderingMatrix, false)
        for (index in models.indices) {
            if (models[index] != null) {
                // The local player's models pass 1 as the last draw argument; other players pass
                // 0.
                models[index]!!.drawMatrixThreaded(
                    renderingMatrix,
                    boundingBoxPolygons!![index],
                    if (this == PlayerUpdate.MY_PLAYER!!) 1 else 0
                )
            }
        }
        if (particleSystem != null) {
            val particleSystem: ParticleSystem = particleSystem!!
            val particles: ParticleWrapper = particleSystem.getAllParticles()
            activeToolkit.renderParticles(particles)
        }
        recordHull(models)
        ActorGeometry.capture(this, models, renderingMatrix, this, activeToolkit)
        SmokeTest.drawn(this, models)
        // Layer accounting is folded into hasPreferedPriorities, and every slot is cleared so the
        // next pass starts empty.
        for (index in models.indices) {
            if (models[index] != null) {
                hasPreferedPriorities = hasPreferedPriorities or models[index]!!.accountForLayers()
            }
            models[index] = null
        }
        drawCycle = Client.timesSceneRendered
        return renderedEntity
    }

    /**
     * Overhead text always shows under public filter 0 or 3. Under filter 1 it shows only when
     * displayName is on the friend list, and under any other filter it never shows.
     */
    public override fun getHintDetails(): HintDetails? {
        if (hintDetails == null || hintDetails!!.text == null) {
            return null
        }
        if (ChatBox.PUBLIC_FILTER == 0 || ChatBox.PUBLIC_FILTER == 3 || ChatBox.PUBLIC_FILTER == 1 && FriendList.contains(displayName)) {
            return hintDetails
        }
        return null
    }

    companion object {
        /**
         * A one-shot guard: once it is set, uploadScene does nothing.
         */
        @JvmField
        public var sceneUploaded: Boolean = false

        /** Title enum ids per title slot (-1 for none), male and female, from the map defaults. */
        @JvmField
        public var defaultTitleEnumIds: IntArray? = null

        @JvmField
        public var femaleTitleEnumIds: IntArray? = null
        private const val NEVER_CAPTURED: Int = -1

        /** Sprint-stop brakes cached by entry frame. */
        private val sprintStopBrakes = arrayOfNulls<Brake>(size = 32)
        /**
         * Read once, when the class loads.
         */
        private val PLAYER_Y_DIAG: Boolean = System.getProperty("render.playerydiag") != null
        private var playerYDiagLast: String = ""

        /**
         * Hint meshes are cached as models by file id. Each call works on model.copy of the cached
         * model, then applies only the nonzero rotations and translation.
         */
        @JvmStatic
        public fun createPlayerHint(
            toolkit: AbstractToolkit,
            rotationY: Int,
            rotationX: Int,
            rotationZ: Int,
            translateY: Int,
            fileId: Int
        ): Model? {
            var model: Model? = HintArrow.hintCache.get(uid = fileId.toLong()) as Model?
            val modelFlags: Short = 2055
            if (model == null) {
                val mesh: Mesh = Mesh.fromResource(Resource.MODEL!!, fileId) ?: return null
                // Meshes below version 13 are upscaled before the model is made.
                if (mesh.version < 13) {
                    mesh.upscale()
                }
                model = toolkit.createModel(mesh = mesh, modelFlags.toInt(), HintArrow.hintPreferenceFlags, 64, 768)
                HintArrow.hintCache.put(model, fileId)
            }
            model = model.copy(6.toByte(), modelFlags.toInt(), true)
            if (rotationY != 0) {
                model!!.yaxisRotateWithoutNormals(rotationY)
            }
            if (rotationX != 0) {
                model!!.xaxisRotateWithoutNormals(rotationX)
            }
            if (rotationZ != 0) {
                model!!.zaxisRotateWithoutNormals(rotationZ)
            }
            if (translateY != 0) {
                model!!.translate(0, translateY, 0)
            }
            return model
        }

        /**
         * Reloads the player's existing ambient sound if there is one; otherwise it creates one at
         * the player's plane and newest tile.
         */
        @JvmStatic
        public fun createPlayerAmbientSound(player: PlayerEntity) {
            val ambientSound: AmbientSound? = AmbientSound.PLAYER_AMBIENT_SOUNDS.get(player.playerIndex)
            if (ambientSound == null) {
                AmbientSound.createAmbientSoundEffect(player.plane.toInt(), player.movementBaseX[0], player.movementBaseY[0], 0, null, null, player = player)
            } else {
                ambientSound.load()
            }
        }

        /**
         * Uploads the surface tiles and, when present, the water tiles of the current scene.
         */
        @JvmStatic
        public fun uploadScene() {
            if (!sceneUploaded) {
                val scene: Scene = Resource.mapRegion!!.scene!!
                MapRegion.upload(mapRegionTiles = scene.surfaceTiles)
                val scene2: Scene = Resource.mapRegion!!.scene!!
                if (scene2.waterTiles != null) {
                    val scene3: Scene = Resource.mapRegion!!.scene!!
                    MapRegion.upload(mapRegionTiles = scene3.waterTiles)
                }
                sceneUploaded = true
            }
        }

        /** The brake for a sprint stop entered at [entryFrame], built from the first sprint-stop
         * clip and cached; null when there is no such clip. */
        private fun sprintStopBrake(entryFrame: Int): Brake? {
            // Clamped to 0..31 to match the 32 cache slots.
            val frame: Int = entryFrame.coerceIn(0, 31)
            val known: Brake? = sprintStopBrakes[frame]
            if (known != null) {
                return known
            }
            // When there is no sprint-stop clip, nothing is cached, so the lookup is tried again
            // on the next call.
            val clip: TransitionClip = MotionClips.sprintStops.firstOrNull() ?: return null
            // The entry is capped at the clip's settle frame. With settle 12, entries 12 through
            // 31 build the same brake, each cached in its own slot.
            val entry: Double = min(frame.toDouble(), clip.settle.toDouble())
            val brake = Brake(
                clip.brakingDistance(entry),
                { covered -> clip.paceFrom(entry, covered) },
            )
            sprintStopBrakes[frame] = brake
            return brake
        }
    }
}
