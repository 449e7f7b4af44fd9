package com.allabex.game.runetek5.entity.pathingentity.npc

import kotlin.math.hypot

/**
 * Moves an NPC along its remaining waypoints (world units, next one first) one frame at a time,
 * at a rate that brings it to the next waypoint about when the server's next step is due.
 * After [advance]: [x], [z] the new position, [moved] the distance covered, [passed] the
 * waypoints reached, and [headingX], [headingZ], [steerDistance] the way it is steering.
 */
class NpcPathFollower(@JvmField val capacity: Int) {

    @JvmField val waypointX = DoubleArray(capacity)
    @JvmField val waypointZ = DoubleArray(capacity)

    @JvmField var x = 0.0
    @JvmField var z = 0.0
    @JvmField var moved = 0.0
    @JvmField var passed = 0
    @JvmField var headingX = 0.0
    @JvmField var headingZ = 0.0
    @JvmField var steerDistance = 0.0

    /**
     * Advances from ([startX], [startZ]) over the first [count] waypoints. ([fromX], [fromZ]) is
     * where the current segment began; [dueInCycles] is how many cycles remain until the server's
     * next step, [bufferCycles] extra cycles of lookahead, and [nominalRate] the gait's units per
     * cycle. The rate is kept between 0.8 and 1.8 times the nominal one.
     */
    fun advance(
        startX: Double, startZ: Double, fromX: Double, fromZ: Double, count: Int,
        dueInCycles: Int, bufferCycles: Int, nominalRate: Double,
    ) {
        x = startX
        z = startZ
        moved = 0.0
        passed = 0
        // With no waypoints or no speed the npc stays put and steers nowhere.
        if (count <= 0 || nominalRate <= 0.0) {
            steerDistance = 0.0
            return
        }
        // Waypoints beyond capacity are ignored.
        val n = minOf(count, capacity)
        val toNext = hypot(waypointX[0] - x, waypointZ[0] - z)
        // At least one cycle, so a step that is already due never divides by zero.
        val cycles = maxOf(1, dueInCycles + bufferCycles)
        // Example: 512 units to go in 4 cycles at nominal 64 wants 128, which is clamped to 115.2
        // (1.8 x 64).
        val rate = (toNext / cycles).coerceIn(nominalRate * MIN_CADENCE, nominalRate * MAX_CADENCE)
        // The heading points at the next waypoint; right on top of it, along the segment.
        headingX = waypointX[0] - x
        headingZ = waypointZ[0] - z
        steerDistance = toNext
        // Within one unit the direct heading is near zero and unstable, so the segment's direction
        // is used instead.
        if (toNext < 1.0) {
            headingX = waypointX[0] - fromX
            headingZ = waypointZ[0] - fromZ
            steerDistance = hypot(headingX, headingZ)
        }
        var budget = rate
        while (budget > 0.0 && passed < n) {
            val dx = waypointX[passed] - x
            val dz = waypointZ[passed] - z
            val distance = hypot(dx, dz)
            // Whole waypoints are passed while the budget lasts. The remainder moves part way
            // toward the next one.
            if (distance <= budget) {
                x = waypointX[passed]
                z = waypointZ[passed]
                budget -= distance
                moved += distance
                passed++
            } else {
                x += dx / distance * budget
                z += dz / distance * budget
                moved += budget
                budget = 0.0
            }
        }
    }

    private companion object {
        const val MIN_CADENCE = 0.8
        const val MAX_CADENCE = 1.8
    }
}
