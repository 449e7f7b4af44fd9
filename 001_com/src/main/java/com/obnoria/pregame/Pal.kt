/*
 * Fixed colour palette for the chrome, with two helpers. a multiplies the colour's existing alpha
 * instead of replacing it, so a(GOLD, 0.35) gives round(0.35 × 255) = 89. mix blends linearly.
 */
package com.obnoria.pregame

import java.awt.Color

import kotlin.math.roundToInt

/** Granite, ivory, and weathered gold chrome colours, plus colour helpers. */
object Pal {
    val INK = Color(4, 10, 16)
    val NIGHT = Color(8, 19, 28)
    val NIGHT_2 = Color(15, 32, 44)
    val STONE = Color(30, 47, 59)

    val GOLD_HI = Color(248, 228, 170)
    val GOLD = Color(221, 183, 112)
    val GOLD_MID = Color(186, 142, 74)
    val GOLD_LO = Color(122, 85, 38)
    val GOLD_DEEP = Color(58, 38, 15)

    val IVORY = Color(244, 237, 219)
    val PARCH = Color(216, 204, 178)
    val MUTED = Color(164, 180, 187)
    val DIM = Color(112, 130, 138)

    val EMERALD = Color(47, 191, 113)
    val EMERALD_HI = Color(146, 242, 186)
    val EMERALD_LO = Color(13, 84, 49)

    val RUBY = Color(226, 78, 62)
    val AMBER = Color(236, 176, 64)
    val RUNE = Color(143, 216, 255)

    val DISCORD = Color(88, 101, 242)
    val DISCORD_HI = Color(150, 162, 255)
    val DISCORD_GLOW = Color(108, 128, 255)

    /** Returns [c] with its alpha scaled by [alpha]. */
    fun a(c: Color, alpha: Float): Color =
        Color(c.red, c.green, c.blue, (alpha.coerceIn(0f, 1f) * c.alpha).roundToInt())

    /**
     * Each channel, alpha included, moves a fraction t from x toward y, with t clamped to 0..1.
     * Mixing black and white at 0.5 gives 127.5, which rounds to 128.
     */
    fun mix(x: Color, y: Color, t: Float): Color {
        val k = t.coerceIn(0f, 1f)
        return Color(
            (x.red + (y.red - x.red) * k).roundToInt(),
            (x.green + (y.green - x.green) * k).roundToInt(),
            (x.blue + (y.blue - x.blue) * k).roundToInt(),
            (x.alpha + (y.alpha - x.alpha) * k).roundToInt(),
        )
    }
}
