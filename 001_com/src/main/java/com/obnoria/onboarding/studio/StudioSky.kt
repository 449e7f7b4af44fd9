package com.obnoria.onboarding.studio

import kotlin.math.max
import kotlin.math.min

/**
 * Places the studio's sky background so the sun sits in the open stretch of sky between the title
 * and the right panel. Every number here is a span of the bitmap's width.
 */
object StudioSky {
    /** Where the sun sits on the background quad, as a fraction of its width. */
    const val SUN_U = 0.665f
    const val SUN_RADIUS_U = 0.026f

    /** How far the title extends past the feet line, before scaling. */
    private const val TITLE_HALF_WIDTH = 215f

    /** Space kept clear before the right panel, before scaling. */
    private const val PANEL_GAP = 14f

    /** The open stretch of sky between the title and the right panel. */
    fun openSky(layout: StudioLayout): Pair<Float, Float> =
        (layout.feetX + TITLE_HALF_WIDTH * layout.scale) to (layout.right.x - PANEL_GAP * layout.scale)

    /**
     * Where the background's left edge belongs this frame.
     *
     * The background keeps covering the screen, and the sun is kept inside [openFrom, openTo],
     * sliding along that stretch with the pan. When the sun can't fit there, it is placed as close
     * to [openTo] as the cover allows.
     */
    fun left(w: Int, dw: Float, pan: Double, openFrom: Float, openTo: Float): Float {
        val coverFrom = min(0f, w - dw)
        val sun = SUN_U * dw
        val radius = SUN_RADIUS_U * dw
        // Lowest left edge that keeps the whole sun disc right of openFrom and the screen covered.
        val lo = max(openFrom + radius - sun, coverFrom)
        // Highest left edge that keeps the disc left of openTo without uncovering the left side of
        // the screen.
        val hi = min(openTo - radius - sun, 0f)
        // When the range is empty, the sun is placed against openTo, limited to what keeps the
        // screen covered.
        if (lo > hi) return (openTo - radius - sun).coerceIn(coverFrom, 0f)
        // A pan of -1 gives lo, 1 gives hi, and 0 gives their midpoint.
        return lo + (hi - lo) * ((pan.coerceIn(-1.0, 1.0) + 1.0) / 2.0).toFloat()
    }
}
