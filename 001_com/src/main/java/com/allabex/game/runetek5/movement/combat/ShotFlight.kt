package com.allabex.game.runetek5.movement.combat

import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tan
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Projectile arcs and the mid-flight re-aim that keeps shots on moving targets.
 */
object ShotFlight {
    enum class Kind(@JvmField val cyclesPerTile: Int) {
        BOW(3),
        CROSSBOW(2),
        THROWN(4),
        MAGIC(4),
    }

    /** Flight cycles for a shot covering [distanceUnits], at the kind's cycles per tile and at least [MIN_FLIGHT_CYCLES]. */
    @JvmStatic fun inAirCycles(distanceUnits: Double, kind: Kind): Int =
        (distanceUnits.coerceAtLeast(0.0) / TILE_UNITS * kind.cyclesPerTile).roundToInt()
            .coerceAtLeast(MIN_FLIGHT_CYCLES)

    /**
     * Maximum apex height for a shot over [distanceUnits]: [NEAR_APEX] up to [NEAR_TILES],
     * [FAR_APEX] from [FAR_TILES], linear in between.
     */
    @JvmStatic fun apexCap(distanceUnits: Double): Double {
        val tiles = distanceUnits / TILE_UNITS
        if (tiles <= NEAR_TILES) return NEAR_APEX
        if (tiles >= FAR_TILES) return FAR_APEX
        // Linear blend: at 5.25 tiles the cap is 16 + 48 * 3.25 / 6.5 = 40.
        return NEAR_APEX + (FAR_APEX - NEAR_APEX) * (tiles - NEAR_TILES) / (FAR_TILES - NEAR_TILES)
    }

    /**
     * The parabola's launch slope. Its horizontal speed is constant, so peak
     * height is `slope * distance / 4`; the slope is capped so that peak stays
     * within [apexCap].
     */
    @JvmStatic fun launchSlope(distanceUnits: Double, kind: Kind): Double {
        // A shot of a unit or less is flown flat, which also avoids dividing by a near-zero
        // distance.
        if (distanceUnits <= 1.0) return 0.0
        val desired = tan(arcUnits(distanceUnits, kind) * ANGLE_UNIT_RADIANS)
        // Inverting apex = slope * distance / 4 gives the steepest slope whose peak stays within
        // the cap.
        val cappedSlope = 4.0 * apexCap(distanceUnits) / distanceUnits
        return min(desired, cappedSlope)
    }

    @JvmStatic fun vertical(rise: Double, cycles: Double, horizontalSpeed: Double, slope: Double, out: DoubleArray) {
        // The initial vertical speed is the straight-line rate less the climb the slope adds per
        // cycle.
        val launch = rise / cycles - horizontalSpeed * slope
        out[0] = launch
        // Acceleration is chosen so the height after the given cycles is exactly the rise.
        out[1] = (rise - launch * cycles) * 2.0 / (cycles * cycles)
    }

    /**
     * Steps to advance this frame: none on the release frame, otherwise [step]
     * clamped so the flight does not run past [endCycle].
     */
    @JvmStatic fun frameSteps(step: Int, releasedThisFrame: Boolean, cycle: Int, endCycle: Int): Int =
        if (releasedThisFrame) 0 else min(step, (endCycle - cycle + step).coerceAtLeast(0))

    /** Total cycles used for mid-flight re-aiming, including this frame's advance. */
    @JvmStatic fun reaimCycles(step: Int, releasedThisFrame: Boolean, cycle: Int, endCycle: Int): Int =
        (endCycle - cycle + frameSteps(step, releasedThisFrame, cycle, endCycle)).coerceAtLeast(1)

    /**
     * Steps to lead a target moving [stepX]/[stepZ] per step: at most [cyclesLeft] and at most
     * [MAX_LEAD_UNITS] of travel. Zero when no cycles are left, the target stands still or the
     * step is a teleport.
     */
    @JvmStatic fun leadSteps(stepX: Double, stepZ: Double, cyclesLeft: Int): Double {
        val step = hypot(stepX, stepZ)
        // A step under 0.001 counts as standing still; one over the teleport limit is not led.
        if (cyclesLeft <= 0 || step < 0.001 || step > TELEPORT_STEP) return 0.0
        val steps = cyclesLeft.toDouble()
        // Lead is capped by travel too: a 128-unit step gives at most 1024 / 128 = 8 steps.
        return min(steps, MAX_LEAD_UNITS / step)
    }

    /**
     * Vertical speed (out[0]) and acceleration (out[1]) for the rest of a re-aimed flight,
     * reaching [rise] in [cyclesLeft] while keeping the arc's bulge over the [remaining] distance.
     */
    @JvmStatic fun reaimVertical(rise: Double, cyclesLeft: Double, remaining: Double, flown: Double, slope: Double, out: DoubleArray) {
        val chord = flown + remaining
        // The bulge shrinks with the square of the remaining share, so the re-aimed arc flattens
        // near the end.
        val bestSlope = if (chord < 1.0 || slope == 0.0) 0.0 else slope * remaining * remaining / chord
        out[0] = (rise - bestSlope) / cyclesLeft
        out[1] = 2.0 * bestSlope / (cyclesLeft * cyclesLeft)
    }

    @JvmStatic fun apex(distanceUnits: Double, slope: Double): Double = slope * distanceUnits / 4.0

    @JvmStatic fun degrees(slope: Double): Double = Math.toDegrees(atan(slope))

    @JvmStatic fun arcUnits(distanceUnits: Double, kind: Kind): Int {
        val tiles = distanceUnits.coerceAtLeast(0.0) / TILE_UNITS
        return when (kind) {
            Kind.BOW -> (2.0 + tiles * 0.8).coerceIn(2.0, 10.0)
            Kind.CROSSBOW -> (1.0 + tiles * 0.4).coerceIn(1.0, 4.0)
            Kind.THROWN -> (4.0 + tiles * 1.2).coerceIn(4.0, 14.0)
            // Magic shots always fly without an arc.
            Kind.MAGIC -> 0.0
        }.roundToInt()
    }

    @JvmStatic fun kindOf(familyId: String?, magic: Boolean): Kind = when {
        magic -> Kind.MAGIC
        familyId == null -> Kind.BOW
        // Matched by substring, so a family id containing both words counts as a crossbow.
        familyId.contains("CROSSBOW") -> Kind.CROSSBOW
        familyId.contains("THROWN") -> Kind.THROWN
        else -> Kind.BOW
    }

    const val TILE_UNITS = 512.0
    /**
     * Converts arc units to radians, with the values arcUnits returns.
     */
    const val ANGLE_UNIT_RADIANS = 0.02454369
    const val MIN_FLIGHT_CYCLES = 3
    private const val NEAR_TILES = 2.0
    private const val FAR_TILES = 8.5
    private const val NEAR_APEX = 16.0
    private const val FAR_APEX = 64.0
    // Furthest lead, in units, ahead of a moving target.
    const val MAX_LEAD_UNITS = 1024.0

    /** Per-step movement longer than this is treated as a teleport, not a lead. */
    private const val TELEPORT_STEP = 256.0
}
