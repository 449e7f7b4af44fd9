package com.allabex.game.runetek5.cinematic

/**
 * Decoded screen overlay, scene-time seconds. Each track is independent.
 */
class CineOverlay(
    /** Letterbox stripe fraction. */
    val letterbox: Double,
    /** The fade-in span, [startT, endT, tint] in scene time. */
    val fadeIn: DoubleArray,
    /** Full-screen black spans [startT, endT, holdBlack] (scene time). */
    val black: List<DoubleArray>,
    /** Eyelid blinks [startT, durT, strength] (scene time). */
    val blink: List<DoubleArray>,
    /** Flash trigger time. */
    val flashT: Double,
    val flashDur: Double,
    val flashRgb: Int,
    val flashPeak: Double,
    /** The fade-out span, [startT, endT, effect]. */
    val fadeOut: DoubleArray,
    /** Past this scene time everything renders black. */
    val holdBlackFrom: Double,
    /** The terminal fade's start. */
    val endFadeIn: Double,
)
