/*
 * Decides what a roll key press does: the roll starts at once, waits in a buffer, or is dropped.
 * It picks a roll or back-step spec from the weapon family and shield state, then drives the roll
 * on each cycle. pressRoll and rollCycle both lead into startRoll, which plays the clip, sets the
 * controller's roll state and fills the file-level turn, travel, tumble and carry values.
 * rollTravel and startCarry read those values later, and because they sit at file level every
 * CombatController shares one set. Yaws use 16384 units per full turn, so 8192 is a half turn, and
 * tuning values can be overridden by system properties under PROPERTY_PREFIX, which are read on
 * every call.
 */
package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.Jump
import com.allabex.game.runetek5.movement.Stamina
import com.allabex.game.runetek5.movement.motion.SequenceFrames
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

private const val PROPERTY_PREFIX = "obnoria.combat.rolls"
/**
 * Blend passed to end and startStep when a roll gives way to an attack or to movement, or when it
 * has no spec.
 */
private const val ROLL_TO_ATTACK_BLEND = 0.15

/**
 * Turn time for a turn of zero; rollTurnSeconds raises it linearly toward ROLL_TURN_MAX_SECONDS,
 * which a half turn (8192) reaches.
 */
private const val ROLL_TURN_SECONDS = 0.08

private const val ROLL_TURN_MAX_SECONDS = 0.24

/**
 * Share of the turn time meant to pass before takeoff; rollTurnHold adds a hold covering whatever
 * takeoff does not.
 */
private const val ROLL_TURN_LEAD = 0.6

/**
 * 2048 units is an eighth of a turn; smaller turns get no extra hold.
 */
private const val ROLL_HOLD_MIN_TURN = 2048.0

/**
 * About 2731 units, a sixth of a turn on each side of straight back.
 */
private const val BACKWARD_CONE = 8192.0 * 2.0 / 6.0

/**
 * sideOf treats input as a side roll only when its offset from facing is between 2048 and about
 * 5461 units.
 */
private const val SIDE_MIN = 8192.0 * 0.25

private const val SIDE_MAX = 8192.0 * 2.0 / 3.0

private const val ROLL_MOMENTUM_SECONDS = 0.15

/**
 * turnFrom and turnTo are the yaw endpoints that rollCycle eases between over turnSeconds.
 */
private var turnFrom = 0.0

private var turnTo = 0.0

private var turnSeconds = ROLL_TURN_SECONDS

/**
 * Yaw that rollTravel and startCarry use to rotate clip root motion into world space.
 */
private var travelYaw = 0.0

/**
 * Factor applied to the airborne stretch of the root path by scaledRoot.
 */
private var tumbleScale = 1.0

/**
 * Back-step distance already handed out, so each rollTravel call drives only the new part.
 */
private var stepTravelled = 0.0

private const val NEUTRAL_DEFAULT = "back"

/**
 * Share of full travel that neutral back rolls aim for; the override is clamped to 0.2..1.5.
 */
private const val NEUTRAL_TRAVEL_SHARE = 0.7

/**
 * MIN_TUMBLE_SCALE and MAX_TUMBLE_SCALE bound the result of tumbleScaleFor.
 */
private const val MIN_TUMBLE_SCALE = 0.3

private const val MAX_TUMBLE_SCALE = 2.0

const val MIN_NEUTRAL_TUMBLE_SCALE = 0.8

/**
 * Does nothing without a local player, when the player is not ready, or while airborne. From
 * idle-like states it rolls at once. During an attack it rolls once the step's rollFrom is reached
 * and buffers otherwise. During a roll it starts a fresh roll after recoverEnd, buffers the press
 * from attackFrom on, and drops a press made before attackFrom.
 */
fun CombatController.pressRoll(hasDirection: Boolean, x: Double, z: Double) {
    val player = PlayerUpdate.MY_PLAYER
    if (player == null || !ready(player) || Jump.airborne(player)) return
    val playback = player.motion.action
    when (state) {
        CombatController.State.NONE, CombatController.State.ENTER, CombatController.State.START,
        CombatController.State.STOP -> startRoll(player, hasDirection, x, z)
        CombatController.State.ATTACK -> {
            val s = step ?: return
            // An actionWall below 0.1 lets a press made right as an attack begins cancel it into a
            // roll.
            if (actionWall < 0.1 || playback.time >= s.rollFrom) startRoll(
                player,
                hasDirection,
                x,
                z,
            )
            else bufferRoll(hasDirection, x, z)
        }
        CombatController.State.ROLL -> {
            val r = roll
            val t = rollTime(playback)
            // A missing roll spec counts as finished, so the press rolls at once.
            if (r == null || t >= r.recoverEnd) startRoll(player, hasDirection, x, z)
            else if (t >= r.attackFrom) bufferRoll(hasDirection, x, z)
        }
    }
    trace("roll-key")
}

