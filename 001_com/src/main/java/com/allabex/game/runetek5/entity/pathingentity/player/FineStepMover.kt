package com.allabex.game.runetek5.entity.pathingentity.player

import kotlin.jvm.JvmField
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Advances an entity along its waypoints at continuous rates, in sub-tile units per cycle.
 *
 * Each planned stretch of path is spread over an arrival window of cycles, setting off from rest after an
 * optional hold, and a [Brake] can slow the approach to a stop point.
 */
class FineStepMover(capacity: Int) {

    /**
     * Waypoint positions in sub-tile units; index 0 is the next one ahead of the body.
     */
    val targetX = DoubleArray(capacity)
    val targetZ = DoubleArray(capacity)

    /** Speed in sub-tile units per cycle; 0 at rest. */
    var rate = 0.0
        private set

    /** Cycles left to wait before moving. */
    var hold = 0
        private set

    private var settling = false
    private var replanDue = false
    private var lastPlanCycle = Int.MIN_VALUE
    private var lastAddedGround = 0.0
    private var plannedGround = 0.0
    private var coveredGround = 0.0
    private var lastMovingRate = 0.0

    /** The brake of the current stop, or null while there is none. */
    private var brake: Brake? = null

    /** Whether the mover is decelerating against [brake]. */
    var braking = false
        private set
    private var brakeRate = 0.0
    private var brakeCovered = 0.0

    /** Whether this cycle began honouring [brake], fixing [brakeEntry] as the covered distance. */
    var brakeStarted = false
        private set
    var brakeEntry = 0.0
        private set

    /** Forces the rate to be re-derived on the next cycle. */
    fun replan() { replanDue = true }

    /** Drops the whole motion state. */
    fun stop() {
        rate = 0.0
        hold = 0
        settling = false
        replanDue = false
        lastPlanCycle = Int.MIN_VALUE
        lastAddedGround = 0.0
        plannedGround = 0.0
        coveredGround = 0.0
        lastMovingRate = 0.0
        brake = null
        braking = false
    }

    /** Raises a cruising rate to [newRate]; settling, braking and rest stay untouched. */
    fun quicken(newRate: Double) {
        // Only a cruising rate is raised, never lowered, and never past MAX_RATE.
        if (rate > 0.0 && hold == 0 && !settling && !braking) rate = max(rate, newRate.coerceAtMost(MAX_RATE))
    }

    /** Resumes moving at [walkingRate] from rest, without a hold. */
    fun carryOn(walkingRate: Double) {
        if (rate <= 0.0 && walkingRate > 0.0) {
            rate = min(walkingRate, MAX_RATE)
            hold = 0
            settling = false
            replanDue = true
        }
    }

