/*
 * Computes where a caption sits: centred across the width and raised above the lower letterbox bar
 * by a gap, with every result clamped to zero or more.
 */
package com.allabex.game.runetek5.sanctum

import kotlin.math.max
import kotlin.math.roundToInt

object SanctumCaptionLayout {
    private const val MIN_GAP = 12

    /** Gap between caption bottom and lower letterbox bar top, as fraction of canvas height. */
    private const val GAP_SHARE = 0.025

    fun bar(height: Int, letterbox: Double): Int =
        (height * letterbox.coerceAtLeast(0.0)).roundToInt()
            .coerceIn(0, height.coerceAtLeast(0))

    fun gap(height: Int): Int =
        max(MIN_GAP, (height * GAP_SHARE).roundToInt())

    fun x(width: Int, captionWidth: Int): Int =
        ((width - captionWidth) / 2).coerceAtLeast(0)

    /**
     * For height 600, letterbox 0.1 and caption height 30: 600 - 60 - 15 - 30 = 495.
     */
    fun y(height: Int, captionHeight: Int, letterbox: Double): Int =
        (height - bar(height, letterbox) - gap(height) - captionHeight).coerceAtLeast(0)
}