/**
 * Each press overwrites the previous buffered one; rollCycle replays it at recoverEnd.
 */
private fun CombatController.bufferRoll(hasDirection: Boolean, x: Double, z: Double) {
    rollBuffered = true
    bufferedDirection = hasDirection
    bufferedX = x
    bufferedZ = z
}

/**
 * Checks run in priority order: a buffered roll at recoverEnd, a buffered click at attackFrom,
 * movement at moveFrom (blocked while a roll is buffered), then the end of the roll. When none
 * applies, the roll keeps driving its travel.
 */
fun CombatController.rollCycle(player: PlayerEntity, playback: ClipPlayback, moving: Boolean) {
    val r = roll
    if (r == null) {
        end(player, ROLL_TO_ATTACK_BLEND)
        return
    }
    val t = rollTime(playback)
    // Yaw eases from turnFrom to turnTo through smooth applied to the elapsed share of
    // turnSeconds.
    yaw = turnFrom + (turnTo - turnFrom) * smooth(actionWall / turnSeconds)
    if (rollBuffered && t >= r.recoverEnd) {
        rollBuffered = false
        startRoll(player, bufferedDirection, bufferedX, bufferedZ)
    } else if (clickBuffered && t >= r.attackFrom) {
        startStep(player, 0, ROLL_TO_ATTACK_BLEND, 0.0)
    } else if (moving && !rollBuffered && t >= r.moveFrom) {
        end(player, ROLL_TO_ATTACK_BLEND)
    } else if (t >= r.end || (!r.step && playback.atEnd)) {
        settle(player)
    } else {
        // During a back step the lower groups keep the base pose fully until the last
        // BACK_STEP_LEG_EASE seconds, then ease out.
        if (r.step) playback.keepFromBase(CombatController.LOWER_GROUPS, backStepLegShare(r, t))
        rollTravel(playback, r)
    }
}

fun CombatController.backStepping(): Boolean = state == CombatController.State.ROLL && roll?.step == true

/**
 * Back steps play only an idle or stand pose, so their spec times run on actionWall; rolls compare
 * against clip playback time.
 */
private fun CombatController.rollTime(playback: ClipPlayback): Double =
    if (roll?.step == true) actionWall else playback.time

/**
 * The input yaw is the given direction, the facing plus a half turn for a neutral back press, or
 * the facing. A back step is tried first only when back dodges are "classic", the press is
 * neutral-back, back steps are on and the family has no back roll of its own. Otherwise a spec is
 * picked and played, and the controller's roll state is reset. Turn, hold, tumble scale and carry
 * are worked out next, and the net layer gets the i-frame window in wall seconds.
 */
