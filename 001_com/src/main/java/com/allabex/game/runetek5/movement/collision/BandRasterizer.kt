package com.allabex.game.runetek5.movement.collision

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Rasterizes a model into a [CellMask].
 *
 * Vertex heights are measured from the terrain under each vertex, and only
 * the part of each face lying between the band top and the band bottom is
 * rasterized.
 */
class BandRasterizer(private val bandTop: Double = BAND_TOP) {

    /**
     * Heights grow downward in numbers, so a point higher up has a more negative height. The band
     * runs from BAND_TOP, 450 units up, to BAND_BOTTOM, 8 units up.
     */
    companion object {
        const val FLOOR_CLEARANCE = 8
        const val STEP_HEIGHT = 150
        const val BODY_HEIGHT = 450

        const val BAND_TOP = -BODY_HEIGHT.toDouble()
        const val BAND_BOTTOM = -FLOOR_CLEARANCE.toDouble()
        const val STEP_BOTTOM = -STEP_HEIGHT.toDouble()

        private const val TRIANGLE_VERTICES = 3

        private const val INITIAL_POSITIONS = 4096

        // A convex polygon cut with one straight line contributes at most one
        // vertex beyond what it started with.
        private const val MAX_CLIPPED_VERTICES = TRIANGLE_VERTICES + 2

        // Tolerance for a line passing exactly through a cell corner.
        private const val CORNER_EPSILON = 1e-9
    }

    /**
     * These scratch polygons swap roles between the two clips. The instance is reused for every
     * call, so calls on one instance must not overlap.
     */
    private val firstX = DoubleArray(MAX_CLIPPED_VERTICES)
    private val firstY = DoubleArray(MAX_CLIPPED_VERTICES)
    private val firstZ = DoubleArray(MAX_CLIPPED_VERTICES)
    private val secondX = DoubleArray(MAX_CLIPPED_VERTICES)
    private val secondY = DoubleArray(MAX_CLIPPED_VERTICES)
    private val secondZ = DoubleArray(MAX_CLIPPED_VERTICES)

    /**
     * This buffer only ever grows. It is reused across models and is sized by the largest vertex
     * count seen so far.
     */
    private var heights = DoubleArray(INITIAL_POSITIONS)

    /**
     * The band bottom used for the last model: [STEP_BOTTOM] for a tree whose
     * drawn top lies beyond [BAND_TOP], otherwise [BAND_BOTTOM].
     */
    var modelBottom = BAND_BOTTOM
        private set