    /**
     * Every per-cycle output is reset before anything else, so a cycle with no waypoints, or one
     * spent holding, reports no movement from the start position.
     */
    fun cycle(now: Int, startX: Double, startZ: Double, count: Int, stopBrake: Brake? = null, stopFrom: Int = 0, stopAt: Int = count - 1) {
        // The probe runs before planning so a change of urgent can force this cycle's replan.
        urgencyProbe?.let { urgent = it.urgentAt(startX, startZ) }
        this.x = startX
        this.z = startZ
        reached = 0
        moved = 0.0
        pace = 0.0
        nudged = false
        turned = false
        snapped = false
        brakeStarted = false
        if (count == 0) return
        // A first waypoint too far away to walk is jumped to, unless braking to rest at it.
        val toRest = stopBrake != null && stopFrom == 0
        if (!toRest && (abs(targetX[0] - x) > SNAP_UNITS || abs(targetZ[0] - z) > SNAP_UNITS)) {
            this.x = targetX[0]
            this.z = targetZ[0]
            reached = 1
            snapped = true
            stop()
            return
        }
        // Brakes are compared by identity, so passing a fresh but equal brake each cycle restarts
        // braking.
        if (stopBrake !== brake) {
            brake = stopBrake
            // A different brake ends the current braking and forces a replan.
            if (braking) {
                braking = false
                replanDue = true
            }
        }
        var limit = count
        var inset = 0.0
        var pace = 0.0
        if (braking) {
            // While braking, movement never passes the stop point, even with waypoints beyond it.
            limit = min(count, stopAt + 1)
            pace = brakingRate()
        } else {
            if (replanDue || rate <= 0.0) {
                plan(remaining(count), now)
                replanDue = false
            }
            if (hold > 0) {
                // A holding cycle moves nothing; the rate planned for it is used once the hold
                // runs out.
                hold--
                return
            }
            pace = rate
            // Braking starts once this cycle's budget would carry the body into the brake distance.
            if (stopBrake != null) {
                val toTarget = remaining(min(count, stopAt + 1))
                // For example, 100 units to the stop with a brake distance of 80 and a pace of
                // 25.6 starts braking now, since 100 - 80 = 20 is within one cycle's budget.
                if (toTarget > 0.0 && toTarget - stopBrake.distance <= pace) {
                    limit = min(count, stopAt + 1)
                    brakeStarted = true
                    braking = true
                    // The first 20 units of this cycle lie before the brake distance and are not
                    // counted toward it.
                    inset = max(0.0, toTarget - stopBrake.distance)
                    brakeCovered = max(0.0, stopBrake.distance - toTarget)
                    // Dividing by the pace at the entry point makes brakingRate give back the
                    // current rate there; the MIN_BRAKE_PACE floor avoids dividing by zero or near
                    // zero.
                    brakeRate = rate / max(stopBrake.pace(brakeCovered), MIN_BRAKE_PACE)
                }
            }
            // Only a plain cruising rate is remembered, so plan can return to it after settling or
            // braking.
            if (!settling && !braking) lastMovingRate = rate
        }
        this.pace = pace
        nudged = settling
        var carry = pace
        // Any budget left after reaching a waypoint carries on to the next one, so corners cost no
        // extra ground.
        while (reached < limit && carry > 0.0) {
            val dx = targetX[reached] - this.x
            val dz = targetZ[reached] - this.z
            val distance = hypot(dx, dz)
            // Legs under MIN_HEADING_DISTANCE, and a zero-length leg, keep the previous heading.
            if (distance >= MIN_HEADING_DISTANCE) {
                headingX = dx / distance
                headingZ = dz / distance
                turned = true
            }
            if (distance <= carry) {
                this.x = targetX[reached]
                this.z = targetZ[reached]
                carry -= distance
                moved += distance
                reached++
            } else {
                this.x += dx / distance * carry
                this.z += dz / distance * carry
                moved += carry
                carry = 0.0
            }
        }
        // Accumulates the ground covered since the last plan, for plan to set against
        // plannedGround.
        coveredGround += moved
        if (braking) {
            // Only ground covered inside the brake distance counts toward it.
            brakeCovered += max(0.0, moved - inset)
            if (brakeStarted) brakeEntry = brakeCovered
            // The braking rate is kept so a later replan can read it as a moving rate.
            rate = pace
            if (reached >= limit) {
                // The stop point is reached: braking ends at rest, replanning if waypoints remain.
                braking = false
                rate = 0.0
                hold = 0
                replanDue = reached < count
            }
        }
        if (reached == count) {
            // End of the path: come to rest.
            rate = 0.0
            hold = 0
            settling = false
        }
    }

    /**
     * The rate of a cycle spent braking: the rate braking started from, scaled by the brake's pace at the
     * ground covered so far, and never below [MIN_RATE].
     */
    private fun brakingRate(): Double {
        val stop = brake ?: return MIN_RATE
        return max(brakeRate * stop.pace(min(brakeCovered, stop.distance)), MIN_RATE)
    }

    /**
     * Path length from the body through waypoints reached..index, inclusive.
     */
    fun distanceTo(index: Int): Double {
        var distance = 0.0
        var fromX = x
        var fromZ = z
        for (j in reached..index) {
            distance += hypot(targetX[j] - fromX, targetZ[j] - fromZ)
            fromX = targetX[j]
            fromZ = targetZ[j]
        }
        return distance
    }