fun CombatController.startRoll(player: PlayerEntity, hasDirection: Boolean, x: Double, z: Double) {
    FreeProjectiles.cancelQueued()
    // Without a family nothing happens, not even the stamina check.
    val fam = family ?: return
    val facing = yawOf(player)
    val neutralBack = !hasDirection && neutralRollsBack()
    val inputYaw = when {
        hasDirection -> CombatController.yawToward(x, z)
        neutralBack -> facing + 8192.0
        else -> facing
    }
    val rollsBack = backDodgeRolls()
    val backStepNow = !rollsBack && neutralBack && backStepsOn() && ownBackRoll(fam, shieldWorn) == null
    if (!Stamina.allowsEvade(backStepNow)) {
        Stamina.refuse(if (backStepNow) "back step" else "roll")
        return
    }
    // If startBackStep finds neither an idle clip nor a stand sequence, control falls through to a
    // normal roll pick, after stamina was checked for a back step.
    if (backStepNow && startBackStep(player, fam, facing)) return
    val behind = neutralBack || (hasDirection && behindFacing(facing, inputYaw))
    val spec =
        when {
            // For example, with back dodges on and input within BACKWARD_CONE of straight back,
            // pickBackDodge decides.
            rollsBack && behind -> pickBackDodge(fam, shieldWorn)
            neutralBack -> pickNeutralBack(fam, shieldWorn)
            else ->
                pickRoll(
                    fam,
                    shieldWorn = shieldWorn,
                    hasDirection = hasDirection,
                    behind = behind,
                    side = if (hasDirection) sideOf(facing, inputYaw) else 0,
                )
        }
    val clip = CombatClips.get(spec.clip) ?: return
    // A grip track from gripTrackFor wins; otherwise spec.grip is used only when the spec lists
    // the current weaponClass.
    val grip = gripTrackFor(player, spec.clip) ?: spec.grip.takeIf { spec.gripClasses.contains(weaponClass) }?.let(CombatClips::get)
    val playback = player.motion.action
    if (state == CombatController.State.NONE) begin(player)
    // Momentum is cleared unless the roll chains from an attack or a roll, so those keep their
    // momentum.
    if (state != CombatController.State.ATTACK && state != CombatController.State.ROLL) {
        momentumX = 0.0
        momentumZ = 0.0
        momentumLeft = 0.0
    }
    // Rolls that keep facing never turn, so turnTo stays at facing.
    val turn = if (spec.keepsFacing) 0.0 else CombatController.angleDelta(facing, inputYaw)
    val seconds = rollTurnSeconds(spec, turn)
    val startAt = rollStartAt(spec, clip)
    // The hold delays the clip so most of the turn happens before takeoff; see rollTurnHold.
    val hold = spec.hold + rollTurnHold(spec, turn, seconds, startAt)
    playback.play(
        clip,
        rate = spec.rate,
        loop = false,
        link = spec.blend,
        startAt = startAt,
        fadeIn = spec.blend,
        hold = hold,
        gripTrack = grip,
    )
    own(playback)
    state = CombatController.State.ROLL
    roll = spec
    step = null
    stepIndex = -1
    actionWall = 0.0
    clickBuffered = false
    rollBuffered = false
    sinceAction = 0.0
    yaw = facing
    turnFrom = facing
    turnTo = facing + turn
    turnSeconds = seconds
    travelYaw = if (spec.keepsFacing && neutralBack) facing else turnTo
    val neutralTarget = rollTravelTarget(spec)
    // Neutral back rolls always go through neutralTumbleScale, even without a target; other rolls
    // scale only when rollTravelTarget gives a target.
    tumbleScale = if (neutralBack) neutralTumbleScale(clip, spec, neutralTarget, startAt)
        else neutralTarget?.let { tumbleScaleFor(clip, spec, it, startAt) } ?: 1.0
    // Seeds rollPrevious with the root at the current time so the first rollTravel delta starts
    // from zero; tumbleScale must already be set here and for startCarry.
    scaledRoot(clip, spec, tumbleScale, playback.time, rollPrevious, scratch)
    startCarry(clip, spec, startAt)
    resetRoot(playback)
    // Rate is floored at 0.1 so the division cannot blow up. For example hold 0.1, iFrom 0.2,
    // startAt 0.1 and rate 1.25 give iFrom = 0.1 + 0.1/1.25 = 0.18 s.
    val rate = spec.rate.coerceAtLeast(0.1)
    val iFrom = hold + max(0.0, spec.iFrom - startAt) / rate
    val iTo = hold + max(0.0, spec.iTo - startAt) / rate
    FreeCombatNet.rollStarted(player, spec, clip, CombatController.wrapYaw(turnTo), neutralBack, iFrom, iTo)
    trace(
        "roll ${spec.clip}${grip?.let { "+${it.name}" } ?: ""}${if (neutralBack) " back" else ""} " +
            "dir=${if (hasDirection) CombatController.wrapYaw(inputYaw) else -1} " +
            "face=${CombatController.wrapYaw(facing)} " +
            "to=${CombatController.wrapYaw(turnTo)} " +
            "turn=${"%.2f".format(turnSeconds)} hold=${"%.3f".format(hold)} " +
            "from=${"%.3f".format(startAt)} scale=${"%.3f".format(tumbleScale)} " +
            "carry=${"%.1f".format(Math.hypot(carryX, carryZ))}",
    )
}

/**
 * Plays the family idle clip, or the bastype stand sequence when there is no idle clip.
 * LOWER_GROUPS is kept fully from base. Returns false before any state change only when neither
 * exists. Turn, tumble, stepTravelled and carry are zeroed so rollTravel moves the player purely
 * by backStepDistance. The i-frame times go out unchanged because a back step has no hold.
 */
