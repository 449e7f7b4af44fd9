package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystem
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.QuaternionPool
import com.allabex.game.runetek5.math.Vector3Pool
import com.allabex.game.runetek5.movement.CoordinateSpace
import com.allabex.game.runetek5.movement.combat.ShotFlight
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.MathUtils

import kotlin.jvm.JvmField
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Represents a graphic that is launched towards a target
 */
class Projectile : AbstractInteractiveEntity {
    @JvmField
    val cycleToSpawnAt: Int

    @JvmField
    var cyclesUntilDisappear: Int

    @JvmField
    var entityLockOn: Int
    @JvmField
    var endHeight: Int
    // Per-cycle horizontal step and the vertical motion terms of the flight.
    var stepX = 0.0
    var stepZ = 0.0
    var horizontalSpeed = 0.0
    var verticalSpeed = 0.0
    var verticalAcceleration = 0.0

    var hasAlpha = false
    var projectileMinY = 0
    var particleSystem: ParticleSystem? = null
    var animating = false

    @JvmField
    var holder: Holder? = null
    var held = false
        private set
    var launched = false
        private set

    /** Position the projectile is currently aiming at. */
    @JvmField
    var aimX = 0
    @JvmField
    var aimZ = 0
    var dropped = false
        private set

    /** Slope by which the flight clears the chord to the target; NaN when not used. */
    @JvmField
    var chordSlope = Double.NaN

    private var placedOnce = false
    private var launchX = 0.0f
    private var launchZ = 0.0f
    private var placedCycle = -1

    /** True between launch() and the first animate() step after it. */
    private var launchFrame = false

    /** Spot animation id of this projectile. */
    val gfxId: Int
    val angle: Int
    val slope: Int
    val entitySource: Int
    val startHeight: Int
    val adjustToTerrain: Boolean
    val matrixIndex: Int
    val sequence: Sequence
    /**
     * Latest projectile movement delta for smooth render interpolation.
     */
    private var pulseDeltaX = 0f
    private var pulseDeltaY = 0f
    private var pulseDeltaZ = 0f
    private var pulseDeltaCycle = 0

    /**
     * Reused smooth-display state for [getProjectionMatrix], avoiding per-frame allocation.
     */
    private val interpolatedSpace: CoordinateSpace
    private val interpolatedMatrix: Matrix43

    /** Create a projectile or graphic at a raw height above the terrain at the origin tile. */
    constructor(
        scene: Scene,
        spotAnimId: Int,
        fromPlane: Int,
        toPlane: Int,
        localX: Int,
        localY: Int,
        startHeight: Int,
        startTime: Int,
        endTime: Int,
        angle: Int,
        slope: Int,
        entitySource: Int,
        entityLockOn: Int,
        endHeight: Int,
        useTerrainHeight: Boolean,
        matrixIndex: Int
    ) : super(
        scene, fromPlane, toPlane, localX,
        MapRegion.tileheightForAbsolutePosition(localX, localY, fromPlane) - startHeight, localY,
        localX shr 9, localX shr 9, localY shr 9, localY shr 9, false, 0.toByte()
    ) {
        gfxId = spotAnimId
        cycleToSpawnAt = startTime
        cyclesUntilDisappear = endTime
        this.angle = angle
        this.slope = slope
        this.entitySource = entitySource
        this.entityLockOn = entityLockOn
        this.startHeight = startHeight
        this.endHeight = endHeight
        adjustToTerrain = useTerrainHeight
        animating = false
        this.matrixIndex = matrixIndex
        val spotAnimType = TypeLists.SPOT_ANIM!!.list(this.gfxId)
        val sequenceId = spotAnimType.sequenceId
        sequence = EntitySequence(this)
        sequence.update(sequenceId)
        setupBoundingBox(1)
        pulseDeltaCycle = -1
        interpolatedSpace = CoordinateSpace()
        interpolatedMatrix = Matrix43()
    }

    /** Aim at the entity's position, led by its last movement step while the projectile is launched. */
    fun lockOnAim(entity: PathingEntity) {
        val targetPosition = entity.absolutePosition.coords
        val dx = targetPosition.x - entity.interpPrevX
        val dz = targetPosition.z - entity.interpPrevZ
        // Lead only while the entity's movement was captured within the last cycle.
        val leadSteps = if (launched && Client.cycles - entity.interpCaptureCycle <= 1) {
            ShotFlight.leadSteps(dx.toDouble(), dz.toDouble(), cyclesUntilDisappear - Client.cycles)
        } else {
            0.0
        }
        aimX = (targetPosition.x + dx * leadSteps).toInt()
        aimZ = (targetPosition.z + dz * leadSteps).toInt()
    }