    /**
     * @param xs model-space positions — [positions] of them
     * @param ys model-space heights
     * @param zs model-space positions — [positions] of them
     * @param positions how many model vertices the arrays hold
     * @param faces three consecutive indices per triangle
     * @param faceCount how many triangles they describe
     * @param originX world X of the model origin
     * @param originY world height of the model origin
     * @param originZ world Z of the model origin
     * @param ground terrain height lookup
     * @param limitMinX lowest world X the mask may cover
     * @param limitMinZ lowest world Z the mask may cover
     * @param limitMaxX highest world X the mask may cover
     * @param limitMaxZ highest world Z the mask may cover
     * @param tree whether the model is a tree, which moves the band bottom to
     * [STEP_BOTTOM] when its drawn top lies beyond [BAND_TOP]
     */
    fun model(
        xs: IntArray,
        ys: IntArray,
        zs: IntArray,
        positions: Int,
        faces: IntArray,
        faceCount: Int,
        originX: Double,
        originY: Double,
        originZ: Double,
        ground: GroundHeight,
        limitMinX: Double,
        limitMinZ: Double,
        limitMaxX: Double,
        limitMaxZ: Double,
        tree: Boolean = false,
    ): CellMask {
        // Only the first `positions` entries are valid for the current model.
        if (heights.size < positions) {
            heights = DoubleArray(positions)
        }
        for (index in 0 until positions) {
            val terrain = ground.at(
                (originX + xs[index]).toInt(),
                (originZ + zs[index]).toInt(),
            )
            // The terrain is sampled at the truncated world X and Z of each vertex. Negative
            // results mean the vertex is above the ground.
            heights[index] = originY + ys[index] - terrain
        }

        // Heights are relative to the ground under each vertex, so the band
        // follows the terrain instead of sitting at a fixed world height.
        val floor = if (tree && drawnTop(faces, faceCount) < BAND_TOP) STEP_BOTTOM else BAND_BOTTOM
        // This is exposed so callers can tell which bottom the returned mask was built against.
        modelBottom = floor

        // Bounds of the faces that reach into the band.
        var boundsMinX = Double.POSITIVE_INFINITY
        var boundsMinZ = Double.POSITIVE_INFINITY
        var boundsMaxX = Double.NEGATIVE_INFINITY
        var boundsMaxZ = Double.NEGATIVE_INFINITY

        // This first pass only sizes the mask. Faces outside the band do not widen it.
        for (face in 0 until faceCount) {
            val a = faces[face * TRIANGLE_VERTICES]
            val b = faces[face * TRIANGLE_VERTICES + 1]
            val c = faces[face * TRIANGLE_VERTICES + 2]
            if (!touchesBand(heights[a], heights[b], heights[c], floor)) {
                continue
            }
            boundsMinX = min(boundsMinX, min(xs[a], min(xs[b], xs[c])) + originX)
            boundsMaxX = max(boundsMaxX, max(xs[a], max(xs[b], xs[c])) + originX)
            boundsMinZ = min(boundsMinZ, min(zs[a], min(zs[b], zs[c])) + originZ)
            boundsMaxZ = max(boundsMaxZ, max(zs[a], max(zs[b], zs[c])) + originZ)
        }

        // The caller's limits are applied after the face bounds. With no faces in the band, the
        // bounds stay at +inf and -inf, so the check below returns an empty mask.
        boundsMinX = max(boundsMinX, limitMinX)
        boundsMinZ = max(boundsMinZ, limitMinZ)
        boundsMaxX = min(boundsMaxX, limitMaxX)
        boundsMaxZ = min(boundsMaxZ, limitMaxZ)
        if (boundsMinX > boundsMaxX || boundsMinZ > boundsMaxZ) {
            return CellMask(0, 0, 0, 0)
        }

        val originCellX = cellOf(boundsMinX)
        val originCellZ = cellOf(boundsMinZ)
        // Width and height are inclusive cell counts. For example, X from 3.0 to 20.0 covers cells
        // 0 to 2, so the width is 3.
        val mask = CellMask(
            originX = originCellX,
            originZ = originCellZ,
            width = cellOf(boundsMaxX) - originCellX + 1,
            height = cellOf(boundsMaxZ) - originCellZ + 1,
        )

        // Every face is passed on here. triangle repeats the band test, so faces outside the band
        // are skipped there.
        for (face in 0 until faceCount) {
            val a = faces[face * TRIANGLE_VERTICES]
            val b = faces[face * TRIANGLE_VERTICES + 1]
            val c = faces[face * TRIANGLE_VERTICES + 2]
            triangle(
                mask,
                xs[a] + originX, heights[a], zs[a] + originZ,
                xs[b] + originX, heights[b], zs[b] + originZ,
                xs[c] + originX, heights[c], zs[c] + originZ,
                floor,
            )
        }
        return mask
    }

    /**
     * This returns the smallest height, which is the highest point because height grows downward.
     * Each vertex is visited once for every face that uses it.
     */
    private fun drawnTop(faces: IntArray, faceCount: Int): Double {
        var top = Double.POSITIVE_INFINITY
        for (index in 0 until faceCount * TRIANGLE_VERTICES) {
            top = min(top, heights[faces[index]])
        }
        return top
    }

    /**
     * The face reaches into the band when its highest point, the minimum height, is at or above
     * `bottom`, and its lowest point, the maximum height, is at or below the band top.
     */
    fun touchesBand(ay: Double, by: Double, cy: Double, bottom: Double = BAND_BOTTOM): Boolean =
        max(ay, max(by, cy)) >= bandTop && min(ay, min(by, cy)) <= bottom