private fun CombatController.startBackStep(player: PlayerEntity, fam: CombatTable.Family, facing: Double): Boolean {
    val spec = backStep(fam)
    val playback = player.motion.action
    val clip = fam.idle?.let { CombatClips.get(it) }
    val stand = if (clip == null) SequenceFrames.of(player.bastype.standSequenceId) ?: return false else null
    if (state == CombatController.State.NONE) begin(player)
    if (state != CombatController.State.ATTACK && state != CombatController.State.ROLL) {
        momentumX = 0.0
        momentumZ = 0.0
        momentumLeft = 0.0
    }
    if (clip != null) {
        playback.play(clip, rate = 1.0, loop = false, link = spec.blend, fadeIn = spec.blend)
    } else if (stand != null) {
        playback.playSequence(stand, 1.0, spec.blend, spec.blend)
    }
    playback.keepFromBase(CombatController.LOWER_GROUPS, 1.0)
    own(playback)
    state = CombatController.State.ROLL
    roll = spec
    step = null
    stepIndex = -1
    actionWall = 0.0
    clickBuffered = false
    rollBuffered = false
    sinceAction = 0.0
    yaw = facing
    turnFrom = facing
    turnTo = facing
    turnSeconds = ROLL_TURN_SECONDS
    travelYaw = facing
    tumbleScale = 1.0
    stepTravelled = 0.0
    carryX = 0.0
    carryZ = 0.0
    carryLeft = 0.0
    resetRoot(playback)
    FreeCombatNet.backStepStarted(player, CombatController.wrapYaw(facing), spec.iFrom, spec.iTo)
    trace("backstep ${fam.id} ${clip?.name ?: STAND_STEP} travel=${spec.travel.toInt()} secs=${"%.2f".format(spec.end)} face=${CombatController.wrapYaw(facing)}")
    return true
}

/**
 * A back step moves forward along travelYaw by the growth of backStepDistance since the last call.
 * A rooted roll moves by the scaled root delta since the last call, rotated by travelYaw. The
 * fading carry is added on top, and driving is set only when something moved.
 */
private fun CombatController.rollTravel(playback: ClipPlayback, spec: CombatTable.Roll) {
    val clip = playback.clip
    var dx = 0.0
    var dz = 0.0
    if (spec.step) {
        val d = backStepDistance(spec, actionWall)
        val mz = d - stepTravelled
        stepTravelled = d
        // Converts yaw units to radians at 16384 units per turn.
        val theta = CombatController.wrapYaw(travelYaw) * 2.0 * PI / 16_384.0
        dx = mz * sin(theta)
        dz = mz * cos(theta)
    } else if (clip != null && clip.hasRoot) {
        scaledRoot(clip, spec, tumbleScale, playback.time, rollRoot, scratch)
        val mx = rollRoot[0] - rollPrevious[0]
        val mz = rollRoot[1] - rollPrevious[1]
        rollPrevious[0] = rollRoot[0]
        rollPrevious[1] = rollRoot[1]
        val theta = CombatController.wrapYaw(travelYaw) * 2.0 * PI / 16_384.0
        dx = mx * cos(theta) + mz * sin(theta)
        dz = -mx * sin(theta) + mz * cos(theta)
    }
    if (carryLeft > 0.0 && carrySeconds > 0.0) {
        val share = carryLeft / carrySeconds
        dx += carryX * share
        dz += carryZ * share
        // carryLeft drops by a fixed 0.02 per call, so 0.15 s of carry lasts about eight calls
        // with shares 1, 0.87, 0.73 and so on.
        carryLeft = (carryLeft - 0.02).coerceAtLeast(0.0)
    }
    if (dx != 0.0 || dz != 0.0) {
        driving = true
        driveX = dx
        driveZ = dz
    }
}

/**
 * rollRoot holds the current scaled root and rollPrevious the one from the last call.
 */
private val rollRoot = DoubleArray(2)

private val rollPrevious = DoubleArray(2)

/**
 * scratch is the work buffer in rollTravel and the output buffer in startCarry, so the two must
 * not overlap in use.
 */
private val scratch = DoubleArray(4)

private val rootScratch = DoubleArray(2)

private var carryX = 0.0

private var carryZ = 0.0

private var carryLeft = 0.0

private var carrySeconds = 0.0

/**
 * Takes the roll's net travel from startAt to its end, rotated by travelYaw, and projects the
 * player's last velocity onto it. Only a forward component is carried. For example velocity (3, 4)
 * along direction (1, 0) gives a carry of (3, 0) for carrySeconds. Nothing is carried when the
 * property is at or below zero, the clip has no root, or the travel is under 1 unit.
 */
