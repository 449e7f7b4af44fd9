package com.allabex.game.runetek5.entity.pathingentity

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcSmoothMotion
import com.allabex.game.runetek5.entity.pathingentity.player.FineStepMover
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The per-cycle movement of players and NPCs: forced movement first, then the fine-step and
 * smooth-path followers, then plain tile stepping along the queued steps. The chosen movement
 * type and compass bits of the cycle are left in [currentMovementType] and
 * [turnDirectionIndex] for the movement animation.
 */
object EntityUpdating {

    @JvmField
    var currentMovementType = 0

    @JvmField
    var turnDirectionIndex = 0

    private const val TILE_UNITS = 512

    /** A step target farther than this on either axis is jumped to instead of walked. */
    private const val SNAP_UNITS = 2 * TILE_UNITS

    /**
     * Shared out-buffer: [0] is the movement type and [1] is the turn bits. It is read right after
     * each follow call.
     */
    private val smoothOut = IntArray(2)

    /**
     * Moves [entity] for one client cycle and updates its movement animation. [npc] says whether
     * it is an NPC (NPCs may follow their cached path smoothly).
     */
    @JvmStatic
    fun move(entity: PathingEntity, npc: Boolean) {
        // Reset every cycle, so a cycle that does not move reports stationary with no turn bits.
        currentMovementType = MovementType.STATIONARY.id.toInt()
        turnDirectionIndex = 0
        // Type 1 runs while its delay is still ahead. Type 2 also runs on the cycle its delay
        // equals.
        if (entity.forceMovementT1Delay > Client.cycles) {
            PathingEntity.forceMovementType1(entity)
        } else if (entity.forceMovementT2Delay >= Client.cycles) {
            PathingEntity.forceMovementType2(entity)
        } else {
            val followed = when {
                entity is PlayerEntity -> entity.followFineSteps()
                npc && entity is NpcEntity -> followSmooth(entity)
                else -> false
            }
            if (!followed) {
                step(entity)
            }
        }
        // The signed remaining turn picks the turning variants of the move sequences.
        var rotation = (entity.lastYawRotation - entity.yaw.rotation) and 0x3fff
        if (rotation > 8192) rotation -= 16384
        PathingEntity.animateMovement(entity, currentMovementType, turnDirectionIndex, rotation)
        PathingEntity.animateMovement(entity)
    }

    private fun followSmooth(npc: NpcEntity): Boolean {
        if (!NpcSmoothMotion.follow(npc, smoothOut)) {
            return false
        }
        currentMovementType = smoothOut[0]
        turnDirectionIndex = smoothOut[1]
        return true
    }

    /** The units per cycle of a queued step's movement type. */
    private fun rate(moveType: Byte): Double = when (moveType) {
        MovementType.RUNNING.id -> NpcSmoothMotion.RUN_RATE
        MovementType.HALF_WALK.id -> NpcSmoothMotion.HALF_WALK_RATE
        else -> NpcSmoothMotion.WALK_RATE
    }

    /**
     * Walks toward the oldest queued step tile. An entity that falls behind (more than two steps
     * queued) speeds up by half its rate per extra step, up to three times; one too far from its
     * step is placed on it.
     */
    private fun step(entity: PathingEntity) {
        val steps = entity.movementStepsLeft
        if (steps <= 0) {
            entity.stalledStepCount = 0
            return
        }
        // The oldest queued step sits at the highest index.
        val index = steps - 1
        // Aims at the centre of the footprint: 256 units for size 1, 512 for size 2.
        val half = entity.size * TILE_UNITS / 2
        val targetX = (entity.movementBaseX[index] * TILE_UNITS + half).toDouble()
        val targetZ = (entity.movementBaseY[index] * TILE_UNITS + half).toDouble()
        val position = entity.getAbsolutePosition().coords
        val x = position.x.toDouble()
        val z = position.z.toDouble()
        val dx = targetX - x
        val dz = targetZ - z
        // A target more than two tiles off on either axis is placed directly rather than walked
        // to.
        if (abs(dx) > SNAP_UNITS || abs(dz) > SNAP_UNITS) {
            entity.setBasePosition(targetX.toFloat(), position.y, targetZ.toFloat())
            reached(entity)
            return
        }
        val distance = hypot(dx, dz)
        val moveType = entity.movementTypes[index]
        // At zero distance the facing and turn bits stay as they are, which also avoids dividing
        // by zero.
        if (distance > 0.0) {
            val east = dx / distance
            val north = dz / distance
            val yaw = FineStepMover.yawOf(east, north)
            if (FineStepMover.turnsFrom(entity.lastYawRotation, yaw)) {
                entity.turn(yaw)
            }
            turnDirectionIndex = FineStepMover.turnBits(east, north)
        }
        // Two queued steps give x1.0, four give x2.0, and six or more give x3.0.
        val catchUp = (1.0 + 0.5 * maxOf(0, steps - 2)).coerceAtMost(3.0)
        val speed = rate(moveType) * catchUp
        // Landing exactly on the target stops a step from overshooting and oscillating.
        if (distance <= speed) {
            entity.setBasePosition(targetX.toFloat(), position.y, targetZ.toFloat())
            reached(entity)
        } else {
            entity.setBasePosition((x + dx / distance * speed).toFloat(), position.y, (z + dz / distance * speed).toFloat())
        }
        entity.stalledStepCount = 0
        currentMovementType = moveType.toInt()
    }

    private fun reached(entity: PathingEntity) {
        entity.movementStepsLeft--
        if (entity.previousMovementStepsLeft > 0) {
            entity.previousMovementStepsLeft--
        }
    }
}
