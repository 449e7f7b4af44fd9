package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.movement.Jump
import com.allabex.game.runetek5.movement.KeyboardMovement
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/** Plays a stop when movement has just ended shortly after the last action. */
internal fun CombatController.restingCycle(player: PlayerEntity, moving: Boolean) {
    // A stop only follows when movement ended within STOP_WINDOW_SECONDS of the last action.
    if (!moving && wasMoving && stopsOn() && sinceAction < STOP_WINDOW_SECONDS) {
        startStop(player)
    }
}

/** Starts the family's start clip toward the input direction; false when none applies. */
internal fun CombatController.startStart(player: PlayerEntity, x: Double, z: Double): Boolean {
    val family = family ?: return false
    if (!startsOn() || family.starts.isEmpty() || (x == 0.0 && z == 0.0)) return false
    val current = yawOf(player)
    val intended = yawToward(x, z)
    val turn = angleDelta(current, intended)
    // Bucket by side (negative turns start from "l") and by the turn in degrees.
    val magnitude = abs(turn) * 0.02197265625
    val side = if (turn < 0) "l" else "r"
    val bucket = side + when {
        magnitude < START_SMALL_TURN -> "0"
        // A turn of exactly 135 degrees still falls in the "90" bucket.
        magnitude <= START_LARGE_TURN -> "90"
        else -> "180"
    }
    val clip = family.starts[bucket]?.let(CombatClips::get) ?: return false
    val sprint = KeyboardMovement.sprintHeld()
    val rate = if (sprint) SPRINT_START_RATE else 1.0
    val playback = player.motion.action
    // Turns below MIN_HELD_TURN units play the unturned clip and snap the entity's heading.
    val turnClip = if (abs(turn) >= MIN_HELD_TURN) turnedClip(clip, turn) else null
    playback.play(turnClip ?: clip, rate, false, false, START_BLEND, 0.0, START_BLEND, 0.0,
        true, ARM_GROUPS)
    own(playback)
    state = CombatController.State.START
    actionWall = 0.0
    yaw = intended
    CombatStartDrive.begin(clip, turnClip)
    // A turned clip carries the turn in the body; otherwise the entity turns at once.
    if (turnClip == null) player.turn(wrapYaw(intended), force = true)
    CombatStartDrive.sprint = sprint
    // The starting drive speed is the clip's root pace over its first step, scaled by the sprint
    // rate.
    CombatStartDrive.current = pace(clip, 0.0) * rate * PACE_STEP
    trace("start $bucket ${clip.name} turn=${magnitude.roundToInt()} rate=$rate${if (sprint) " sprint" else ""}")
    return true
}

internal fun CombatController.startCycle(player: PlayerEntity, playback: ClipPlayback, moving: Boolean) {
    // With no clip to drive, the start ends at once.
    val clip = CombatStartDrive.clip ?: playback.clip ?: run { end(player, START_BLEND); return }
    // Once the start has fully blended in, a held turn is released.
    val fadeOver = actionWall >= 0.159 && playback.weight >= 1.0
    if (!moving) {
        // When input stops, a held turn is released first so the entity faces the heading before
        // the blend out.
        if (fadeOver) releaseTurn(player, playback, clip)
        end(player, START_BLEND)
        return
    }
    if (fadeOver) releaseTurn(player, playback, clip)
    playback.advance(PACE_STEP)
    if (playback.time >= clip.seconds - END_MARGIN) {
        // At the clip's end, hand the start off to the locomotion.
        releaseTurn(player, playback, clip)
        player.motion.handOffStart(clip, clip.seconds, sprint = CombatStartDrive.sprint)
        trace("start end ${clip.name}")
        end(player, START_BLEND)
        return
    }
    // The drive speed follows the clip's root pace at the current time.
    CombatStartDrive.current = pace(clip, playback.time) * playback.rate * PACE_STEP
}

/** Ends a held turn: the unturned clip takes over and the entity turns to the heading. */
private fun CombatController.releaseTurn(player: PlayerEntity, playback: ClipPlayback, clip: CombatClip) {
    if (!CombatStartDrive.held) return
    CombatStartDrive.held = false
    // The play call only runs when the turned copy is playing. It resumes the unturned clip at the
    // same time with no fade, so the pose does not jump.
    if (playback.clip !== clip) {
        playback.play(clip, playback.rate, false, false, START_BLEND, playback.time, 0.0, 0.0,
            true, ARM_GROUPS)
        own(playback)
    }
    val before = player.yaw.rotation
    player.turn(wrapYaw(yaw), force = true)
    trace("turned ${clip.name} entity $before->${player.yaw.rotation} at t=${"%.3f".format(playback.time)} (the clip turned back: body unchanged)")
}

/**
 * A copy of [clip] turned by [turn]: the body turn group 226 gets the turn
 * added to its yaw, and the body shift group 227 and the root track are
 * rotated by it. Null when the clip has no body turn group or carries yaw.
 */