private fun CombatController.startCarry(clip: CombatClip, spec: CombatTable.Roll, startAt: Double) {
    carryX = 0.0
    carryZ = 0.0
    carryLeft = 0.0
    carrySeconds = rollProperty("momentum", ROLL_MOMENTUM_SECONDS)
    if (carrySeconds <= 0.0 || !clip.hasRoot) return
    val work = DoubleArray(4)
    val start = DoubleArray(2)
    scaledRoot(clip, spec, tumbleScale, startAt, start, work)
    scaledRoot(clip, spec, tumbleScale, rollEndTime(clip, spec), scratch, work)
    val nx = scratch[0] - start[0]
    val nz = scratch[1] - start[1]
    val theta = CombatController.wrapYaw(travelYaw) * 2.0 * PI / 16_384.0
    val ux = nx * cos(theta) + nz * sin(theta)
    val uz = -nx * sin(theta) + nz * cos(theta)
    val length = Math.hypot(ux, uz)
    if (length < 1.0) return
    val along = (lastVelocityX * ux + lastVelocityZ * uz) / length
    if (along <= 0.0) return
    carryX = along * ux / length
    carryZ = along * uz / length
    carryLeft = carrySeconds
}

/**
 * Without a roll spec the threshold is 0, so the click attacks at once; earlier clicks are
 * buffered for rollCycle.
 */
fun CombatController.clickDuringRoll(player: PlayerEntity, playback: ClipPlayback) {
    val t = rollTime(playback)
    if (t >= (roll?.attackFrom ?: 0.0)) startStep(player, 0, 0.12, 0.0)
    else clickBuffered = true
}

/**
 * Movement is held until moveFrom, or until recoverEnd while a roll is buffered, matching the
 * movement branch in rollCycle.
 */
fun CombatController.rollHoldsMovement(playback: ClipPlayback): Boolean {
    val r = roll ?: return false
    val t = rollTime(playback)
    return t < (if (rollBuffered) r.recoverEnd else r.moveFrom)
}

fun CombatController.bufferedRollDue(step: CombatTable.Step, t: Double): Boolean = t >= step.rollFrom

/**
 * True when input lies within BACKWARD_CONE of the facing plus a half turn.
 */
fun behindFacing(facing: Double, inputYaw: Double): Boolean =
    abs(CombatController.angleDelta(facing + 8192.0, inputYaw)) <= BACKWARD_CONE

/**
 * Rolls marked shieldless are rejected while a shield is worn.
 */
private fun usableRoll(shieldWorn: Boolean, roll: CombatTable.Roll?): CombatTable.Roll? =
    roll?.takeUnless { shieldWorn && it.shieldless }

/**
 * Uses rollBack when usable; otherwise only a shield wearer falls back to rollBackShield.
 */
private fun backRollOf(family: CombatTable.Family, shieldWorn: Boolean): CombatTable.Roll? =
    usableRoll(shieldWorn, family.rollBack) ?: if (shieldWorn) family.rollBackShield else null

private fun keepingFacing(roll: CombatTable.Roll?): CombatTable.Roll? = roll?.takeIf { it.keepsFacing }

/**
 * Each branch ends in the family's shield or no-shield roll and finally family.roll, so a spec
 * always comes back. A negative side maps to rollLeft.
 */
fun pickRoll(
    family: CombatTable.Family,
    shieldWorn: Boolean,
    hasDirection: Boolean,
    behind: Boolean,
    side: Int = 0,
): CombatTable.Roll =
    when {
        !hasDirection -> family.rollNeutral ?: (if (shieldWorn) family.rollShield else family.noShield?.roll) ?: family.roll
        behind -> backRollOf(family, shieldWorn) ?: (if (shieldWorn) family.rollShield else family.noShield?.roll) ?: family.roll
        side != 0 -> (if (side < 0) usableRoll(shieldWorn, family.rollLeft) else usableRoll(shieldWorn, family.rollRight))
            ?: (if (shieldWorn) family.rollShield else family.noShield?.roll) ?: family.roll
        else -> (if (shieldWorn) family.rollShield else family.noShield?.roll) ?: family.roll
    }

/**
 * For example an offset of -4096 gives -1, while 1000 (too close to the front) and 7000 (too close
 * to the back) both give 0.
 */
fun sideOf(facing: Double, inputYaw: Double): Int {
    val delta = CombatController.angleDelta(facing, inputYaw)
    val off = abs(delta)
    return when {
        off < SIDE_MIN || off > SIDE_MAX -> 0
        delta < 0.0 -> -1
        else -> 1
    }
}

fun neutralRollsBack(): Boolean {
    // Unset or any value but "forward", after trimming and lowercasing, means neutral presses roll
    // back.
    val mode = System.getProperty("$PROPERTY_PREFIX.neutral")?.trim()?.lowercase() ?: NEUTRAL_DEFAULT
    return mode != "forward"
}

