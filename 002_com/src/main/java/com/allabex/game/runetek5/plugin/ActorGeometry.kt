package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.SceneDrawer
import com.allabex.game.runetek5.entity.Entity
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.graphics.Matrix
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.model.FaceBuffer
import com.allabex.game.runetek5.graphics.model.Model

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.nanoTime

/**
 * Per-actor screen-space click masks, built from the projected triangles of
 * the models drawn this frame, with a bounding-box sampler as fallback.
 *
 * A slot not requested for more than [KEEP_FRAMES] frames is released.
 */
object ActorGeometry {
    const val SLOTS = 8
    private const val KEEP_FRAMES = 5

    /** Cell budget for a rasterised mask. */
    const val MAX_CELLS = 40_000

    /** Pick counts for the bounding-box sampler fallback. */
    private const val COARSE_PICKS = 220
    private const val EDGE_PICKS = 500

    class Slot {
        @Volatile @JvmField var entity: PathingEntity? = null
        @JvmField var requestedCycle = -1
        @Volatile @JvmField var mask: LocGeometry.Mask? = null
        @JvmField var maskCycle = -1

        /** The kept mask came from the bounding-box sampler. */
        @JvmField var sampled = false

        @JvmField val faces = FaceBuffer()
    }

    @JvmField
    val slots = Array(SLOTS) { Slot() }

    /** Nanoseconds the last [capture] spent. */
    @JvmField
    var lastCaptureNanos = 0L

    /**
     * Marks the entity as wanted this frame, taking a free or the least
     * recently requested slot if it does not hold one yet.
     */
    @JvmStatic
    fun request(entity: PathingEntity) {
        val now = SceneDrawer.timesSceneRendered
        var free = slots[0]
        for (slot in slots) {
            if (slot.entity === entity) {
                slot.requestedCycle = now
                return
            }
            // Prefers an empty slot, or else the one with the oldest request, as the slot to
            // evict. The scan still runs to the end because a later slot may already hold the
            // entity.
            if (slot.entity == null || slot.requestedCycle < free.requestedCycle) free = slot
        }
        // The previous occupant's mask must not be served for the new entity, so it is dropped
        // together with its cycle.
        free.mask = null
        free.maskCycle = -1
        free.requestedCycle = now
        free.entity = entity
    }

    /**
     * The mask captured for the entity this frame, or null if there is none.
     */
    @JvmStatic
    fun current(entity: PathingEntity): LocGeometry.Mask? {
        for (slot in slots) {
            if (slot.entity !== entity) continue
            // A mask from an earlier frame is treated as absent, even though the slot still holds
            // it.
            return slot.mask.takeIf { slot.maskCycle == SceneDrawer.timesSceneRendered }
        }
        return null
    }

    /**
     * Builds the entity's mask from the models just drawn, or releases its
     * slot if it has not been requested recently.
     */
    @JvmStatic
    fun capture(entity: PathingEntity, models: Array<Model?>, matrix: Matrix, pickable: Entity?, toolkit: Toolkit?) {
        // An entity that holds no slot was never requested, so nothing is captured for it.
        val slot = slots.find { it.entity === entity } ?: return

        // Not requested within the last few frames.
        if (SceneDrawer.timesSceneRendered - slot.requestedCycle > KEEP_FRAMES) {
            slot.entity = null
            slot.mask = null
            return
        }
        // The projected triangles and the sampler are not used under orthographic projection, so
        // the slot keeps whatever it had.
        if (OrthoMode.orthographicProjection) return

        val started = nanoTime()

        // If the projection fails, let the models prepare picking and try once more.
        val faces = slot.faces
        var projected = project(models, matrix, faces)
        // Uses the same FaceBuffer for the retry, and project clears it first, so faces left by
        // the failed attempt do not survive.
        if (!projected && entity.pickModels(toolkit)) projected = project(models, matrix, faces)

        val cycle = SceneDrawer.timesSceneRendered

        // A failed projection right after a sampled mask keeps that mask for
        // one more frame, once.
        if (!projected && slot.maskCycle == cycle - 1 && slot.sampled) {
            slot.maskCycle = cycle
            slot.sampled = false
            return
        }

        slot.mask = if (projected) rasterise(faces.points, faces.count, MAX_CELLS) else sample(models, matrix, pickable)
        // Records whether the mask came from the sampler, which the carry-over rule above depends
        // on.
        slot.sampled = !projected
        slot.maskCycle = SceneDrawer.timesSceneRendered
        lastCaptureNanos = nanoTime() - started
    }

    /** Projected coordinates are clamped to this range. */
    private const val LIMIT = 8192