internal fun turnedClip(clip: CombatClip, turn: Double): CombatClip? {
    // The turned copy is only built for clips that have body turn group 226 and carry no yaw of
    // their own; any other clip plays unturned and the entity turns at once instead.
    val at = clip.groups.indexOf(226)
    if (at < 0 || clip.hasYaw) return null
    val shift = clip.groups.indexOf(227)
    // A full circle is 16384 units, so a turn of 4096 units is PI/2 radians.
    val angle = turn * 2 * PI / 16384
    val sin = sin(angle)
    val cos = cos(angle)
    val slots = clip.groups.size
    val bodyTurn = turn.roundToInt()
    // Frames are stored as three shorts per group slot (first, yaw, second), with the slots of a
    // frame laid out in order.
    val frames = ShortArray(clip.frameCount * slots * 3)
    for (frame in 0 until clip.frameCount) {
        for (slot in 0 until slots) {
            val dst = (frame * slots + slot) * 3
            var first = clip.value(frame, slot, 0)
            var yaw = clip.value(frame, slot, 1)
            var second = clip.value(frame, slot, 2)
            when (slot) {
                // The body turn is added in the same units and wrapped so that it still fits a
                // short.
                at -> yaw = wrapTurn(yaw + bodyTurn)
                // Rotate the flat (x, z) pair by the turn.
                shift -> {
                    val turnedFirst = first * cos + second * sin
                    val turnedSecond = second * cos - first * sin
                    first = turnedFirst.roundToInt()
                    second = turnedSecond.roundToInt()
                }
            }
            frames[dst] = first.toShort()
            frames[dst + 1] = yaw.toShort()
            frames[dst + 2] = second.toShort()
        }
    }
    // Root samples are rotated by the same angle as the body shift, so the travel follows the new
    // heading.
    val root = if (!clip.hasRoot) null else {
        IntArray(clip.frameCount * 2).also { table ->
            val sample = DoubleArray(2)
            for (frame in 0 until clip.frameCount) {
                clip.rootAt(frame / clip.fps, sample)
                table[frame * 2] = (sample[0] * cos + sample[1] * sin).roundToInt()
                table[frame * 2 + 1] = (sample[1] * cos - sample[0] * sin).roundToInt()
            }
        }
    }
    // The copy keeps the name, rate, groups and plants, and clears flag bit 4 from the source
    // flags.
    return CombatClip(clip.name, clip.flags and 4.inv(), clip.fps, clip.frameCount, clip.groups, frames, root, null, clip.plants)
}

/** Wraps a turn value into the open range (-16384, 16384). */
private fun wrapTurn(value: Int): Int {
    // Subtracts or adds whole turns. For example, 16384 becomes 0 and -20000 becomes -3616.
    var result = value
    while (result >= 16_384) result -= 16_384
    while (result <= -16_384) result += 16_384
    return result
}

/**
 * Plays the family's stop off the last planted foot when a move at jog speed
 * ends on the ground.
 */
internal fun CombatController.startStop(player: PlayerEntity) {
    val family = family ?: return
    val speed = hypot(lastVelocityX, lastVelocityZ)
    // Stops only play between JOG_STOP_MIN and JOG_STOP_MAX in speed, and never while airborne.
    if (family.stops.isEmpty() || speed < JOG_STOP_MIN || speed > JOG_STOP_MAX || Jump.airborne(player)) return
    // Without a known planted foot, no stop is chosen.
    val left = player.motion.lastPlantedLeft() ?: return
    val clip = family.stops[if (left) "L" else "R"]?.let(CombatClips::get) ?: return
    val stop = player.motion.action
    begin(player)
    stop.play(clip, 1.0, false, false, STOP_BLEND, 0.0, STOP_BLEND, 0.0)
    own(stop)
    state = CombatController.State.STOP
    actionWall = 0.0
    // The stop faces the last travel direction, not the current yaw.
    yaw = yawToward(lastVelocityX, lastVelocityZ)
    resetRoot(stop)
    trace("stop ${clip.name}")
}

internal fun CombatController.stopCycle(player: PlayerEntity, stop: ClipPlayback, moving: Boolean) {
    if (moving) {
        end(player, STOP_BLEND)
    } else if (stop.atEnd) {
        settle(player)
    } else {
        rootTravel(player, stop, false)
    }
}

/** The root speed of [clip] over one step from [at], in units per second. */
internal fun CombatController.pace(clip: CombatClip, at: Double): Double {
    // The sample window is clamped at the clip end. At or past the end, the pace is 0.
    val end = minOf(at + PACE_STEP, clip.seconds)
    if (end <= at) return 0.0
    // paceA and paceB are shared buffers that are overwritten on every call.
    clip.rootAt(at, paceA)
    clip.rootAt(end, paceB)
    // For example, a root moving 0.6 units over 0.02 seconds gives a pace of 30 units per second.
    return hypot(paceB[0] - paceA[0], paceB[1] - paceA[1]) / (end - at)
}

private val paceA = DoubleArray(2)

private val paceB = DoubleArray(2)

private const val START_BLEND = 0.12

private const val HELD_TURN_MARGIN = 0.04

private const val MIN_HELD_TURN = 96.0

private const val BODY_TURN = 226

private const val BODY_SHIFT = 227

internal const val SPRINT_START_RATE = 1.2

private const val STOP_BLEND = 0.15

private const val STOP_WINDOW_SECONDS = 4.0

/** Turn buckets, in degrees. */
private const val START_SMALL_TURN = 45.0

private const val START_LARGE_TURN = 135.0

private const val END_MARGIN = 0.001

private const val PACE_STEP = 0.02

private const val JOG_STOP_MIN = 20.0

private const val JOG_STOP_MAX = 42.0

private val ARM_GROUPS = intArrayOf(109, 105, 103, 154, 150, 148)
