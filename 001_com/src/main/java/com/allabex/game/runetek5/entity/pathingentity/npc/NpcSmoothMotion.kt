package com.allabex.game.runetek5.entity.pathingentity.npc

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.enemy.EnemyClient
import com.allabex.game.runetek5.enemy.npc.EnemyNpcAnimation
import com.allabex.game.runetek5.entity.pathingentity.player.FineStepMover
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot

/*
 * NpcSmoothMotion — continuous per-frame NPC motion along the server's cached path.
 *
 * The remaining waypoints are copied into an `NpcPathFollower`, which advances the NPC
 * between them each frame. When the next waypoint is too far away, or smoothing is
 * disabled, the caller falls back to plain path walking.
 */
object NpcSmoothMotion {

    /** Master switch; the system property obnoria.npc.smooth=false turns it off at startup. */
    @JvmField
    var enabled: Boolean = System.getProperty("obnoria.npc.smooth") != "false"

    /** Lookahead handed to the path follower; read from obnoria.npc.smooth.buffer, default 2. */
    @JvmField
    var bufferCycles: Int = Integer.getInteger("obnoria.npc.smooth.buffer", 2)

    /** World units per tile. */
    private const val TILE_UNITS = 512

    /** Client cycles per walked step; the rates are world units per cycle:
     *  half-walk 512/60 = 8.533, walk 512/30 = 17.067, run 512/15 = 34.133. */
    private const val TICK_CYCLES = 30
    private const val ENEMY_COMMAND = "enemy"
    const val WALK_RATE = TILE_UNITS.toDouble() / TICK_CYCLES
    const val RUN_RATE = TILE_UNITS.toDouble() / (TICK_CYCLES / 2)
    const val HALF_WALK_RATE = TILE_UNITS.toDouble() / (2 * TICK_CYCLES)

    /** A next waypoint farther than this on either axis falls back to plain path walking. */
    private const val SNAP_UNITS = 1024.0

    /** Cycles after arrival during which the last gait and turn bits are kept. */
    private const val GRACE_CYCLES = 3
    private const val MIN_CADENCE = 0.8
    private const val MAX_CADENCE = 1.8
    private const val MIN_HEADING_UNITS = 32.0

    /** Settling only moves an NPC within a tile of its target, at most SETTLE_RATE units per call. */
    const val SETTLE_MAX_UNITS = TILE_UNITS.toDouble()
    const val SETTLE_RATE = TILE_UNITS.toDouble() * 4 / TICK_CYCLES

    private val follower = NpcPathFollower(64)

