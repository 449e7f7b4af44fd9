/*
 * Works out how many cycles to advance per call: the entity's runCadenceRate eases a quarter of
 * the way toward a target rate each call, and the fractional rest is kept in runCadenceCarry.
 */
package com.allabex.game.runetek5.movement

import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcSmoothMotion
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import kotlin.math.abs
import kotlin.math.hypot

object RunCadence {

    private const val TILE_UNITS = 512
    private const val PULSES_PER_TICK = 30

    /**
     * Running covers two tiles per tick, 1024 / 30, about 34.13 units per pulse, which is the
     * speed that maps to rate 1.
     */
    private const val RUN_UNITS_PER_PULSE = TILE_UNITS * 2.0 / PULSES_PER_TICK

    private const val MAX_RATE = 1.6

    private const val EASING = 0.25
    private const val SETTLED = 0.01

    @JvmStatic
    fun cycles(entity: PathingEntity): Int {
        val target = targetRate(entity)
        entity.runCadenceRate += (target - entity.runCadenceRate) * EASING
        if (abs(target - entity.runCadenceRate) < SETTLED) {
            entity.runCadenceRate = target
        }

        // Fractional cycles carry over to the next call.
        entity.runCadenceCarry += entity.runCadenceRate
        // Example: at rate 1.25 the carry goes 1.25, 1.5, 1.75, 2.0, so four calls return 1, 1, 1,
        // 2.
        val whole = entity.runCadenceCarry.toInt()
        entity.runCadenceCarry -= whole
        return whole
    }

    private fun targetRate(entity: PathingEntity): Double {
        if (entity is NpcEntity) return NpcSmoothMotion.cadence(entity)
        if (entity !is PlayerEntity) return 1.0
        val running = entity.getBastype().runningSequence
        // A player speeds up only while its moving sequence is its bastype's running one;
        // otherwise the rate stays 1.
        if (running == -1 || entity.movingSequence.getId() != running) return 1.0
        val t = entity.basePosition.coords
        val moved = hypot(t.x - entity.interpPrevX, t.z - entity.interpPrevZ)
        // Distance moved on x and z since the previous interpolated point, over one pulse of
        // running, clamped to 1 through 1.6; 51.2 units gives 1.5.
        return (moved / RUN_UNITS_PER_PULSE).coerceIn(1.0, MAX_RATE)
    }
}
