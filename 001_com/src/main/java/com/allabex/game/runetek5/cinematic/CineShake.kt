package com.allabex.game.runetek5.cinematic

/** One camera shake event. */
class CineShake(
    val t: Double,
    val amp: Double,
    val decay: Double,
    val rampTo: Double,
    val dur: Double,
    val holdUntil: Double,
)
