package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Viewport

/**
 * Outlines one scene tile as a parallelogram in absolute screen space, covering `size` tiles a side.
 */
object TileOutline {

    /** Paints the outline for one tile and reports whether its polygon was available to paint. */
    @JvmStatic
    fun draw(
        g: Graphics, view: Viewport, client: ClientApi,
        sceneX: Int, sceneY: Int, level: Int, size: Int,
        border: Int, fill: Int, width: Int,
        xs: IntArray, ys: IntArray,
    ): Boolean {
        // On false the buffers may be partly written; nothing is drawn and the caller records
        // false.
        if (!client.tilePolygon(sceneX, sceneY, level, size, xs, ys)) return false
        for (i in 0 until 4) {
            // The polygon comes back relative to the viewport, so it is shifted by the viewport
            // origin into absolute screen space.
            xs[i] += view.x
            ys[i] += view.y
        }
        // A zero alpha byte turns the fill off; for example NONE and 0x00FFFFFF are never filled.
        if (fill ushr 24 != 0) g.fillPolygon(xs, ys, 4, fill)
        if (border ushr 24 != 0 && width > 0) {
            for (i in 0 until 4) {
                // The modulo closes the shape by joining corner 3 back to corner 0.
                g.thickLine(xs[i], ys[i], xs[(i + 1) % 4], ys[(i + 1) % 4], width, border)
            }
        }
        return true
    }
}
