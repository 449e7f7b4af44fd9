package com.allabex.game.runetek5

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Scanline filler of polygons: [addEdges] takes the polygon's vertices, [initializeScanline] starts
 * at a top row, and each [advanceScanline] gives the next horizontal span inside the polygon
 * ([scanlineStartX] inclusive until [scanlineEndX] exclusive, on row [scanlineY]), row by row
 * downwards. Spans come from the even-odd rule, so concave polygons give several spans per row.
 * Not safe for concurrent use.
 */
object PolygonFiller {
    /** Edges with their top end first: x0, y0 (top, inclusive), x1, y1 (bottom, exclusive). */
    private var edgeX0 = IntArray(16)
    private var edgeY0 = IntArray(16)
    private var edgeX1 = IntArray(16)
    private var edgeY1 = IntArray(16)
    private var edgeCount = 0

    private var minY = Int.MAX_VALUE
    private var maxY = Int.MIN_VALUE

    /** The sorted crossings of the current row; spans are the pairs (0, 1), (2, 3), ... */
    private var crossings = IntArray(16)
    private var crossingCount = 0
    private var crossingIndex = 0

    private var nextRow = 0

    @JvmField
    var scanlineY = 0

    @JvmField
    var scanlineStartX = 0

    @JvmField
    var scanlineEndX = 0

    @JvmStatic
    fun resetEdgeBuffer() {
        edgeCount = 0
        minY = Int.MAX_VALUE
        maxY = Int.MIN_VALUE
        crossingCount = 0
        crossingIndex = 0
    }

    /** Adds the closed polygon of [count] vertices packed as x, y pairs in [vertices]. */
    @JvmStatic
    fun addEdges(vertices: IntArray?, count: Int) {
        // Two vertices make the same edge twice. Its equal crossings then give only empty spans.
        if (vertices == null || count < 2) {
            return
        }
        for (i in 0 until count) {
            // The last vertex joins back to the first, which closes the polygon.
            val j = if (i + 1 == count) 0 else i + 1
            addEdge(vertices[i * 2], vertices[i * 2 + 1], vertices[j * 2], vertices[j * 2 + 1])
        }
    }

    private fun addEdge(ax: Int, ay: Int, bx: Int, by: Int) {
        // A horizontal edge crosses no row.
        if (ay == by) {
            return
        }
        // The arrays grow by doubling, and all four always keep the same size.
        if (edgeCount == edgeX0.size) {
            val size = edgeCount * 2
            edgeX0 = edgeX0.copyOf(size)
            edgeY0 = edgeY0.copyOf(size)
            edgeX1 = edgeX1.copyOf(size)
            edgeY1 = edgeY1.copyOf(size)
        }
        // Edges are stored top end first, so the row test in collectCrossings needs only one
        // order.
        if (ay < by) {
            edgeX0[edgeCount] = ax
            edgeY0[edgeCount] = ay
            edgeX1[edgeCount] = bx
            edgeY1[edgeCount] = by
        } else {
            edgeX0[edgeCount] = bx
            edgeY0[edgeCount] = by
            edgeX1[edgeCount] = ax
            edgeY1[edgeCount] = ay
        }
        minY = minOf(minY, edgeY0[edgeCount])
        maxY = maxOf(maxY, edgeY1[edgeCount])
        edgeCount++
    }

    /** Starts the walk at row [top]; rows above the polygon are skipped. */
    @JvmStatic
    fun initializeScanline(top: Int) {
        // Rows above the polygon's top hold no crossings, so the walk starts no higher than minY.
        nextRow = maxOf(top, minY)
        crossingCount = 0
        crossingIndex = 0
    }

    /** Moves to the next span above row [bottom] (exclusive); false when there is none. */
    @JvmStatic
    fun advanceScanline(bottom: Int): Boolean {
        while (true) {
            // Crossings are taken in pairs; an unpaired last crossing is dropped.
            while (crossingIndex + 1 < crossingCount) {
                val start = crossings[crossingIndex]
                val end = crossings[crossingIndex + 1]
                crossingIndex += 2
                // Equal crossings, as at a peak vertex, make an empty span and are skipped.
                if (end > start) {
                    scanlineStartX = start
                    scanlineEndX = end
                    return true
                }
            }
            // Both limits are exclusive; edges end before their bottom row, so row maxY has no
            // crossings.
            if (nextRow >= bottom || nextRow >= maxY) {
                return false
            }
            collectCrossings(nextRow)
            scanlineY = nextRow
            nextRow++
        }
    }

    private fun collectCrossings(y: Int) {
        crossingCount = 0
        crossingIndex = 0
        for (e in 0 until edgeCount) {
            val y0 = edgeY0[e]
            val y1 = edgeY1[e]
            // The top is inclusive and the bottom exclusive. Where one edge ends and the next
            // starts, the shared vertex is counted once.
            if (y < y0 || y >= y1) {
                continue
            }
            val x0 = edgeX0[e]
            // Long avoids overflow. For edge (0,0)-(10,4) on row 1: 0 + 1 * 10 / 4 = 2, truncated.
            val x = x0 + ((y - y0).toLong() * (edgeX1[e] - x0) / (y1 - y0)).toInt()
            if (crossingCount == crossings.size) {
                crossings = crossings.copyOf(crossingCount * 2)
            }
            crossings[crossingCount++] = x
        }
        crossings.sort(0, crossingCount)
    }
}
