package com.allabex.game.runetek5.cinematic

/**
 * The raw parameters of a procedural camera shake: offset and angle amplitudes plus the slow drift
 * band and its frequency.
 */
class CineShakeConfig(
    val exponent: Double,
    val interior: Double,
    val posUnits: Double,
    val liftUnits: Double,
    val yawDeg: Double,
    val pitchDeg: Double,
    val rollDeg: Double,
    val kickFromAmp: Double,
    val driftUnits: Double,
    val driftYawDeg: Double,
    val driftPitchDeg: Double,
    val driftRollDeg: Double,
    val driftHz: Double,
)
