package com.obnoria.graphics.autodetect

/**
 * A graphics quality suggestion together with the machine's current state.
 */
public data class GraphicsOffer(
    /** The suggested tier. */
    val recommended: QualityTier,
    /** The tier currently in use, or null when there is none. */
    val current: QualityTier?,
    /** Whether the hardware differs from the one previously seen. */
    val hardwareChanged: Boolean,
    /** Whether a profile already exists. */
    val existingProfile: Boolean,
)