    /**
     * Clips one triangle to the band and rasterizes what is left.
     *
     * Height-field polygon clip followed by per-row span fill, then the
     * outline of the clipped polygon is walked cell by cell.
     */
    fun triangle(
        mask: CellMask,
        ax: Double, ay: Double, az: Double,
        bx: Double, by: Double, bz: Double,
        cx: Double, cy: Double, cz: Double,
        bottom: Double = BAND_BOTTOM,
    ) {
        if (!touchesBand(ay, by, cy, bottom)) {
            return
        }

        firstX[0] = ax; firstY[0] = ay; firstZ[0] = az
        firstX[1] = bx; firstY[1] = by; firstZ[1] = bz
        firstX[2] = cx; firstY[2] = cy; firstZ[2] = cz

        // The first clip keeps y >= bandTop from first into second. The second clip keeps y <=
        // bottom and writes back into first, so the final polygon ends up in first.
        val aboveCount = clip(firstX, firstY, firstZ, TRIANGLE_VERTICES, secondX, secondY, secondZ, bandTop, keepAbove = true)
        if (aboveCount == 0) {
            return
        }
        val belowCount = clip(secondX, secondY, secondZ, aboveCount, firstX, firstY, firstZ, bottom, keepAbove = false)
        if (belowCount == 0) {
            return
        }

        // A row fill alone can miss cells that an edge only grazes at a row boundary.
        fillRows(mask, firstX, firstZ, belowCount)

        // The outline is walked as well, so every cell an edge touches is set.
        for (index in 0 until belowCount) {
            // The last vertex connects back to vertex 0 to close the polygon.
            val next = if (index + 1 == belowCount) 0 else index + 1
            supercover(mask, firstX[index], firstZ[index], firstX[next], firstZ[next])
        }
    }

    /** Keep whichever side of the limit the caller asked for. */
    private fun clip(
        inX: DoubleArray, inY: DoubleArray, inZ: DoubleArray, count: Int,
        outX: DoubleArray, outY: DoubleArray, outZ: DoubleArray,
        limit: Double, keepAbove: Boolean,
    ): Int {
        // Each pass over an edge writes at most two vertices. A triangle cut by one line gives at
        // most 4, which stays within MAX_CLIPPED_VERTICES.
        var written = 0
        for (index in 0 until count) {
            val next = if (index + 1 == count) 0 else index + 1
            val y = inY[index]
            val nextY = inY[next]
            // Points exactly on the limit count as inside, so the band edges themselves are kept.
            val inside = if (keepAbove) y >= limit else y <= limit
            val nextInside = if (keepAbove) nextY >= limit else nextY <= limit

            if (inside) {
                outX[written] = inX[index]
                outY[written] = y
                outZ[written] = inZ[index]
                written++
            }
            // This test only passes when y and nextY lie on opposite sides of the limit, so the
            // divisor is never zero. The new point lies at that crossing.
            if (inside != nextInside) {
                val t = (limit - y) / (nextY - y)
                outX[written] = inX[index] + t * (inX[next] - inX[index])
                outY[written] = limit
                outZ[written] = inZ[index] + t * (inZ[next] - inZ[index])
                written++
            }
        }
        return written
    }

