/*
 * Pure integer geometry for the spotlight, with no drawing. layout() turns a button rectangle into
 * a padded square hole kept inside the screen plus the four bands that cover the rest. pointer()
 * then places a fixed-size marker beside that hole, trying the sides in a fixed order.
 */
package com.allabex.game.runetek5.sanctum

import kotlin.math.max
import kotlin.math.min

object SanctumSpotlightGeometry {

    fun layout(screenWidth: Int, screenHeight: Int, button: SpotlightRect?, pad: Int): SpotlightLayout? {
        // An absent, empty or wholly off-screen button, or a zero-sized screen, gives no layout,
        // and the caller then draws nothing.
        if (button == null || button.isEmpty || screenWidth <= 0 || screenHeight <= 0) {
            return null
        }
        if (button.right <= 0 || button.bottom <= 0 || button.x >= screenWidth || button.y >= screenHeight) {
            return null
        }
        val margin = pad.coerceAtLeast(0)
        val maxSide = min(screenWidth, screenHeight)
        // Example: a 40x20 button with pad 24 gives 40+48=88. The side is capped at the smaller
        // screen dimension, so the hole always fits and the clamps below have valid ranges.
        val side = (max(button.w, button.h) + 2 * margin).coerceIn(1, maxSide)
        val centreX = button.x + button.w / 2
        val centreY = button.y + button.h / 2
        // Centred on the button, then shifted so the square stays fully on screen, even if that
        // puts it off-centre near an edge.
        val hole = SpotlightRect(
            (centreX - side / 2).coerceIn(0, screenWidth - side),
            (centreY - side / 2).coerceIn(0, screenHeight - side),
            side,
            side
        )
        return SpotlightLayout(hole, bands(screenWidth, screenHeight, hole))
    }

    /**
     * Top and bottom bands span the full width; left and right bands cover only the rows between
     * them, so the four never overlap. When the hole touches an edge, that band comes out with
     * zero size and draw() skips it.
     */
    fun bands(screenWidth: Int, screenHeight: Int, hole: SpotlightRect): List<SpotlightRect> {
        val width = screenWidth.coerceAtLeast(0)
        val height = screenHeight.coerceAtLeast(0)
        val left = hole.x.coerceIn(0, width)
        // Clamping to at least left keeps band widths from going negative if the hole is inverted.
        val right = hole.right.coerceIn(left, width)
        val top = hole.y.coerceIn(0, height)
        val bottom = hole.bottom.coerceIn(top, height)
        return listOf(
            SpotlightRect(0, 0, width, top),
            SpotlightRect(0, bottom, width, height - bottom),
            SpotlightRect(0, top, left, bottom - top),
            SpotlightRect(right, top, width - right, bottom - top)
        )
    }

    fun pointer(hole: SpotlightRect, screenWidth: Int, screenHeight: Int, width: Int, height: Int, gap: Int): PointerPlacement? {
        if (width <= 0 || height <= 0 || screenWidth <= 0 || screenHeight <= 0) {
            return null
        }
        val margin = gap.coerceAtLeast(0)
        val centreX = hole.x + hole.w / 2
        val centreY = hole.y + hole.h / 2
        // x is used only for above and below placements and y only for left and right;
        // coerceAtLeast(0) keeps the range valid when the marker is larger than the screen.
        val x = (centreX - width / 2).coerceIn(0, (screenWidth - width).coerceAtLeast(0))
        val y = (centreY - height / 2).coerceIn(0, (screenHeight - height).coerceAtLeast(0))
        // The first side that fits wins. Example: hole.y=100, gap 6, height 34 gives 100>=40, so
        // ABOVE at y=60.
        when {
            hole.y >= margin + height -> return PointerPlacement(PointerSide.ABOVE, SpotlightRect(x, hole.y - margin - height, width, height))
            hole.bottom + margin + height <= screenHeight -> return PointerPlacement(PointerSide.BELOW, SpotlightRect(x, hole.bottom + margin, width, height))
            hole.x >= margin + width -> return PointerPlacement(PointerSide.LEFT, SpotlightRect(hole.x - margin - width, y, width, height))
            hole.right + margin + width <= screenWidth -> return PointerPlacement(PointerSide.RIGHT, SpotlightRect(hole.right + margin, y, width, height))
            else -> return null
        }
    }
}