/**
 * Preference order: own back roll, a facing-keeping neutral roll, the shared backflip, any neutral
 * roll, then a behind pick, which always returns a spec.
 */
fun pickNeutralBack(
    family: CombatTable.Family,
    shieldWorn: Boolean,
    backflip: CombatTable.Roll? = sharedBackflip(),
): CombatTable.Roll =
    backRollOf(family, shieldWorn)
        ?: keepingFacing(family.rollNeutral)
        ?: backflip
        ?: family.rollNeutral
        ?: pickRoll(family, shieldWorn = shieldWorn, hasDirection = true, behind = true)

private const val BACKFLIP_FAMILY = "BOW"

private const val DW_BACKFLIP_FAMILY = "DW_BOW"

/**
 * The dragonwilds case tries its own family first, then BOW; only neutral rolls that keep facing
 * qualify.
 */
fun sharedBackflip(): CombatTable.Roll? {
    val id = if (WeaponFamily.dragonwilds()) DW_BACKFLIP_FAMILY else BACKFLIP_FAMILY
    return (CombatTable.family(id)?.rollNeutral?.takeIf { it.keepsFacing }
        ?: CombatTable.family(BACKFLIP_FAMILY)?.rollNeutral?.takeIf { it.keepsFacing })
}

const val STAND_STEP = "stand"

fun backDodgeRolls(): Boolean =
    System.getProperty("$PROPERTY_PREFIX.backdodge")?.trim()?.lowercase() != "classic"

/**
 * Back steps and clips named as hops count as skipping back.
 */
fun skipsBack(roll: CombatTable.Roll): Boolean =
    roll.step || ".hop." in roll.clip || roll.clip.endsWith(".hop")

/**
 * An own back roll that skips back is replaced by the plain forward pick.
 */
fun pickBackDodge(family: CombatTable.Family, shieldWorn: Boolean): CombatTable.Roll {
    val own = backRollOf(family, shieldWorn)
    return if (own != null && !skipsBack(own)) own else pickRoll(family, shieldWorn = shieldWorn, hasDirection = true, behind = false)
}

fun backStepsOn(): Boolean =
    System.getProperty("$PROPERTY_PREFIX.backstep")?.trim()?.lowercase() != "false"

fun ownBackRoll(family: CombatTable.Family, shieldWorn: Boolean = false): CombatTable.Roll? =
    backRollOf(family, shieldWorn) ?: keepingFacing(family.rollNeutral)

private const val BACK_STEP_BLEND = 0.1

private const val BACK_STEP_LEG_EASE = 0.15

private const val BACK_STEP_IFRAMES_FROM = 0.08

private const val BACK_STEP_IFRAMES_TO = 0.6

private const val BACK_STEP_ATTACK_FROM = 0.5

private const val BACK_STEP_MOVE_FROM = 0.72

private const val BACK_STEP_RECOVER_END = 0.8

/**
 * Families not listed here step as LIGHT.
 */
private val BACK_STEP_WEIGHT: Map<String, BackStepWeight> = mapOf(
    "TWO_HANDED" to BackStepWeight.HEAVY,
    "WARHAMMERS" to BackStepWeight.HEAVY,
    "SWORD_SHIELD" to BackStepWeight.SHIELD,
    "AXES" to BackStepWeight.SHIELD,
    "MACES" to BackStepWeight.SHIELD,
    "SPEAR" to BackStepWeight.SHIELD,
)

/**
 * Builds a spec on the fly whose times are fractions of the weight's seconds. For example 0.5 s
 * gives i-frames from 0.04 to 0.3, attackFrom 0.25, moveFrom 0.36 and recoverEnd 0.4. Travel is
 * scaled by the backstepscale property, clamped to 0.25..2.
 */
fun backStep(family: CombatTable.Family): CombatTable.Roll {
    val weight = BACK_STEP_WEIGHT[family.id] ?: BackStepWeight.LIGHT
    val seconds = weight.seconds
    val travel = weight.travel * rollProperty("backstepscale", 1.0).coerceIn(0.25, 2.0)
    return CombatTable.Roll(
        clip = family.idle ?: STAND_STEP,
        rate = 1.0,
        blend = BACK_STEP_BLEND,
        hold = 0.0,
        takeoff = 0.0,
        landing = 0.0,
        iFrom = seconds * BACK_STEP_IFRAMES_FROM,
        iTo = seconds * BACK_STEP_IFRAMES_TO,
        attackFrom = seconds * BACK_STEP_ATTACK_FROM,
        moveFrom = seconds * BACK_STEP_MOVE_FROM,
        recoverEnd = seconds * BACK_STEP_RECOVER_END,
        end = seconds,
        keepsFacing = true,
        step = true,
        travel = travel,
    )
}