    /** Fill every row the polygon crosses with its full span of cells. */
    private fun fillRows(mask: CellMask, xs: DoubleArray, zs: DoubleArray, count: Int) {
        var minZ = zs[0]
        var maxZ = zs[0]
        for (index in 1 until count) {
            minZ = min(minZ, zs[index])
            maxZ = max(maxZ, zs[index])
        }
        val firstRow = cellOf(minZ)
        // lastCellOf keeps a polygon ending exactly on a row edge from claiming the next row. For
        // example, maxZ = 16.0 ends at row 1, not row 2.
        val lastRow = lastCellOf(maxZ, firstRow)

        for (row in firstRow..lastRow) {
            val rowMinimum = cellEdge(row)
            val rowMaximum = cellEdge(row + 1)
            var minX = Double.POSITIVE_INFINITY
            var maxX = Double.NEGATIVE_INFINITY

            for (index in 0 until count) {
                val next = if (index + 1 == count) 0 else index + 1
                val x0 = xs[index]
                val z0 = zs[index]
                val x1 = xs[next]
                val z1 = zs[next]
                if (z0 == z1) {
                    // An edge lying flat within this row contributes its whole length.
                    if (z0 < rowMinimum || z0 > rowMaximum) {
                        continue
                    }
                    minX = min(minX, min(x0, x1))
                    maxX = max(maxX, max(x0, x1))
                    continue
                }
                // Which stretch of this edge passes through the row.
                val enter = (rowMinimum - z0) / (z1 - z0)
                val leave = (rowMaximum - z0) / (z1 - z0)
                val from = max(0.0, min(enter, leave))
                val to = min(1.0, max(enter, leave))
                if (from > to) {
                    continue
                }
                val fromX = x0 + (x1 - x0) * from
                val toX = x0 + (x1 - x0) * to
                minX = min(minX, min(fromX, toX))
                maxX = max(maxX, max(fromX, toX))
            }

            // This also rejects the case where no edge touched the row, which leaves minX at +inf.
            if (!(minX <= maxX)) {
                continue
            }
            val firstCell = cellOf(minX)
            mask.fillRow(row, firstCell, lastCellOf(maxX, firstCell))
        }
    }

    /** Every cell a straight line touches, corners included. */
    private fun supercover(mask: CellMask, x0: Double, z0: Double, x1: Double, z1: Double) {
        val dx = x1 - x0
        val dz = z1 - z0

        // When a line runs in the negative direction from exactly a cell edge, it leaves the lower
        // cell. startCell steps back so the walk starts in that cell.
        var cellX = startCell(x0, dx)
        var cellZ = startCell(z0, dz)
        // The end cells use the reversed direction, so a line ending exactly on an edge stays in
        // the cell it arrives from.
        val endCellX = startCell(x1, -dx)
        val endCellZ = startCell(z1, -dz)

        val stepX = if (dx > 0) 1 else -1
        val stepZ = if (dz > 0) 1 else -1
        var nextX = if (dx == 0.0) Double.POSITIVE_INFINITY else (boundary(cellX, stepX) - x0) / dx
        var nextZ = if (dz == 0.0) Double.POSITIVE_INFINITY else (boundary(cellZ, stepZ) - z0) / dz
        val deltaX = if (dx == 0.0) Double.POSITIVE_INFINITY else CELL_UNITS.toDouble() / abs(dx)
        val deltaZ = if (dz == 0.0) Double.POSITIVE_INFINITY else CELL_UNITS.toDouble() / abs(dz)

        mask.set(cellX, cellZ)
        // This is the number of single-axis steps needed to reach the end cell. A corner step
        // covers two of them at once.
        var remaining = abs(endCellX - cellX) + abs(endCellZ - cellZ)
        while (remaining > 0) {
            when {
                // A near-tie between the two crossing times means the line passes through a
                // corner. Without this case the walk would pick just one of the two neighbours.
                abs(nextX - nextZ) <= CORNER_EPSILON -> {
                    // The line passes through a corner, so both neighbours
                    // are touched as well as the diagonal.
                    mask.set(cellX + stepX, cellZ)
                    mask.set(cellX, cellZ + stepZ)
                    cellX += stepX
                    cellZ += stepZ
                    nextX += deltaX
                    nextZ += deltaZ
                    remaining -= 2
                }
                nextX < nextZ -> {
                    cellX += stepX
                    nextX += deltaX
                    remaining -= 1
                }
                else -> {
                    cellZ += stepZ
                    nextZ += deltaZ
                    remaining -= 1
                }
            }
            mask.set(cellX, cellZ)
        }
    }

    /** The cell a line starts in, stepped back to the one it leaves from. */
    private fun startCell(coordinate: Double, direction: Double): Int {
        val cell = cellOf(coordinate)
        // For example, coordinate 16.0 moving left gives cell 1 instead of 2.
        return if (direction < 0 && coordinate == cellEdge(cell)) cell - 1 else cell
    }

    private fun boundary(cell: Int, step: Int): Double =
        cellEdge(if (step > 0) cell + 1 else cell)
}
