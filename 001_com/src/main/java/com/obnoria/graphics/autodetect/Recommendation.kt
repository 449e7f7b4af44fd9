package com.obnoria.graphics.autodetect

/**
 * The autodetect step's output.
 *
 * [tier] is the quality tier the detector recommends, [ceiling] is the most
 * permissive tier the player may be moved to, [reasons] are the reasons behind
 * the recommendation, [fpsCap] is the recommended frame rate cap,
 * [texturePackOff] tells whether to switch the texture pack off, and [warning]
 * is an optional warning, or null when there is none.
 */
data class Recommendation(
    val tier: QualityTier,
    val ceiling: QualityTier,
    val reasons: List<String>,
    val fpsCap: Int,
    val texturePackOff: Boolean,
    val warning: String?,
)