/**
 * Smoothstep from 1 down to 0 over the last BACK_STEP_LEG_EASE seconds; with 0.075 s left, x is
 * 0.5 and the share is 0.5.
 */
fun backStepLegShare(spec: CombatTable.Roll, t: Double): Double {
    val left = spec.end - t
    if (left >= BACK_STEP_LEG_EASE) return 1.0
    val x = (left / BACK_STEP_LEG_EASE).coerceIn(0.0, 1.0)
    return x * x * (3.0 - 2.0 * x)
}

/**
 * Quarter-sine ease-out: halfway through the duration the step has covered about 0.707 of travel.
 */
fun backStepDistance(spec: CombatTable.Roll, t: Double): Double {
    val x = (t / spec.end).coerceIn(0.0, 1.0)
    return spec.travel * sin(x * PI / 2.0)
}

private const val MIN_RATE_FOR_IFRAMES = 0.1

/**
 * Aims for share of the target, or of the clip's own travel when there is no target, and floors
 * the result at MIN_NEUTRAL_TUMBLE_SCALE. For example "roll.dg" aims for 1792 × 0.7 = 1254.4.
 * Travel of 1 unit or less keeps the scale at 1.0.
 */
fun neutralTumbleScale(clip: CombatClip, spec: CombatTable.Roll, target: Double?, from: Double): Double {
    val share = rollProperty("neutralshare", NEUTRAL_TRAVEL_SHARE).coerceIn(0.2, 1.5)
    val full = target ?: ownTravel(clip, spec, from)
    if (full <= 1.0) return 1.0
    return tumbleScaleFor(clip, spec, full * share, from).coerceAtLeast(MIN_NEUTRAL_TUMBLE_SCALE)
}

/**
 * Unscaled straight-line root distance from `from` to the roll's end time.
 */
fun ownTravel(clip: CombatClip, spec: CombatTable.Roll, from: Double): Double {
    if (!clip.hasRoot) return 0.0
    val a = DoubleArray(2)
    val b = DoubleArray(2)
    clip.rootAt(from, a)
    clip.rootAt(rollEndTime(clip, spec), b)
    return Math.hypot(b[0] - a[0], b[1] - a[1])
}

/**
 * For example a quarter turn (4096) gives 0.08 + 0.16 × 0.5 = 0.16 s; the result is never below
 * spec.hold or 0.02.
 */
fun rollTurnSeconds(spec: CombatTable.Roll, turn: Double): Double {
    val base = rollProperty("turn", ROLL_TURN_SECONDS)
    val most = maxOf(base, rollProperty("turnmax", ROLL_TURN_MAX_SECONDS))
    val share = (abs(turn) / 8192.0).coerceIn(0.0, 1.0)
    return max(max(spec.hold, base + (most - base) * share), 0.02)
}

/**
 * For example with 0.24 s of turning and takeoff 0.05 s after the start, the hold is 0.6 × 0.24 −
 * 0.05 = 0.094 s.
 */
fun rollTurnHold(spec: CombatTable.Roll, turn: Double, seconds: Double, startAt: Double): Double {
    if (abs(turn) < ROLL_HOLD_MIN_TURN || spec.rate <= 0.0) return 0.0
    val takeoff = spec.hold + max(0.0, spec.takeoff - startAt) / spec.rate
    return max(0.0, rollProperty("turnlead", ROLL_TURN_LEAD) * seconds - takeoff)
}

private val START_AT = mapOf(
    "roll.2h" to 0.1,
)

fun rollStartAt(spec: CombatTable.Roll, clip: CombatClip): Double {
    // A per-clip property wins over START_AT; clamping to the takeoff keeps the start from
    // skipping the takeoff.
    val at = System.getProperty("$PROPERTY_PREFIX.start.${spec.clip}")?.toDoubleOrNull() ?: START_AT[spec.clip] ?: 0.0
    val limit = if (spec.takeoff > 0.0) minOf(spec.takeoff, clip.seconds) else clip.seconds
    return at.coerceIn(0.0, limit)
}

/**
 * Net travel targets for clip names, written as multiples of 256 root units.
 */
private val TRAVEL_TARGETS = mapOf(
    "roll.dg" to 7.0 * 256.0,
    "roll.dg.unarmed" to 7.0 * 256.0,
    "roll.bw" to 4.5 * 256.0,
    "roll.2h" to 5.5 * 256.0,
)

