/*
 * Decides whether a tile-local point lies in a floor overlay shape. inOverlay reads the shape's
 * face count and per-face vertex indices from MapLoader, and rotatedX and rotatedY turn each index
 * into tile coordinates. contains then tests the point against each triangle, stopping at the
 * first hit.
 */
package com.allabex.game.runetek5.sound.footsteps

import com.allabex.game.runetek5.scene.MapLoader

/**
 * Floor shapes. An overlay shape is drawn as triangles over the tile; a point is in the overlay
 * when it falls inside any of the shape's triangles after rotation.
 */
object ShapeGeometry {
    const val TILE = 512
    const val NO_OVERLAY_SHAPE = 12

    fun inOverlay(shape: Int, rotation: Int, lx: Int, ly: Int): Boolean {
        // Shapes outside the face-count table are never in an overlay, so the array lookups below
        // never index past it.
        if (shape !in MapLoader.OVERLAY_FACE_COUNT.indices) {
            return false
        }
        val count = MapLoader.OVERLAY_FACE_COUNT[shape]
        val a = MapLoader.SHAPE_VERTEX_A[shape]
        val b = MapLoader.SHAPE_VERTEX_B[shape]
        val c = MapLoader.SHAPE_VERTEX_C[shape]
        for (f in 0 until count) {
            val ax = rotatedX(a[f], rotation); val ay = rotatedY(a[f], rotation)
            val bx = rotatedX(b[f], rotation); val by = rotatedY(b[f], rotation)
            val cx = rotatedX(c[f], rotation); val cy = rotatedY(c[f], rotation)
            if (contains(ax, ay, bx, by, cx, cy, lx, ly)) return true
        }
        return false
    }

    fun rotatedX(vertex: Int, rotation: Int): Int {
        val x = MapLoader.tileSizeDeltasX[vertex]
        val y = MapLoader.tileSizeDeltasY[vertex]
        // Only the low two bits count, so rotation 5 acts as 1. Under rotation 1, a delta pair
        // (100, 0) maps to (0, 412).
        return when (rotation and 3) {
            1 -> y; 2 -> TILE - x; 3 -> TILE - y; else -> x
        }
    }

    fun rotatedY(vertex: Int, rotation: Int): Int {
        val x = MapLoader.tileSizeDeltasX[vertex]
        val y = MapLoader.tileSizeDeltasY[vertex]
        return when (rotation and 3) {
            1 -> TILE - x; 2 -> TILE - y; 3 -> x; else -> y
        }
    }

    fun contains(
        ax: Int, ay: Int, bx: Int, by: Int, cx: Int, cy: Int, px: Int, py: Int
    ): Boolean {
        val d1 = cross(ax, ay, bx, by, px, py)
        val d2 = cross(bx, by, cx, cy, px, py)
        val d3 = cross(cx, cy, ax, ay, px, py)
        // A zero cross product sets neither flag, so a point exactly on an edge counts as inside.
        val negative = d1 < 0 || d2 < 0 || d3 < 0
        val positive = d1 > 0 || d2 > 0 || d3 > 0
        // A triangle with zero area is rejected, even though every point would pass the sign test.
        return !(negative && positive) && cross(ax, ay, bx, by, cx, cy) != 0L
    }

    /**
     * Widening to Long before multiplying keeps the product from overflowing Int.
     */
    fun cross(ax: Int, ay: Int, bx: Int, by: Int, px: Int, py: Int): Long =
        (bx - ax).toLong() * (py - ay) - (by - ay).toLong() * (px - ax)
}
