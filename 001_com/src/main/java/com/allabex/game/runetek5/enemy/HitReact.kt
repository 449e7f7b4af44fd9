package com.allabex.game.runetek5.enemy

import kotlin.jvm.JvmField
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Picks a hit-reaction clip from the hit's weight (light/heavy), its strength
 * and the side it came from. Pure and engine-agnostic.
 */
object HitReact {

    class Hit(@JvmField val heavy: Boolean, @JvmField val strength: Int) {
        /** 0 at the floor of the strength range, 1 at the ceiling. */
        val share: Double get() = (strength.coerceIn(0, STRENGTH_STEPS) / STRENGTH_STEPS.toDouble())
    }

    /** Decodes a hit code into a [Hit]. */
    fun decode(code: Int): Hit = Hit(
        heavy = (code and HEAVY_BIT) != 0,
        strength = (code shr STRENGTH_SHIFT) and STRENGTH_MASK,
    )

    fun side(yaw: Int, dx: Double, dy: Double): Side {
        // With no offset there is no direction, so the hit counts as from the front.
        if (dx == 0.0 && dy == 0.0) return Side.FRONT
        // engine units to radians: 16384 units is a full turn.
        val heading = yaw * (2 * PI) / TURN
        val fx = -kotlin.math.sin(heading)
        val fy = -kotlin.math.cos(heading)
        val forward = dx * fx + dy * fy
        // This is the offset's component along the facing turned a quarter right; its sign picks
        // RIGHT or LEFT.
        val right = dx * fy - dy * fx
        val off = atan2(right, forward) // 0 dead ahead; + to the right
        return when {
            // Exactly 45° off still counts as the front, and exactly 135° counts as the back.
            abs(off) <= FRONT_HALF_ANGLE -> Side.FRONT
            abs(off) >= BACK_HALF_ANGLE -> Side.BACK
            off > 0 -> Side.RIGHT
            else -> Side.LEFT
        }
    }

    fun pick(hit: Hit, side: Side, holdSeconds: Double): Play = when {
        // A heavy hit with no hold time falls back to a light additive clip.
        hit.heavy && holdSeconds > 0.0 -> recoil(side, holdSeconds)
        else -> Play(
            clip = lightClip(side),
            mode = Mode.ADDITIVE,
            // weight rides the strength.
            weight = LIGHT_WEIGHT + LIGHT_WEIGHT_RANGE * hit.share,
            rate = LIGHT_RATE,
            until = LIGHT_UNTIL,
            fadeIn = LIGHT_FADE_IN,
            fadeOut = LIGHT_FADE_OUT,
        )
    }

    /**
     * The heavy recoil, played at [rate] and held for [seconds].
     */
    fun recoil(side: Side, seconds: Double, rate: Double = 1.0): Play = Play(
        clip = if (side == Side.BACK) "hr.hv.b" else "hr.hv.f",
        mode = Mode.FULL,
        weight = 1.0,
        rate = rate,
        until = seconds * rate,
        fadeIn = HEAVY_FADE_IN,
        fadeOut = HEAVY_FADE_OUT,
    )

    fun lightClip(side: Side): String = when (side) {
        Side.FRONT -> "hr.lt.f"
        Side.LEFT -> "hr.lt.fl"
        Side.RIGHT -> "hr.lt.fr"
        Side.BACK -> "hr.lt.b"
    }

    /** Every clip [pick] can name. */
    val CLIPS: List<String> = listOf("hr.lt.f", "hr.lt.fl", "hr.lt.fr", "hr.lt.b", "hr.hv.f", "hr.hv.b")

    /** A clip to play and how to blend it. */
    data class Play(
        val clip: String,
        val mode: Mode,
        val weight: Double,
        val rate: Double,
        val until: Double,
        val fadeIn: Double,
        val fadeOut: Double,
    )

    enum class Mode { ADDITIVE, FULL }
    enum class Side { FRONT, LEFT, RIGHT, BACK }

    const val STRENGTH_STEPS = 15

    const val MIN_GAP_SECONDS = 0.40
    const val RECOIL_SECONDS = 0.78

    // hit code: bit 3 marks a heavy hit, bits 4..7 hold the strength.
    private const val HEAVY_BIT = 8
    private const val STRENGTH_SHIFT = 4
    private const val STRENGTH_MASK = 15

    // within 45° of straight ahead is the front, beyond 135° is the back.
    private const val TURN = 16384.0
    /**
     * These are PI / 4 and 3 * PI / 4.
     */
    private const val FRONT_HALF_ANGLE = 0.7853981633974483
    private const val BACK_HALF_ANGLE = 2.356194490192345

    // light hits play additive, weighted 0.35 to 0.6 by strength.
    private const val LIGHT_WEIGHT = 0.35
    private const val LIGHT_WEIGHT_RANGE = 0.25
    private const val LIGHT_RATE = 1.15
    private const val LIGHT_UNTIL = 0.45
    private const val LIGHT_FADE_IN = 0.05
    private const val LIGHT_FADE_OUT = 0.30
    // heavy recoil fades.
    private const val HEAVY_FADE_IN = 0.08
    private const val HEAVY_FADE_OUT = 0.3
}
