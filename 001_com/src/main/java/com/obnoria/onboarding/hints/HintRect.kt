package com.obnoria.onboarding.hints

/** A screen rectangle in canvas pixels. */
data class HintRect(val x: Int, val y: Int, val width: Int, val height: Int) {
    /**
     * Exclusive edges: x 10 with width 5 gives right 15, the first column outside.
     */
    val right: Int get() = x + width
    val bottom: Int get() = y + height
}