    /**
     * Rasterises [count] projected triangles (six ints each) into a grid of
     * at most [maxCells] cells, coarsening the step until it fits.
     */
    @JvmStatic
    fun rasterise(points: IntArray, count: Int, maxCells: Int): LocGeometry.Mask? {
        var minX = Int.MAX_VALUE
        var minY = Int.MAX_VALUE
        var maxX = Int.MIN_VALUE
        var maxY = Int.MIN_VALUE
        repeat(count * 3) { vertex ->
            val x = points[vertex * 2].coerceIn(-LIMIT, LIMIT)
            val y = points[vertex * 2 + 1].coerceIn(-LIMIT, LIMIT)
            minX = minOf(minX, x)
            maxX = maxOf(maxX, x)
            minY = minOf(minY, y)
            maxY = maxOf(maxY, y)
        }
        // No triangles, or no vertices at all, gives no mask instead of an empty grid.
        if (count == 0 || minX > maxX) return null

        val width = maxX - minX + 1
        val height = maxY - minY + 1
        var step = 1
        // Grows the step one unit at a time until the grid fits the budget. For a 300 by 200 box
        // at step 1 the grid is 301 * 201 = 60,501 cells, over 40,000, so step becomes 2 and the
        // grid is 151 * 101 = 15,251 cells.
        while ((width / step + 1) * (height / step + 1) > maxCells) step++
        val columns = width / step + 1
        val rows = height / step + 1
        val hits = BooleanArray(columns * rows)

        for (face in 0 until count) {
            fill(points, face * 6, minX, minY, step, columns, rows, hits)
        }
        return LocGeometry.Mask(minX, minY, step, columns, rows, hits)
    }

    /**
     * Marks the cells whose centre lies inside the triangle starting at [at],
     * for either winding. Degenerate triangles mark nothing.
     */
    private fun fill(p: IntArray, at: Int, originX: Int, originY: Int, step: Int, columns: Int, rows: Int, hits: BooleanArray) {
        // Coordinates are clamped and widened to Long so that the cross products below cannot
        // overflow Int.
        fun coord(v: Int) = p[at + v].coerceIn(-LIMIT, LIMIT).toLong()
        val ax = coord(0)
        val ay = coord(1)
        val bx = coord(2)
        val by = coord(3)
        val cx = coord(4)
        val cy = coord(5)

        // Twice the signed area. Its sign gives the winding, so the edge tests below accept either
        // winding.
        val area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax)
        if (area == 0L) return

        val inset = step / 2L
        // Rounds up so the first column is the first whose centre is at or right of the triangle's
        // left edge, and clamps it into the grid. The right and bottom bounds round down the same
        // way.
        val left = (((minOf(ax, bx, cx) - originX) - inset + step - 1) / step).toInt().coerceAtLeast(0)
        val right = (((maxOf(ax, bx, cx) - originX) - inset) / step).toInt().coerceAtMost(columns - 1)
        val top = (((minOf(ay, by, cy) - originY) - inset + step - 1) / step).toInt().coerceAtLeast(0)
        val bottom = (((maxOf(ay, by, cy) - originY) - inset) / step).toInt().coerceAtMost(rows - 1)

        for (row in top..bottom) {
            val wy = originY + row.toLong() * step + inset
            for (column in left..right) {
                val wx = originX + column.toLong() * step + inset
                val w0 = (bx - ax) * (wy - ay) - (by - ay) * (wx - ax)
                val w1 = (cx - bx) * (wy - by) - (cy - by) * (wx - bx)
                val w2 = (ax - cx) * (wy - cy) - (ay - cy) * (wx - cx)
                // A centre exactly on an edge counts as inside, so neighbouring triangles leave no
                // gap along their shared edge.
                val inside = if (area > 0) (w0 >= 0 && w1 >= 0 && w2 >= 0) else (w0 <= 0 && w1 <= 0 && w2 <= 0)
                if (inside) hits[row * columns + column] = true
            }
        }
    }

    // Picking can throw a NullPointerException; it counts as a miss.
    private fun pickedSafely(model: Model, x: Int, y: Int, matrix: Matrix): Boolean {
        return try {
            model.calculateProjection(x, y, matrix, false, 0)
        } catch (_: NullPointerException) {
            false
        }
    }

    /** The bounding-box sampler, used when the projection fails. */
    private fun sample(models: Array<Model?>, matrix: Matrix, pickable: Entity?): LocGeometry.Mask? {
        // Without a pickable entity there are no bounds to sample, so the result is null.
        val bounds = pickable?.let { LocGeometry.bounds(it) } ?: return null
        return LocGeometry.sampleShape(bounds[0], bounds[1], bounds[2] - bounds[0] + 1, bounds[3] - bounds[1] + 1, COARSE_PICKS, EDGE_PICKS) { x, y ->
            models.any { it != null && pickedSafely(it, x.toInt(), y.toInt(), matrix) }
        }
    }

    private fun project(models: Array<Model?>, matrix: Matrix, faces: FaceBuffer): Boolean {
        faces.clear()
        for (model in models) {
            // One model that fails makes the whole projection fail, so the mask is never built
            // from only some of the models.
            if (model != null && !model.projectFaces(matrix, faces)) return false
        }
        return true
    }
}