    /**
     * Path length from the body through the first count waypoints, measured from index 0 whatever
     * has been reached.
     */
    fun remaining(count: Int): Double {
        var distance = 0.0
        var fromX = x
        var fromZ = z
        for (j in 0 until count) {
            distance += hypot(targetX[j] - fromX, targetZ[j] - fromZ)
            fromX = targetX[j]
            fromZ = targetZ[j]
        }
        return distance
    }

    /**
     * Derives the rate or the hold for the path ahead.
     *
     * [plannedGround] is the path the previous plan was built for and [coveredGround] what the cycles since
     * have covered, so the ground added since then is what that plan never saw.
     */
    private fun plan(remaining: Double, now: Int) {
        // Part of the last planned path still ahead, so added is the ground appended since.
        val covered = max(0.0, plannedGround - coveredGround)
        val added = remaining - covered
        val continuing = lastPlanCycle != Int.MIN_VALUE && now - lastPlanCycle <= CONTINUE_CYCLES
        // Ground added at the last plan, spread over a server tick, as a per-cycle estimate of how
        // fast new path arrives.
        val consumption = if (continuing) lastAddedGround / TICK_CYCLES else 0.0
        val continuation = rate > 0.0 && hold == 0 && !settling
        val steadyRate = min(max(SET_OFF_RATE, gaitRate), MAX_RATE)
        if (!continuation && remaining < SETTLE_UNITS) {
            // Too little ground to walk from rest: settle onto it at the set-off rate.
            rate = SET_OFF_RATE
            hold = 0
            settling = true
        } else if (hold <= 0 && (continuation || continuing)) {
            // When the path ahead could be used up within FINISH_CYCLES at that estimate, the rate
            // is held rather than spread, so the body does not slow ahead of more path arriving.
            if (finishing || holdingPace || (gaitRate <= 0.0 && remaining <= consumption * FINISH_CYCLES)) {
                // Keep the current or last moving rate.
                settling = false
                rate = max(
                    if (continuation) rate
                    else if (lastMovingRate > 0.0 || gaitRate <= 0.0) lastMovingRate
                    else steadyRate,
                    MIN_RATE,
                )
            } else {
                // Spread the ground ahead over the arrival window.
                settling = false
                // For example, 512 units over 35 cycles gives about 14.6 per cycle.
                rate = (remaining / arrival()).coerceIn(MIN_RATE, MAX_RATE)
            }
        } else {
            // Setting off from rest: at least the gait's rate, holding for whatever of the arrival window
            // the travel itself would not fill.
            settling = false
            rate = if (holdingPace) steadyRate
            else min(max(remaining / arrival(), steadyRate), MAX_RATE)
            // For example, 512 units at 17.07 takes 30 cycles, so a 35-cycle arrival holds for 5;
            // urgent arrivals never hold.
            hold = if (urgent) 0 else max(0, (arrival() - remaining / rate).toInt())
        }
        lastAddedGround = added
        lastPlanCycle = now
        // The covered count restarts with each plan so the two stay comparable.
        plannedGround = remaining
        coveredGround = 0.0
    }

    var finishing = false
    /** Whether [plan] keeps the set-off rate instead of spreading the ground over the arrival window. */
    var holdingPace = false
    /** Rate of the current gait; raises the set-off rate when above it. */
    var gaitRate = 0.0
    /** Whether arrivals use [URGENT_ARRIVAL_CYCLES] and set off without a hold; a change forces a replan. */
    var urgent = false
        set(value) {
            if (field != value) {
                field = value
                replanDue = true
            }
        }

    /** Cycles a planned arrival spans. */
    private fun arrival(): Double = if (urgent) URGENT_ARRIVAL_CYCLES else ARRIVAL_CYCLES

    /** Where the body is after the last cycle. */
    var x = 0.0
        private set
    var z = 0.0
        private set

    /** Unit direction of the last leg long enough to give a heading. */
    var headingX = 0.0
        private set
    var headingZ = 0.0
        private set

    /** Whether this cycle set a new heading. */
    var turned = false
        private set

    /** Waypoints reached this cycle. */
    var reached = 0
        private set

