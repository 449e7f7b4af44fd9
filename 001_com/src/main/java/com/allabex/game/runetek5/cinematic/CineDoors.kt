package com.allabex.game.runetek5.cinematic

/**
 * Resolved door animation for one clip: which locs swing, where the opening sits and how far the
 * leaves open, slam, flex and bounce.
 */
class CineDoors(
    /** The plane the doors sit on. */
    val plane: Int,
    /** Camera-outward horizontal unit direction. */
    val outwardX: Double,
    val outwardY: Double,
    /** Centre of the opening. */
    val centreX: Double,
    val centreY: Double,
    /** The opening's door leaves. */
    val leaves: List<CineDoorLeaf>,
    /** The door-leaf loc ids being swung. */
    val locs: Set<Int>,
    /** Door-leaf loc ids to exclude. */
    val excludeLocs: Set<Int>,
    /** Swing parameters and the open angle in degrees. */
    val swing0: Double,
    val swing1: Double,
    val openDeg: Double,
    /** Per-event slam end angles. */
    val slams: List<Double>,
    /** Flex and bounce limits in degrees. */
    val flexDeg: Double,
    val bounceDeg: Double,
)
