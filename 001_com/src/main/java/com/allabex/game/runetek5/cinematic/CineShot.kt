package com.allabex.game.runetek5.cinematic

/**
 * One camera shot's bake inputs: its time and tick range, plane, camera keyframes and shakes.
 */
class CineShot(
    val index: Int,
    val id: String,
    val t0: Double,
    val t1: Double,
    val tick0: Int,
    val tick1: Int,
    val plane: Int,
    val interior: Boolean,
    /** The shot's first lens in millimetres. */
    val lensMm: Double,
    val keys: List<CineKey>,
    val shakes: List<CineShake>,
    val handheld: Double,
)
