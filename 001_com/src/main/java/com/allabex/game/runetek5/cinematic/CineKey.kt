package com.allabex.game.runetek5.cinematic

/**
 * One camera keyframe: [pos]/[look] in scene world units, [rollDeg] in degrees, [ease] the named
 * interpolant, [t] the key time in seconds.
 * Plain keys leave [lensMm] `NaN`, the "hold the active lens" sentinel.
 */
class CineKey(
    val t: Double,
    val pos: DoubleArray,
    val look: DoubleArray,
    val rollDeg: Double,
    val ease: String,
    /** The lens in millimetres when this keyframe sets one; `NaN` = hold the lens active at the time. */
    val lensMm: Double = Double.NaN,
)