/**
 * A property override wins; targets at or below zero become null.
 */
fun rollTravelTarget(clip: String): Double? = ((System.getProperty("$PROPERTY_PREFIX.travel.$clip")?.toDoubleOrNull() ?: TRAVEL_TARGETS[clip]))?.takeIf { it > 0.0 }

fun rollTravelTarget(spec: CombatTable.Roll): Double? {
    // The property is checked first, so a value at or below zero disables the target even when
    // spec.travel is set.
    val override = System.getProperty("$PROPERTY_PREFIX.travel.${spec.clip}")?.toDoubleOrNull()
    if (override != null) return override.takeIf { it > 0.0 }
    if (spec.travel > 0.0) return spec.travel
    return rollTravelTarget(spec.clip)
}

fun rollEndTime(clip: CombatClip, spec: CombatTable.Roll): Double {
    // A NaN end means the whole clip; the end never goes past the clip length.
    val end = if (spec.end.isNaN()) clip.seconds else spec.end
    return minOf(end, clip.seconds)
}

// Stretches the airborne part of the root path (takeoff to landing) by scale; motion after landing is shifted along.
fun scaledRoot(clip: CombatClip, spec: CombatTable.Roll, scale: Double, t: Double, out: DoubleArray, work: DoubleArray) {
    val takeoff = spec.takeoff
    val landing = spec.landing
    // The root is unchanged when scale is 1, when there is no airborne span, or before takeoff.
    if (scale == 1.0 || !(landing > takeoff) || t <= takeoff) {
        clip.rootAt(t, out)
        return
    }
    // work must hold four values and differ from out, because rootScratch is reused for each
    // rootAt call.
    val a = rootScratch
    clip.rootAt(takeoff, a)
    work[0] = a[0]
    work[1] = a[1]
    if (t <= landing) {
        clip.rootAt(t, out)
        // For example takeoff root x 100, current x 300 and scale 1.5 give 100 + 1.5 × 200 = 400.
        out[0] = work[0] + scale * (out[0] - work[0])
        out[1] = work[1] + scale * (out[1] - work[1])
    } else {
        clip.rootAt(landing, a)
        work[2] = a[0]
        work[3] = a[1]
        clip.rootAt(t, out)
        // After landing the airborne span stays scaled, and the grounded motion is added at its
        // own size.
        out[0] = work[0] + scale * (work[2] - work[0]) + (out[0] - work[2])
        out[1] = work[1] + scale * (work[3] - work[1]) + (out[1] - work[3])
    }
}

// Solves |p + scale * q| = target for scale, where q is the airborne offset and p the rest of the roll's travel.
fun tumbleScaleFor(clip: CombatClip, spec: CombatTable.Roll, target: Double, from: Double = 0.0): Double {
    // Returns 1.0 when the clip has no root or no airborne span.
    if (!clip.hasRoot || !(spec.landing > spec.takeoff)) return 1.0
    val a = DoubleArray(2)
    val b = DoubleArray(2)
    val e = DoubleArray(2)
    val s = DoubleArray(2)
    clip.rootAt(spec.takeoff, a)
    clip.rootAt(spec.landing, b)
    clip.rootAt(rollEndTime(clip, spec), e)
    // s is clamped to the takeoff, so p covers ground travel before takeoff and after landing.
    clip.rootAt(minOf(from, spec.takeoff), s)
    val qx = b[0] - a[0]
    val qz = b[1] - a[1]
    val px = e[0] - s[0] - qx
    val pz = e[1] - s[1] - qz
    val qq = qx * qx + qz * qz
    if (qq < 1.0) return 1.0
    val pq = px * qx + pz * qz
    // Quarter discriminant of qq·k² + 2·pq·k + (|p|² − target²) = 0; the larger root is taken. For
    // example p = 0, q = (1000, 0) and target 700 give k = 0.7.
    val discriminant = pq * pq - qq * (px * px + pz * pz - target * target)
    // A negative discriminant means no scale reaches the target, so the smallest allowed scale is
    // used.
    if (discriminant < 0.0) return MIN_TUMBLE_SCALE
    return ((-pq + sqrt(discriminant)) / qq).coerceIn(MIN_TUMBLE_SCALE, MAX_TUMBLE_SCALE)
}

/**
 * Missing or unparsable values fall back.
 */
private fun rollProperty(name: String, fallback: Double): Double =
    System.getProperty("$PROPERTY_PREFIX.$name")?.toDoubleOrNull() ?: fallback