    /** Smooth one frame. Fills `out` = [moveType, smoothTurnBits] and moves x/z when the
     *  cached path is worth following; returns false to fall back to plain path walking. */
    @JvmStatic
    fun follow(npc: NpcEntity, out: IntArray): Boolean {
        if (!enabled) {
            return false
        }
        val steps = npc.movementStepsLeft
        // movementBaseX[steps] is read below as the segment start, so steps must stay below the
        // array size; capacity bounds the waypoint copy.
        if (steps <= 0 || steps >= npc.movementBaseX.size || steps > follower.capacity) {
            return false
        }
        // Adding half the footprint aims at the NPC's centre: a size 2 NPC is offset 512 units, a
        // size 1 NPC 256.
        val half = npc.size * TILE_UNITS / 2.0
        val p = npc.absolutePosition.coords
        val px = p.x.toDouble()
        val pz = p.z.toDouble()
        // Remaining waypoints in world units, the next one first.
        for (k in 0 until steps) {
            // Base arrays hold the newest waypoint at index 0, so the copy reverses them: with
            // steps = 3, waypoint 0 comes from index 2.
            follower.waypointX[k] = npc.movementBaseX[steps - 1 - k] * TILE_UNITS + half
            follower.waypointZ[k] = npc.movementBaseY[steps - 1 - k] * TILE_UNITS + half
        }
        // Too far from the next waypoint: let the caller snap instead.
        if (abs(follower.waypointX[0] - px) > SNAP_UNITS || abs(follower.waypointZ[0] - pz) > SNAP_UNITS) {
            return false
        }
        // The gait of the next waypoint sits at the same reversed index as that waypoint.
        val moveType = npc.movementTypes[steps - 1]
        follower.advance(
            px,
            pz,
            npc.movementBaseX[steps] * TILE_UNITS + half,
            npc.movementBaseY[steps] * TILE_UNITS + half,
            steps,
            npc.smoothLastStepCycle + stepCycles(moveType.toInt()) - Client.cycles,
            bufferCycles,
            nominalRate(moveType.toInt()),
        )
        // Consume the waypoints the follower passed this frame.
        repeat(follower.passed) {
            npc.movementStepsLeft--
            if (npc.previousMovementStepsLeft > 0) {
                npc.previousMovementStepsLeft--
            }
        }
        // No motion this frame still counts as handled, so the caller does not fall back to plain
        // walking.
        if (follower.moved <= 0.0) {
            if (npc.movementStepsLeft == 0) {
                // Nothing moved at the end of the path: mark arrival one cycle ago so
                // resting() keeps the last gait for the grace window.
                npc.smoothArrivedCycle = Client.cycles - 1
            }
            resting(npc, out)
            return true
        }
        npc.setBasePosition(follower.x.toFloat(), p.y, follower.z.toFloat())
        // The NPC moved, so it is not stalled.
        npc.stalledStepCount = 0
        // Below 32 units of steering distance the heading is too short to trust, so the last yaw
        // and turn bits are kept.
        if (follower.steerDistance >= MIN_HEADING_UNITS) {
            val yaw = FineStepMover.yawOf(follower.headingX, follower.headingZ)
            // The NPC only turns when turnsFrom says the new yaw differs enough from the last one.
            if (FineStepMover.turnsFrom(npc.lastYawRotation, yaw)) {
                npc.turn(yaw)
            }
            npc.smoothTurnBits = FineStepMover.turnBits(follower.headingX, follower.headingZ)
        }
        npc.smoothGait = moveType.toInt()
        if (npc.movementStepsLeft == 0) {
            // Stamping the current cycle starts the grace window on the next cycle, because
            // resting() accepts differences of 1 to 3 only.
            npc.smoothArrivedCycle = Client.cycles
        }
        out[0] = moveType.toInt()
        out[1] = npc.smoothTurnBits
        return true
    }

    /** Shortly after arrival keeps the last gait and turn bits; otherwise fills a stationary pose. */
    @JvmStatic
    fun resting(npc: NpcEntity, out: IntArray) {
        val settling =
            enabled && Client.cycles - npc.smoothArrivedCycle in 1..GRACE_CYCLES
        if (settling) {
            out[0] = npc.smoothGait
            out[1] = npc.smoothTurnBits
        } else {
            out[0] = MovementType.STATIONARY.id.toInt()
            out[1] = 0
        }
    }

    /** Animation speed factor: distance moved since the last interpolation over the nominal
     *  rate of the playing movement sequence, clamped to [MIN_CADENCE, MAX_CADENCE]. */
    @JvmStatic
    fun cadence(npc: NpcEntity): Double {
        if (!enabled) {
            return 1.0
        }
        val p = npc.basePosition.coords
        val moved = hypot(p.x - npc.interpPrevX, p.z - npc.interpPrevZ)
        if (moved <= 0.0) {
            return 1.0
        }
        val b = npc.bastype
        val sequence = npc.movingSequence.id
        // With no movement sequence playing there is no nominal rate, so the speed stays
        // unchanged.
        if (sequence == -1) {
            return 1.0
        }
        val pace = when (sequence) {
            b.runningSequence,
            b.runTurnCwSequence,
            b.runTurnCcwSequence,
            b.runDir1,
            b.runDir2,
            b.runDir3,
            -> RUN_RATE
            b.teleportSequence,
            b.teleTurnCwSequence,
            b.teleTurnCcwSequence,
            b.teleDir1,
            b.teleDir2,
            b.teleDir3,
            -> HALF_WALK_RATE
            else -> WALK_RATE
        }
        // For example, 25.6 units moved against a walk rate of 17.067 gives 1.5; 60 units clamps
        // to 1.8.
        return (moved / pace).coerceIn(MIN_CADENCE, MAX_CADENCE)
    }

