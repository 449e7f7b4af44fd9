package com.allabex.game.runetek5.sanctum

import kotlin.math.abs

// Tells whether a tile lies within RANGE_TILES of the dais or of the seal.
object SanctumArrival {

    const val DAIS_X = 11632
    const val DAIS_Y = 11594

    const val SEAL_X = 11632
    const val SEAL_Y = 11624

    private const val RANGE_TILES = 3

    /**
     * Both checks are squares, not circles: a tile three steps away on each axis still counts.
     */
    fun near(x: Int, y: Int): Boolean = within(x, y, DAIS_X, DAIS_Y) || within(x, y, SEAL_X, SEAL_Y)

    /**
     * Inclusive on both axes, so the area is a 7 by 7 block of tiles centred on the point.
     */
    private fun within(x: Int, y: Int, centreX: Int, centreY: Int): Boolean =
        abs(x - centreX) <= RANGE_TILES && abs(y - centreY) <= RANGE_TILES
}
