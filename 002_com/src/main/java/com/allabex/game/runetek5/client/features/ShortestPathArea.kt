/*
 * Tests whether a tile lies inside a polygon limited to a range of levels, built from a transport
 * row's "x", "y" and "levels" requirements. A level and bounding-box check rejects most points
 * cheaply, then ray casting decides the rest, and points on an edge count as inside.
 */
package com.allabex.game.runetek5.client.features

import kotlin.jvm.JvmStatic

/** Polygon area limited to a range of levels. */
class ShortestPathArea(
    private val xs: IntArray,
    private val ys: IntArray,
    private val minLevel: Int,
    private val maxLevel: Int
) {
    /**
     * For an empty array the fallbacks give ranges like 0..-1, which contain no value.
     */
    private val minX = xs.minOrNull() ?: 0
    private val maxX = xs.maxOrNull() ?: -1
    private val minY = ys.minOrNull() ?: 0
    private val maxY = ys.maxOrNull() ?: -1

    fun contains(x: Int, y: Int, level: Int): Boolean {
        // Polygons with fewer than three vertices never contain any point.
        if (xs.size <= 2 || level !in minLevel..maxLevel
        || x !in minX..maxX
        || y !in minY..maxY
        ) {
            return false
        }

        // Ray casting; a point lying on an edge counts as inside.
        var inside = false
        // j trails i and starts at the last vertex, so the first edge closes the polygon.
        var j = xs.size - 1
        for (i in xs.indices) {
            val dxl = xs[j] - xs[i]
            val dyl = ys[j] - ys[i]
            // The crossing x is computed in floating point; the edge test below settles points
            // exactly on an edge.
            if ((ys[i] > y) != (ys[j] > y) && x < dxl.toDouble() * (y - ys[i]) / dyl + xs[i]) {
                inside = !inside
            }
            // A zero cross product means the point lies on the edge's line. The range check on the
            // longer axis then confirms it is within the segment, for example (2,0) on the edge
            // from (0,0) to (4,0).
            if ((x - xs[i]) * dyl - (y - ys[i]) * dxl == 0) {
                val onEdge =
                    if (Math.abs(dxl) >= Math.abs(dyl)) {
                        (if (dxl > 0) xs[i] else xs[j]) <= x && x <= if (dxl > 0) xs[j] else xs[i]
                    } else {
                        (if (dyl > 0) ys[i] else ys[j]) <= y && y <= if (dyl > 0) ys[j] else ys[i]
                    }
                if (onEdge) return true
            }
            j = i
        }
        return inside
    }

    companion object {
        @JvmStatic
        fun of(row: ShortestPathTransport): ShortestPathArea? {
            // Entries that are not integers are dropped, which can leave x and y with different
            // counts and cause a null result.
            val xs = row.requirements["x"].orEmpty().split(",").mapNotNull { it.toIntOrNull() }
            val ys = row.requirements["y"].orEmpty().split(",").mapNotNull { it.toIntOrNull() }
            if (xs.size != ys.size || xs.size < 3) return null
            // "1-3" gives levels 1..3. A missing value gives 0 for that bound.
            val levels = row.requirements["levels"].orEmpty().split("-").mapNotNull(String::toIntOrNull)
            return ShortestPathArea(xs.toIntArray(), ys.toIntArray(), levels.getOrElse(0) { 0 }, levels.getOrElse(1) { 0 })
        }
    }
}
