package com.obnoria.hud

import com.allabex.game.runetek5.movement.Stamina
import com.allabex.game.runetek5.movement.StaminaZone
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The thin endurance bar. Pure geometry and look, no drawing.
 *
 * It scales with the pool, and fades out a while after the last spend once full.
 */
object StaminaBar {

    /** Endurance colours. */
    const val NORMAL = 0xC9C24A      // normal
    const val PAUSED = 0xE8E4BE      // regen paused, not winded
    const val WINDED = 0x9B6B66      // winded
    const val SANCTUM = 0xC8DCFF     // resting in a sanctum zone
    const val FLASH = 0xFF5A4A       // the refusal flash

    /** Pool range over which the width scales; outside it the bar clamps. */
    private const val MIN_POOL = 100.0
    private const val MAX_POOL = 200.0
    private const val MIN_WIDTH = 120
    private const val MAX_WIDTH = 180

    /** Segment width for the tick marks. */
    private const val TICK_SP = 25.0
    /** Slack for calling the fill full. */
    private const val FULL_SLACK = 0.05
    /** How long the bar shows after a spend before fading. */
    private const val SHOW_AFTER_SPEND_MS = 2_000L
    private const val FADE_MS = 500.0
    /** A refusal's flash + wiggle. */
    private const val FLASH_MS = 300L
    private const val FLASH_BLINK_MS = 60L
    private const val FLASH_WIGGLES = 3.0
    private const val SHAKE_PX = 3.0

    /** A resolved look for one frame. Null when the bar draws nothing. */
    data class Look(
        val width: Int,
        val filled: Int,
        val colour: Int,
        val alpha: Double,
        val shake: Int,
        val ticks: List<Int>,
        val marker: Int,
    )

    /**
     * @param sp live endurance.
     * @param pool capacity in sp.
     * @param winded below the resume gate.
     * @param zone the stamina zone.
     * @param paused regen paused, winded or not.
     * @param sinceSpendMs since the last spend.
     * @param sinceRefusalMs since the last refusal.
     */
    fun look(
        sp: Double,
        pool: Double,
        winded: Boolean,
        zone: StaminaZone,
        paused: Boolean,
        sinceSpendMs: Long,
        sinceRefusalMs: Long,
    ): Look? {
        /**
         * A zero or negative pool would divide by zero below, so no bar is drawn.
         */
        if (pool <= 0.0) return null

        /**
         * Within 0.05 sp of the pool counts as full, so rounding drift does not stop the bar from
         * fading.
         */
        val full = sp >= pool - FULL_SLACK
        /**
         * A negative time since refusal gives no flash.
         */
        val flashing = sinceRefusalMs in 0 until FLASH_MS
        // Fades out while full and rested; stays shown when drained, winded, or flashing.
        val alpha = when {
            !full || winded || flashing -> 1.0
            sinceSpendMs < SHOW_AFTER_SPEND_MS -> 1.0
            else -> 1.0 - (sinceSpendMs - SHOW_AFTER_SPEND_MS) / FADE_MS
        }
        /**
         * The fade reaches zero 2,500 ms after the last spend, and from then the bar draws nothing
         * at all.
         */
        if (alpha <= 0.0) return null

        val width = widthFor(pool)
        /**
         * The fill is clamped to the bar, so sp outside 0..pool never draws past either end.
         */
        val filled = (width * (sp / pool).coerceIn(0.0, 1.0)).roundToInt()

        // A tick each 25 sp, not on the ends.
        val ticks = (1 until ((pool - FULL_SLACK) / TICK_SP).toInt() + 1)
            .map { (width * it * TICK_SP / pool).roundToInt() }
            .filter { it in 1 until width }

        // The resume marker is only shown while winded.
        val marker = if (winded) (width * Stamina.rules.clientResumeShare).roundToInt() else -1

        val colour = when {
            winded -> WINDED
            // Winded wins over the sanctum colour, and the sanctum colour wins over paused.
            zone === StaminaZone.SANCTUM_REST -> SANCTUM
            paused -> PAUSED
            else -> NORMAL
        }

        // The refusal flash: a decaying wiggle, and the fill blinking on the blocker.
        var shake = 0
        var colour2 = colour
        if (flashing) {
            val phase = sinceRefusalMs / FLASH_MS.toDouble()
            // Three full sine cycles over the flash, scaled down linearly; at 50 ms the phase is
            // about 0.167, giving sin(π) and a shake of 0.
            shake = (sin(phase * FLASH_WIGGLES * 2 * PI) * SHAKE_PX * (1 - phase)).roundToInt()
            // Even 60 ms slices of the flash show the flash colour and odd ones the base colour,
            // so the 300 ms flash blinks at slices 0, 2 and 4.
            if ((sinceRefusalMs / FLASH_BLINK_MS) % 2L == 0L) colour2 = FLASH
        }

        /**
         * The alpha is clamped, since a negative time since spend would push it above 1.
         */
        return Look(width, filled, colour2, alpha.coerceIn(0.0, 1.0), shake, ticks, marker)
    }

    /** 120 px at 100 sp, 180 px at 200 sp, clamped between. */
    fun widthFor(pool: Double): Int {
        val t = ((pool - MIN_POOL) / (MAX_POOL - MIN_POOL)).coerceIn(0.0, 1.0)
        // A 150 sp pool gives t = 0.5 and a width of 150 px.
        return (MIN_WIDTH + (MAX_WIDTH - MIN_WIDTH) * t).roundToInt()
    }
}