    /** Ground covered this cycle, in sub-tile units, and the pace it covered at. */
    var moved = 0.0
        private set
    var pace = 0.0
        private set

    /** Whether this cycle's pace was a settle rather than the established gait. */
    var nudged = false
        private set

    /** Whether this cycle snapped across a waypoint span too great to walk. */
    var snapped = false
        private set

    companion object {
        /** Sub-tile units in a tile and in half a tile. */
        const val TILE_UNITS = 512
        const val HALF_TILE_UNITS = 256

        /** Cycles per server tick. */
        const val TICK_CYCLES = 30
        const val ARRIVAL_SLACK_CYCLES = 5
        /** Cycles a normal arrival is spread over. */
        const val ARRIVAL_CYCLES = 35.0

        /** Cycles an arrival is spread over while [urgent]. */
        @JvmField var URGENT_ARRIVAL_CYCLES = 31.0

        /** Decides [urgent] from the start position of each cycle, or null to leave it as set. */
        @JvmField var urgencyProbe: UrgencyProbe? = null

        /** Cycles since the last plan within which the path counts as continuing. */
        const val CONTINUE_CYCLES = 45
        /** The lowest rate to set off at: a tile per server tick. */
        const val SET_OFF_RATE = 17.066666666666666
        const val RUN_RATE = 25.6
        const val MAX_RATE = 64.0
        const val MIN_RATE = 1.0
        /** Lowest brake pace the starting brake rate is divided by. */
        const val MIN_BRAKE_PACE = 0.05
        const val FINISH_CYCLES = 12.0
        /** A first waypoint farther than this on either axis is snapped to rather than walked. */
        const val SNAP_UNITS = 2048.0
        /** Shorter legs keep the previous heading. */
        const val MIN_HEADING_DISTANCE = 32.0
        /** Ground below this is settled onto from rest rather than walked. */
        const val SETTLE_UNITS = 32.0

        const val REPORTED_TILE_REACH = 767
        const val MAX_LEAD_TILES = 8
        const val MAX_OFFSET = 4863
        const val MARK_REACH = 2559
        const val MAX_MARK = 6655
        private const val NEVER = Int.MIN_VALUE
        private const val YAW_UNITS = 16384
        private const val YAW_UNITS_PER_RADIAN = 2607.5945876176133
        /** Yaw difference up to which a facing does not count as a turn. */
        const val FACING_DEADBAND = 96
        private const val SIDEWAYS_SHARE = 0.38
        private const val TURN_NORTH = 1
        private const val TURN_SOUTH = 2
        private const val TURN_EAST = 4
        private const val TURN_WEST = 8

        /** Yaw, in [YAW_UNITS] per full turn, facing the direction ([east], [north]). */
        fun yawOf(east: Double, north: Double): Int =
            (atan2(-east, -north) * YAW_UNITS_PER_RADIAN).roundToInt() and 0x3fff

        /** Whether facing [yaw] from [current] differs by more than [FACING_DEADBAND]. */
        fun turnsFrom(current: Int, yaw: Int): Boolean {
            // The masked delta is the turn one way; the smaller of it and the rest of the circle
            // is the shortest turn.
            val delta = (yaw - current) and 0x3fff
            return min(delta, YAW_UNITS - delta) > FACING_DEADBAND
        }

        /** Compass bits for a unit direction, each set once its component passes [SIDEWAYS_SHARE]. */
        fun turnBits(east: Double, north: Double): Int {
            var bits = 0
            // A diagonal sets two bits, one per axis; at 0.38 a near-axial direction sets only
            // one.
            if (north > SIDEWAYS_SHARE) {
                bits = bits or TURN_NORTH
            }
            if (north < -SIDEWAYS_SHARE) {
                bits = bits or TURN_SOUTH
            }
            if (east > SIDEWAYS_SHARE) {
                bits = bits or TURN_EAST
            }
            if (east < -SIDEWAYS_SHARE) {
                bits = bits or TURN_WEST
            }
            return bits
        }

        /** Sub-tile coordinate of the centre of [tile]. */
        fun tileCentre(tile: Int): Int = tile * TILE_UNITS + HALF_TILE_UNITS
    }
}