    /** Interpolate the render position between cycles when smooth entity movement is enabled. */
    override fun getProjectionMatrix(): Matrix43 {
        // alpha is the fraction of the current cycle that has rendered. At 1.0, or when no
        // movement delta was recorded this cycle, the logical position is drawn as is.
        val alpha = GameShell.renderPulseAlpha
        if (!Client.smoothEntityMovement || alpha >= 1.0f || this.pulseDeltaCycle != Client.cycles) {
            return super.getProjectionMatrix()
        }

        val space = this.absolutePosition
        // The drawn position is pulled back along the last per-cycle delta. With alpha 0.25 and a
        // delta of 8, it is drawn 6 units behind the logical position.
        val backtrack = 1.0f - alpha

        // The reused space and matrix avoid allocation, but the returned matrix is overwritten by
        // the next call.
        this.interpolatedSpace.copy(space)
        this.interpolatedSpace.coords.set(
            space.coords.x - this.pulseDeltaX * backtrack,
            space.coords.y - this.pulseDeltaY * backtrack,
            space.coords.z - this.pulseDeltaZ * backtrack
        )

        this.interpolatedMatrix.fromCoordinateSpace(this.interpolatedSpace)

        return this.interpolatedMatrix
    }

    override fun disregardTextureMovement(): Boolean {
        return false
    }

    /** Update logic when entity is cycled. */
    fun cycle() {
        // Read the holder once into a local. hold() may replace or clear this.holder itself, and
        // the identity checks below test for that.
        val holder = this.holder
        if (holder != null) {
            // The projectile counts as held only if hold() returns true and the same holder is
            // still attached. If hold() swapped in another holder, that holder is kept and asked
            // on the next cycle.
            if (holder.hold(this, Client.cycles) && this.holder === holder) {
                held = true
                return
            }
            // Detach only the holder that just declined; a holder installed during hold() stays.
            if (this.holder === holder) {
                this.holder = null
            }
            held = false
            // A holder installed during hold() stays attached and is asked on the next cycle.
            if (this.holder != null) {
                return
            }
            // A holder that lets go before launch() was ever called makes the projectile expire
            // instead of flying unaimed.
            if (!launched) {
                drop()
                return
            }
        }

        // Launched and dropped projectiles no longer follow their source; launch() and drop() set
        // their own motion.
        if (launched || dropped) {
            return
        }

        // Until the projectile first animates, it follows its source entity.
        if (animating || entitySource == 0) {
            return
        }

        var sourceEntity: Any? = null

        // Stage 4 resolves the source as a 1-based cutscene entity index. Otherwise a negative
        // entitySource is player index -entitySource - 1, so -1 is player 0, and a positive one is
        // NPC index entitySource - 1.
        if (Client.MAP_LOADING_STAGE == 4) {
            val cutsceneEntities = CutsceneTypeList.CUTSCENE_ENTITIES
            val entityIndex = entitySource - 1
            sourceEntity = cutsceneEntities!![entityIndex].getEntity()
        } else if (entitySource < 0) {
            val playerIndex = -entitySource - 1
            if (playerIndex == PlayerUpdate.myPlayerIndex) {
                sourceEntity = PlayerUpdate.MY_PLAYER!!
            } else {
                sourceEntity = PlayerUpdate.players[playerIndex]
            }
        } else {
            val npcIndex = entitySource - 1
            val npcNode = Client.NPC_MAP[npcIndex] as ObjectNode?
            if (npcNode != null) {
                sourceEntity = npcNode.value
            }
        }

        // If we found a valid entity, calculate its new position
        if (sourceEntity != null) {
            // Every branch above yields a PathingEntity or leaves sourceEntity null, which this
            // cast relies on.
            val sourceCoords = (sourceEntity as PathingEntity).absolutePosition.coords
            
            // 1. Snap X/Z to the new entity position
            setBasePosition(
                sourceCoords.x, 
                (MapRegion.tileheightForAbsolutePosition(
                    sourceCoords.x.toInt(), 
                    sourceCoords.z.toInt(), 
                    plane
                ) - startHeight).toFloat(), 
                sourceCoords.z
            )

            // 2. Apply the source's BAS offsets for this matrix index
            if (matrixIndex >= 0) {
                val basType = sourceEntity.getBastype()
                var offsetX = 0
                var offsetZ = 0

                // Check standard offsets
                if (basType.objVerticeTransformations != null && basType.objVerticeTransformations!![matrixIndex] != null) {
                    val t = basType.objVerticeTransformations!![matrixIndex]!!
                    offsetX += t[0]
                    offsetZ += t[2]
                }

                // Check projection offsets
                if (basType.projectionOffset != null && basType.projectionOffset!![matrixIndex] != null) {
                    val t = basType.projectionOffset!![matrixIndex]!!
                    offsetX += t[0]
                    offsetZ += t[2]
                }

                if (offsetX != 0 || offsetZ != 0) {
                    // Rotate the local offset by the entity's yaw
                    val baseYaw = sourceEntity.yaw.rotation // Angle is 0-16383
                    var rotationAngle = baseYaw // Default to main yaw

                    // Use the equipment rotation for this index when one is set
                    if (sourceEntity.equipmentRotations != null && sourceEntity.equipmentRotations!![matrixIndex] != -1) {
                        rotationAngle = sourceEntity.equipmentRotations!![matrixIndex]
                    }

                    // The angle is made relative to the base yaw and wrapped into the 0..16383
                    // range that the SINE and COSINE tables cover. For example, 100 - 16000 gives
                    // 484.
                    rotationAngle = (rotationAngle - baseYaw) and 0x3FFF
                    val sine = MathUtils.SINE[rotationAngle]
                    val cosine = MathUtils.COSINE[rotationAngle]
                    // The tables are fixed point scaled by 16384, so shr 14 brings the product
                    // back to world units. At angle 0 (cosine 16384, sine 0) the offset is
                    // unchanged.
                    val transformedX = (sine * offsetZ + offsetX * cosine) shr 14
                    val transformedZ = (offsetZ * cosine - sine * offsetX) shr 14
                    // The vector is taken from the pool and returned with pushVectorStack() once
                    // the position is set, so it must not be used after that.
                    val rotatedOffset = Vector3Pool.vector3From(absolutePosition.coords)
                    rotatedOffset.x += transformedX.toFloat()
                    rotatedOffset.z += transformedZ.toFloat()

                    setBasePosition(rotatedOffset)
                    rotatedOffset.pushVectorStack()
                }
            }
        }
    }