    /** One settle step toward the final waypoint while a single step is left; returns false
     *  when disabled, not on the last step, or too far away to settle. */
    @JvmStatic
    fun settle(npc: NpcEntity): Boolean {
        if (!enabled || npc.movementStepsLeft != 1) {
            return false
        }
        val half = npc.size * TILE_UNITS / 2.0
        val p = npc.absolutePosition.coords
        // With one step left, index 0 of the base arrays is the final waypoint.
        val targetX = npc.movementBaseX[0] * TILE_UNITS + half
        val targetZ = npc.movementBaseY[0] * TILE_UNITS + half
        if (!settleStep(p.x.toDouble(), p.z.toDouble(), targetX, targetZ, settled)) {
            return false
        }
        npc.setBasePosition(settled[0].toFloat(), p.y, settled[1].toFloat())
        npc.stalledStepCount = 0 // settle motion is real motion, like follow()
        // Exact equality holds because settleStep copies the target values when it snaps.
        if (settled[0] == targetX && settled[1] == targetZ) {
            npc.movementStepsLeft = 0
            npc.previousMovementStepsLeft = 0
            // Age the arrival stamp past the grace window so resting() goes stationary.
            npc.smoothArrivedCycle = Client.cycles - GRACE_CYCLES - 1
        }
        return true
    }

    /** One settle step from (x, z) toward the target: false when the gap exceeds
     *  SETTLE_MAX_UNITS, otherwise true with the new position in 'out'. */
    internal fun settleStep(x: Double, z: Double, targetX: Double, targetZ: Double, out: DoubleArray): Boolean {
        val distance = hypot(targetX - x, targetZ - z)
        if (distance > SETTLE_MAX_UNITS) {
            return false
        }
        // SETTLE_RATE is 2048/30, about 68.3 units per call, so a full tile of 512 units settles
        // in 8 calls.
        if (distance <= SETTLE_RATE) {
            out[0] = targetX
            out[1] = targetZ
        } else {
            // The step moves exactly SETTLE_RATE along the straight line to the target.
            out[0] = x + (targetX - x) * SETTLE_RATE / distance
            out[1] = z + (targetZ - z) * SETTLE_RATE / distance
        }
        return true
    }

    /**
     * A half-walk step takes twice as long, 60 cycles, to match its halved rate.
     */
    internal fun stepCycles(moveType: Int): Int = if (moveType == MovementType.HALF_WALK.id.toInt()) 2 * TICK_CYCLES else TICK_CYCLES

    internal fun nominalRate(moveType: Int): Double = when (moveType) {
        MovementType.RUNNING.id.toInt() -> RUN_RATE
        MovementType.HALF_WALK.id.toInt() -> HALF_WALK_RATE
        else -> WALK_RATE
    }

    /** Handles the npcsmooth console command; arguments starting with [ENEMY_COMMAND] are
     *  passed on to the enemy client. */
    @JvmStatic
    fun console(argument: String): String {
        // The prefix match ignores case, and the rest of the argument after it goes to the enemy
        // client.
        if (argument.startsWith(ENEMY_COMMAND, true)) {
            return EnemyClient.console(argument.substring(ENEMY_COMMAND.length)).joinToString("\n")
        }
        enabled = when (argument.lowercase(Locale.ROOT)) {
            "" -> !enabled
            "on" -> true
            "off" -> false
            else -> return "Usage: npcsmooth [on|off] (now ${if (enabled) "on" else "off"})"
        }
        return "Smooth NPC walking ${if (enabled) "on" else "off"}"
    }

    /** Arrival commits seen, and those that ended more than half a unit off the final waypoint. */
    private var commits: Long = 0L
    private var offCommits: Long = 0L
    /**
     * This is a shared scratch buffer for settle(), which is not reentrant.
     */
    private val settled = DoubleArray(2)

    /** Distance from the NPC to the centre of its final waypoint. */
    @JvmStatic
    fun tileError(npc: NpcEntity): Double {
        val half = npc.size * TILE_UNITS / 2.0
        val p = npc.absolutePosition.coords
        return hypot(p.x - (npc.movementBaseX[0] * TILE_UNITS + half), p.z - (npc.movementBaseY[0] * TILE_UNITS + half))
    }

    @JvmStatic
    fun onCommit(npc: NpcEntity) {
        // Install and the animation hook run before the enabled check, so they run even with
        // smoothing off.
        EnemyClient.install()
        EnemyNpcAnimation.onAnimation(npc)
        // Only commits with no steps left count as arrivals.
        if (!enabled || npc.movementStepsLeft != 0) {
            return
        }
        commits++
        val off = tileError(npc)
        // A half unit tolerance absorbs float rounding from setBasePosition.
        if (off > 0.5) {
            offCommits++
            if (NpcTrace.enabled) {
                System.err.println(
                    "[NpcSmooth] commit off-tile npc=${npc.playerIndex} name=${npc.definitions?.name} " +
                        "off=${"%.1f".format(off)} ($offCommits of $commits commits)",
                )
            }
        }
    }
}
