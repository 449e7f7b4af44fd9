package com.allabex.game.runetek5.enemy

import com.allabex.game.runetek5.movement.combat.CombatClip

import kotlin.math.roundToInt

/**
 * Synthetic [CombatClip]s for player reactions: no keyframes, only foot plants placed at fixed shares of the clip.
 */
public object ReactionSteps {
    /** Clip playback rate in frames per second. */
    public const val FPS: Double = 50.0

    /** Stagger: plants as shares of the clip, each with whether it is the left foot. */
    private val STAGGER_PLANTS: List<Pair<Double, Boolean>> =
        listOf(0.35 to false, 0.65 to true)

    /** Knockback: plants as shares of the clip, each with whether it is the left foot. */
    private val KNOCKBACK_PLANTS: List<Pair<Double, Boolean>> =
        listOf(0.45 to true, 0.85 to false)

    /**
     * Builds the clip for [kind], spanning the requested [durationMs] (at least two frames). Only stagger (1) and
     * knockback (4) get plants.
     */
    public fun of(kind: Int, durationMs: Int): CombatClip {
        // Frame count covers both ends of the clip, so 1000 ms at 50 fps gives 51 frames; zero or
        // negative durations still give two frames.
        val frames = maxOf(2, (durationMs / 1000.0 * FPS).roundToInt() + 1)
        val plantAt = when (kind) {
            1 -> STAGGER_PLANTS
            4 -> KNOCKBACK_PLANTS
            else -> emptyList()
        }
        // Plants land on whole frames: stagger at 1000 ms puts them at frames 18 and 33 (0.35 and
        // 0.65 of 50).
        val plants = plantAt.map { (fraction, left) ->
            CombatClip.Plant(((frames - 1) * fraction).roundToInt(), left, false)
        }
        return CombatClip("reaction.$kind", 0, FPS, frames, IntArray(0), ShortArray(0), null, null, plants)
    }
}