    override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
        return null
    }

    fun start(x: Int, z: Int, y: Int, currentCycle: Int) {
        if (held || dropped) {
            return
        }

        // Apply XZ slope
        val position = Vector3Pool.vector3From(absolutePosition.coords)
        // The slope offset and terrain snap apply only once, before the first animate() step and
        // before launch. This moves the start point slope units towards the target.
        if (!animating && !launched) {
            val deltaX = x - position.x
            val deltaZ = z - position.z

            val horizontalDistance = sqrt((deltaZ * deltaZ + deltaX * deltaX).toDouble()).toFloat()
            // A target directly overhead has no horizontal direction, so the offset is skipped
            // rather than dividing by zero.
            if (horizontalDistance != 0.0f) {
                position.x += slope * deltaX / horizontalDistance
                position.z += slope * deltaZ / horizontalDistance
            }

            if (adjustToTerrain) {
                position.y = (MapRegion.tileheightForAbsolutePosition(position.x.toInt(), position.z.toInt(), plane)
                        - startHeight).toFloat()
            }

            setBasePosition(position)
        }

        // Calculate base motion
        val totalTime: Double =
            if (launched) {
                ShotFlight.reaimCycles(Client.animatingStep, launchFrame, currentCycle, cyclesUntilDisappear).toDouble()
            } else {
                (cyclesUntilDisappear + 1).toDouble() - currentCycle
            }
        val deltaX = (x - position.x).toDouble()
        val deltaZ = (z - position.z).toDouble()
        stepX = deltaX / totalTime
        stepZ = deltaZ / totalTime
        horizontalSpeed = sqrt(stepZ * stepZ + stepX * stepX)

        val targetY = y.toDouble()

        if (!chordSlope.isNaN() && launched) {
            // Re-aim in flight from the launch point towards the moved target.
            val remainingHorizontal = hypot(deltaX, deltaZ).toFloat()
            val traversedHorizontal = hypot(
                (position.x - launchX).toDouble(), (position.z - launchZ).toDouble()
            ).toFloat()
            ShotFlight.reaimVertical(
                targetY - position.y, totalTime, remainingHorizontal.toDouble(),
                traversedHorizontal.toDouble(), chordSlope, VERTICAL
            )
            // VERTICAL is shared scratch space filled by ShotFlight. Its values are copied out
            // right after each call, before any other call overwrites them.
            verticalSpeed = VERTICAL[0]
            verticalAcceleration = VERTICAL[1]
        } else if (!chordSlope.isNaN()) {
            // Chord-based arc: derive the vertical speed from the chord slope unless already animating.
            if (!animating) {
                verticalSpeed = chordVerticalSpeed(targetY - position.y, totalTime)
            }
            // The acceleration comes from rise = v*t + a*t^2/2 solved for a, so the arc ends
            // exactly at y after totalTime cycles. Y is height subtracted from the terrain, so a
            // negative verticalSpeed climbs.
            verticalAcceleration = ((y - position.y) - verticalSpeed * totalTime) * 2.0 /
                    (totalTime * totalTime)
        } else if (angle != -1) {
            // Fixed-angle arc.
            if (!animating) {
                // 0.02454369 is 2π/256, so angle is measured in 256ths of a turn. Once animating,
                // the current vertical speed is kept, and only the acceleration is re-solved
                // towards the moved target.
                verticalSpeed = -horizontalSpeed * tan(0.02454369 * angle)
            }
            verticalAcceleration = ((y - position.y) - verticalSpeed * totalTime) * 2.0 /
                    (totalTime * totalTime)
        } else {
            // With no angle and no chord slope, the projectile moves in a straight line at a
            // constant vertical speed.
            verticalSpeed = (y - position.y) / totalTime
        }

        position.pushVectorStack()
    }

    /** Vertical launch speed for the given chord rise over the given cycles, using the current
     * horizontal speed and the projectile's chord slope. */
    private fun chordVerticalSpeed(chordRise: Double, totalCycles: Double): Double {
        // Returns only the speed. The caller re-derives the acceleration with its own formula.
        ShotFlight.vertical(chordRise, totalCycles, horizontalSpeed, chordSlope, VERTICAL)
        return VERTICAL[0]
    }

    /** Position the projectile at an arbitrary 3D location with the supplied launch direction. */
    fun place(x: Double, y: Double, z: Double, dirX: Double, dirY: Double, dirZ: Double) {
        val space = CoordinateSpace(absolutePosition)
        val previousX = space.coords.x
        val previousY = space.coords.y
        val previousZ = space.coords.z
        space.coords.x = x.toFloat()
        space.coords.y = y.toFloat()
        space.coords.z = z.toFloat()
        val horizontal = sqrt(dirX * dirX + dirZ * dirZ)
        space.quaternion.rotate(1.0f, 0.0f, 0.0f, atan2(dirY, horizontal).toFloat())
        val yaw = QuaternionPool.newQuaternion()
        // Yaw is measured from +Z towards +X and turned by π so the model faces along its
        // direction of travel. The same convention is used in animate().
        yaw.rotate(0.0f, 1.0f, 0.0f, atan2(dirX, dirZ).toFloat() - 3.14159265f)
        space.quaternion.multiply(yaw)
        yaw.store()
        setAbsolutePosition(space)
        // The first placement has no previous position, so the per-cycle delta starts at zero.
        // Later placements divide the movement by the cycles elapsed, at least 1, so a skipped
        // cycle does not double the drawn speed.
        if (!this.placedOnce) {
            pulseDeltaX = 0.0f; pulseDeltaY = 0.0f; pulseDeltaZ = 0.0f
            this.placedOnce = true
            pulseDeltaCycle = Client.cycles
        } else if (this.placedCycle != Client.cycles) {
            val elapsed = (Client.cycles - this.placedCycle).coerceAtLeast(1)
            pulseDeltaX = (space.coords.x - previousX) / elapsed
            pulseDeltaY = (space.coords.y - previousY) / elapsed
            pulseDeltaZ = (space.coords.z - previousZ) / elapsed
            pulseDeltaCycle = Client.cycles
        }
        this.placedCycle = Client.cycles
        // Placing marks the projectile held, so cycle(), start() and animate() leave its position
        // alone until launch() or drop().
        held = true
    }

    /** Release a held projectile towards its target. */
    fun launch(x: Int, z: Int, y: Int, lockOn: Int, endCycle: Int, slope: Double, cycle: Int) {
        holder = null
        held = false
        launched = true
        entityLockOn = lockOn
        cyclesUntilDisappear = endCycle
        this.chordSlope = slope
        // This flag makes the first animate() after launch take its step count from ShotFlight for
        // the launch frame; animate() then clears it.
        this.launchFrame = true
        val position = absolutePosition.coords
        // Clamped to 1 so a launch at or after endCycle still divides by a positive count and
        // arrives at the target on the next step.
        val remainingCycles = (endCycle - cycle).coerceAtLeast(1).toDouble()
        launchX = position.x
        launchZ = position.z
        stepX = (x - position.x) / remainingCycles
        stepZ = (z - position.z) / remainingCycles
        horizontalSpeed = sqrt(stepZ * stepZ + stepX * stepX)
        verticalSpeed = chordVerticalSpeed(y.toDouble() - position.y, remainingCycles)
        verticalAcceleration = ((y - position.y) - verticalSpeed * remainingCycles) * 2.0 /
                (remainingCycles * remainingCycles)
    }

    /** Release a held projectile and expire it on the current frame. */
    fun drop() {
        holder = null
        held = false
        dropped = true
        // Setting the end one cycle in the past makes the projectile already expired, and draw()
        // returns null from now on.
        cyclesUntilDisappear = Client.cycles - 1
    }

    /** Return the minimum y coordinate of this entity's bounding box. */
    override fun getMinY(): Int = projectileMinY

    /**
     * Generate a render node for this entity.
     *
     * @return a node containing render info, or null if the node can't be rendered.
     */
    override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
        if (dropped) {
            return null
        }

        // Drawing asks for the model with mask 2048; particleCycle() uses 0.
        val gfxModel = generateGfxModel(toolkit, 2048) ?: return null
        val projectionMatrix = getProjectionMatrix()
        updateParticles(toolkit, gfxModel, projectionMatrix)

        val renderedObject = RenderedEntityCache.generate(false)
        gfxModel.drawMatrixThreaded(projectionMatrix, boundingBoxPolygons!![0], 0)

        if (particleSystem != null) {
            toolkit.renderParticles(particleSystem!!.allParticles)
        }

        hasAlpha = gfxModel.accountForLayers()
        // The value is read and discarded.
        gfxModel.getSize3d()
        projectileMinY = gfxModel.getMinY()

        return renderedObject
    }

    /** Update particle state for this entity. */
    override fun particleCycle(toolkit: AbstractToolkit) {
        val gfxModel = generateGfxModel(toolkit, 0)
        if (gfxModel != null) {
            val projectionMatrix = getProjectionMatrix()
            projectileMinY = gfxModel.getMinY()
            gfxModel.getSize3d()
            updateParticles(toolkit, gfxModel, projectionMatrix)
        }
    }

    /** Update the tile bounds from the absolute position. */
    override fun calculatePosition() {
        val position = absolutePosition.coords
        // One tile is 512 units, the same shift by 9 the constructor uses. Projectiles always
        // occupy a single tile.
        startX = (position.x / 512.0f).toInt().toShort()
        endX = startX
        startZ = (position.z / 512.0f).toInt().toShort()
        endZ = startZ
    }

    /**
     * Update particle light sources and attached particle systems for this graphic model.
     *
     * @param gfxModel The graphic animated model.
     * @param projectionMatrix The matrix that takes the entity coordinates into world absolute coordinates.
     */
    fun updateParticles(toolkit: AbstractToolkit, gfxModel: Model, projectionMatrix: Matrix43) {
        gfxModel.updateParticlePosition(projectionMatrix)

        val emissiveTriangles = gfxModel.getEmissiveTriangles()
        val effectiveVertices = gfxModel.getEffectiveVertices()

        // A new system is taken only when the model actually emits particles, and it replaces a
        // disabled one.
        if ((particleSystem == null || particleSystem!!.isDisabled) && (emissiveTriangles != null || effectiveVertices != null)) {
            particleSystem = ParticleSystem.get(Client.cycles, true)
        }

        if (particleSystem != null) {
            particleSystem!!.performCycle(toolkit, Client.cycles.toLong(), emissiveTriangles as Array<com.allabex.game.runetek5.graphics.model.particle.EmissiveTriangle?>?, effectiveVertices as Array<com.allabex.game.runetek5.graphics.model.particle.EffectiveVertex?>?)
            particleSystem!!.setLogicHeight(plane.toInt())
        }
    }

    /** Mark that the next particle update should start a new cycle. */
    fun nextParticleCycle() {
        if (particleSystem != null) {
            particleSystem!!.setIsNewCycle()
        }
    }

    /** Projectiles are never picked by the mouse. */
    override fun calculateProjection(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int): Boolean {
        return false
    }

    /** Projectiles cast no shadows. */
    override fun castShadow(entity: SceneGraphEntity, x: Int, y: Int, z: Int, renderTypeAdjustment: Boolean) {
        // Callers must check hasTileShadow(), which is false, before casting a shadow.
        throw IllegalStateException()
    }

    /**
     * Get the model for the gfx.
     *
     * @param functionMask The bitmask with approximate function detail.
     * @return the model, or null if not found.
     */
    fun generateGfxModel(toolkit: AbstractToolkit, functionMask: Int): Model? {
        val spotAnimType = TypeLists.SPOT_ANIM!!.list(this.gfxId)
        val gfxModel = spotAnimType.getAnimatedModel(toolkit, functionMask, this.sequence, 2.toByte())
        return gfxModel
    }

    /** Projectiles have no tile shadow to remove. */
    override fun removeTileShadow() {
        throw IllegalStateException()
    }

    /** Return whether the last drawn model has alpha layers. */
    override fun hasAlpha(): Boolean {
        return hasAlpha
    }

    /**
     * Animate the entity.
     *
     * @param step The number of cycles elapsed since the last frame.
     */
    fun animate(step: Int) {
        // Held or dropped projectiles keep their animation frames running but do not move.
        if (held || dropped) {
            if (sequence.progressCycle(step)) {
                if (sequence.needsReset()) {
                    sequence.reset()
                }
            }
            return
        }

        animating = true

        // Steps to move this frame; a launched projectile derives them from its flight clock.
        val time = if (launched) {
            ShotFlight.frameSteps(step, launchFrame, Client.cycles, cyclesUntilDisappear)
        } else {
            step
        }
        launchFrame = false
        val elapsed = CoordinateSpace(absolutePosition)
        val previousX = elapsed.coords.x
        val previousY = elapsed.coords.y
        val previousZ = elapsed.coords.z
        // Horizontal motion is linear. Vertical motion integrates the acceleration over time
        // steps: dy = v*t + a*t^2/2, then v grows by a*t.
        elapsed.coords.x = (elapsed.coords.x + stepX * time).toFloat()
        elapsed.coords.z = (elapsed.coords.z + stepZ * time).toFloat()

        if (adjustToTerrain) {
            elapsed.coords.y = (MapRegion.tileheightForAbsolutePosition(
                elapsed.coords.x.toInt(),
                elapsed.coords.z.toInt(),
                plane
            ) - startHeight).toFloat()
        } else if (angle == -1 && chordSlope.isNaN()) {
            elapsed.coords.y = (elapsed.coords.y + verticalSpeed * time).toFloat()
        } else {
            elapsed.coords.y = (elapsed.coords.y + verticalSpeed * time + time.toDouble() * time.toDouble() * 0.5 * verticalAcceleration).toFloat()
            verticalSpeed += time * verticalAcceleration
        }

        // Pitch follows the current vertical speed over horizontal speed, so the model tilts along
        // the arc.
        elapsed.quaternion.rotate(1.0f, 0.0f, 0.0f, atan2(verticalSpeed, horizontalSpeed).toFloat())

        val yaw = QuaternionPool.newQuaternion()
        yaw.rotate(0.0f, 1.0f, 0.0f, atan2(stepX, stepZ).toFloat() - 3.14159265f)
        elapsed.quaternion.multiply(yaw)

        yaw.store()
        setAbsolutePosition(elapsed)
        // A step of zero leaves the previous render delta in place, which also avoids dividing by
        // zero.
        if (time > 0) {
            pulseDeltaX = (elapsed.coords.x - previousX) / time
            pulseDeltaY = (elapsed.coords.y - previousY) / time
            pulseDeltaZ = (elapsed.coords.z - previousZ) / time
            pulseDeltaCycle = Client.cycles
        }

        if (sequence.progressCycle(step)) {
            if (sequence.needsReset()) {
                sequence.reset()
            }
        }
    }

    /** Projectiles have no tile shadow. */
    override fun hasTileShadow(): Boolean {
        return false
    }

    private companion object {
        /**
         * Shared two-slot result: speed at index 0, acceleration at index 1.
         */
        val VERTICAL = DoubleArray(2)
    }

    /** Holds a projectile before launch; returns whether it is still held. */
    fun interface Holder {
        /**
         * Called once per cycle while attached. Returning false releases the projectile, and
         * cycle() then drops it if it was never launched.
         */
        fun hold(projectile: Projectile, cycle: Int): Boolean
    }
}
