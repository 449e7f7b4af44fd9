package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.statics.WorldMapPolygonFill
import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * Fills map element polygons, given as (x, y) pairs of screen points, within the toolkit's
 * clipping area.
 */
object WorldMapRasterManager {
    @JvmStatic
    fun fillPolygon(toolkit: AbstractToolkit, points: IntArray, colour: Int) {
        // The point count is half the array, so a trailing odd value is ignored; null row arrays
        // leave the fill unmasked.
        WorldMapPolygonFill.fillPolygon(toolkit, points, points.size / 2, colour, null, null)
    }

    /**
     * Fills the polygon only where a component mask allows: row r of the clipping area is limited
     * to [rowWidth][r] pixels from [rowStartX][r].
     */
    @JvmStatic
    fun fillPolygonMasked(toolkit: AbstractToolkit, points: IntArray, colour: Int, rowStartX: IntArray, rowWidth: IntArray) {
        WorldMapPolygonFill.fillPolygon(toolkit, points, points.size / 2, colour, rowStartX, rowWidth)
    }
}
