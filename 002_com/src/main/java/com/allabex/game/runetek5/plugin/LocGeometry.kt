package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.entity.Entity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.model.FaceBuffer
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.scene.tile.Tile
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import java.lang.Math.rint
import kotlin.math.sin
import kotlin.math.sqrt

// Screen-space geometry of loc entities: pick masks, hulls, click boxes and
// outlines.

object LocGeometry {

	/**
	 * Grid of pick samples: cell (column, row) is sampled at screen (x + column * step, y + row *
	 * step).
	 */
	class Mask(
		@JvmField val x: Int, @JvmField val y: Int,
		@JvmField val step: Int,
		@JvmField val columns: Int, @JvmField val rows: Int,
		@JvmField val hits: BooleanArray,
	) {
		/**
		 * Cells outside the grid count as uncovered, so neighbour checks at the border need no
		 * special case.
		 */
		fun hit(column: Int, row: Int): Boolean =
			column in 0..<columns && row in 0..<rows && hits[row * columns + column]
	}

	// Sampling budgets for the pick-test fallback: samples on the coarse
	// grid, the largest fine grid, and fine samples spent along the edges.
	private const val COARSE_SAMPLES = 2500
	private const val MAX_FINE_CELLS = 80000
	private const val EDGE_SAMPLES = 4000

	// Circle points per half turn around each bounding box end.
	private const val CAPSULE_STEPS = 8

	private var cachedEntity: Entity? = null
	private var cachedKey = IntArray(0)
	private var cachedMask: Mask? = null
	private val faces = FaceBuffer()

	@JvmStatic
	fun find(tileX: Int, tileY: Int, level: Int, baseId: Int): Entity? {
		val tile = tile(tileX, tileY, level) ?: return null
		for (candidate in arrayOf(
			tile.primaryWall, tile.secondaryWall,
			tile.primaryWallDecoration, tile.secondaryWallDecoration,
			tile.groundDecoration,
		)) {
			// Walls and decorations are checked before interactive locs, so the first match in
			// that order wins.
			if (matches(candidate, baseId)) {
				return candidate as Entity
			}
		}
		var container = tile.interactives
		while (container != null) {
			val loc = container.interactiveObject
			if (matches(loc, baseId)) {
				return loc as Entity
			}
			container = container.child
		}
		return null
	}

	private fun matches(candidate: Any?, baseId: Int): Boolean {
		val loc = candidate as? GameObject ?: return false
		// Matches either the loc's own id or the id it resolves to.
		return candidate is Entity && (loc.id == baseId || ClientApiImpl.resolveLoc(loc.id) == baseId)
	}

	private fun tile(tileX: Int, tileY: Int, level: Int): Tile? {
		val levels = Resource.mapRegion?.scene?.tiles ?: return null
		if (level !in levels.indices) {
			return null
		}
		val tiles = levels[level]
		if (tileX !in tiles.indices) {
			return null
		}
		val column = tiles[tileX]
		return if (tileY in column.indices) column[tileY] else null
	}

	// The entity when its pick bounding boxes were placed on screen by the last draw, else null.
	@JvmStatic
	fun pickable(entity: Entity): Entity? =
		if (entity.boundingBoxPolygons?.any { it.positionCalculated } == true) entity else null

	// Screen bounds (minX, minY, maxX, maxY) of the position-calculated
	// bounding box polygons, or null when there are none.
	internal fun bounds(pickable: Entity): IntArray? {
		val polygons = pickable.boundingBoxPolygons ?: return null
		var minX = Int.MAX_VALUE
		var minY = Int.MAX_VALUE
		var maxX = Int.MIN_VALUE
		var maxY = Int.MIN_VALUE
		for (polygon in polygons) {
			if (polygon == null || !polygon.positionCalculated) {
				continue
			}
			minX = min(minX, min(polygon.left, polygon.right) - polygon.size)
			maxX = max(maxX, max(polygon.left, polygon.right) + polygon.size)
			minY = min(minY, min(polygon.bottom, polygon.top) - polygon.size)
			maxY = max(maxY, max(polygon.bottom, polygon.top) + polygon.size)
		}
		// No usable polygon leaves minX at Int.MAX_VALUE, above maxX, so null means nothing to
		// bound.
		return if (minX > maxX) null else intArrayOf(minX, minY, maxX, maxY)
	}

	// The entity's pick mask, cached while its screen bounds, position and
	// toolkit stay the same. Rasterises the entity's pick shape, falling
	// back to sampling pick tests over its bounds.
	@JvmStatic
	fun mask(entity: Entity): Mask? {
		val toolkit = ClientState.activeToolkit ?: return null
		val pickable = pickable(entity) ?: return null
		val box = bounds(pickable) ?: return null
		val width = box[2] - box[0] + 1
		val height = box[3] - box[1] + 1
		if (width <= 0 || height <= 0) {
			return null
		}
		val key = intArrayOf(
			box[0], box[1], box[2], box[3],
			entity.absolutePosition.coords.x.toInt(), entity.absolutePosition.coords.z.toInt(), entity.plane.toInt(),
			toolkit.index,
		)
		// The cache holds one entity only; any change in bounds, position, level or toolkit index
		// rebuilds the mask.
		if (entity === cachedEntity && key.contentEquals(cachedKey)) {
			return cachedMask
		}
		faces.clear()
		// Without a pick shape, or when rasterising yields nothing, per-pixel pick tests over the
		// bounds are used instead.
		val mask = (if (entity.pickShape(toolkit, faces)) {
			// Exact: rasterise the faces of the entity's pick shape.
			ActorGeometry.rasterise(faces.points, faces.count, 40000)
		} else {
			null
		}) ?: sampleShape(box[0], box[1], width, height, COARSE_SAMPLES, EDGE_SAMPLES) { x, y ->
			entity.calculateProjection(toolkit, x, y)
		}
		cachedEntity = entity
		cachedKey = key
		cachedMask = mask
		return mask
	}

	@JvmStatic
	fun sampleShape(
		left: Int, top: Int, width: Int, height: Int, coarseBudget: Int, edgeBudget: Int,
		pick: (Int, Int) -> Boolean,
	): Mask {
		var step = 1
		// Grow the step until a (width/step + 1) by (height/step + 1) grid fits the budget: a 400
		// by 300 box with a budget of 2500 settles on step 9, giving 45 by 34 = 1530 samples.
		while (((width / step) + 1) * ((height / step) + 1) > coarseBudget) {
			step += 1
		}
		val columns = width / step + 1
		val rows = height / step + 1
		val hits = BooleanArray(columns * rows)
		for (row in 0..<rows) {
			for (column in 0..<columns) {
				hits[row * columns + column] = pick(left + column * step, top + row * step)
			}
		}
		val coarse = Mask(left, top, step, columns, rows, hits)
		if (step == 1) {
			return coarse
		}
		// Refine along the boundary only: coarse cells whose neighbourhood
		// disagrees about containment, every other fine cell takes the
		// coarse value under it. Boundary-cell count sets the finest step
		// that stays inside budget.
		val edge = BooleanArray(columns * rows)
		var edges = 0
		for (row in 0..<rows) {
			for (column in 0..<columns) {
				if (coarse.differsFromNeighbour(column, row)) {
					edge[row * columns + column] = true
					edges += 1
				}
			}
		}
		var fine = 1
		// Each boundary coarse cell costs about ceil(step/fine) squared fine samples. With 40 edge
		// cells, step 9 and a budget of 4000, fine 1 would cost 3240 and is kept if the whole fine
		// grid also stays within MAX_FINE_CELLS.
		while (fine < step && (
				edges.toLong() * ((step + fine - 1) / fine) * ((step + fine - 1) / fine) > edgeBudget ||
				(width / fine + 1).toLong() * (height / fine + 1) > MAX_FINE_CELLS
			)
		) {
			fine += 1
		}
		// No fine step cheaper than the coarse one fits both budgets, so the coarse mask is
		// returned unrefined.
		if (fine >= step) {
			return coarse
		}
		val fineColumns = width / fine + 1
		val fineRows = height / fine + 1
		val fineHits = BooleanArray(fineColumns * fineRows)
		for (row in 0..<fineRows) {
			// Clamp so fine cells past the last coarse sample still map onto a valid coarse cell.
			val coarseRow = min(row * fine / step, rows - 1)
			for (column in 0..<fineColumns) {
				val coarseColumn = min(column * fine / step, columns - 1)
				fineHits[row * fineColumns + column] = if (edge[coarseRow * columns + coarseColumn]) {
					pick(left + column * fine, top + row * fine)
				} else {
					coarse.hit(coarseColumn, coarseRow)
				}
			}
		}
		return Mask(left, top, fine, fineColumns, fineRows, fineHits)
	}

	private fun Mask.differsFromNeighbour(column: Int, row: Int): Boolean {
		val hit = hit(column, row)
		for (dy in -1..1) {
			for (dx in -1..1) {
				if ((dx != 0 || dy != 0) && hit(column + dx, row + dy) != hit) {
					return true
				}
			}
		}
		return false
	}

	// Convex hull of the corners of each row's first and last covered cell.
	@JvmStatic
	fun hull(mask: Mask, xs: IntArray, ys: IntArray): Int {
		val px = ArrayList<Int>()
		val py = ArrayList<Int>()
		for (row in 0..<mask.rows) {
			var first = -1
			var last = -1
			for (column in 0..<mask.columns) {
				if (mask.hit(column, row)) {
					if (first < 0) {
						first = column
					}
					last = column
				}
			}
			if (first >= 0) {
				// Only the outermost covered cells of a row can contribute
				// hull corners.
				for (column in intArrayOf(first, last)) {
					val x = mask.x + column * mask.step
					val y = mask.y + row * mask.step
					px.add(x); py.add(y)
					px.add(x + mask.step); py.add(y + mask.step)
					px.add(x + mask.step); py.add(y)
					px.add(x); py.add(y + mask.step)
				}
			}
		}
		// Fewer than three points cannot form a hull; an empty mask returns 0.
		if (px.size < 3) {
			return 0
		}
		val order = IntArray(px.size)
		// One slot more than the input, presumably for a closing point from convexHull.
		val outX = IntArray(px.size + 1)
		val outY = IntArray(px.size + 1)
		val count = ClientApiImpl.convexHull(px.toIntArray(), py.toIntArray(), px.size, order, outX, outY)
		// Output is truncated to the shorter caller array; the return value is the number of
		// points written.
		val n = count.coerceAtMost(min(xs.size, ys.size))
		for (i in 0..<n) {
			xs[i] = outX[i]
			ys[i] = outY[i]
		}
		return n
	}

	// The entity's pick bounding boxes flattened to their convex hull. 0 when
	// the entity is not in the pick list or has no boxes.
	@JvmStatic
	fun clickbox(entity: Entity, xs: IntArray, ys: IntArray): Int {
		val pickable = pickable(entity) ?: return 0
		val polygons = pickable.boundingBoxPolygons ?: return 0
		val px = ArrayList<Int>()
		val py = ArrayList<Int>()
		for (polygon in polygons) {
			if (polygon == null || !polygon.positionCalculated) {
				continue
			}
			// Sample a circle of the box's size around both of its ends.
			for (end in 0..1) {
				val cx = if (end == 0) polygon.left else polygon.right
				val cy = if (end == 0) polygon.bottom else polygon.top
				for (i in 0..<(CAPSULE_STEPS * 2)) {
					// 16 points per end at pi/8 apart, a full circle of radius size around
					// left/bottom and right/top.
					val angle = Math.PI * i / CAPSULE_STEPS
					px.add(cx + rint(polygon.size * cos(angle)).toInt())
					py.add(cy + rint(polygon.size * sin(angle)).toInt())
				}
			}
		}
		if (px.size < 3) {
			return 0
		}
		val order = IntArray(px.size)
		val outX = IntArray(px.size + 1)
		val outY = IntArray(px.size + 1)
		val count = ClientApiImpl.convexHull(px.toIntArray(), py.toIntArray(), px.size, order, outX, outY)
		val n = count.coerceAtMost(min(xs.size, ys.size))
		for (i in 0..<n) {
			xs[i] = outX[i]
			ys[i] = outY[i]
		}
		return n
	}

	private var distances = FloatArray(0)

	// Alpha of an outline cell at squared distance `squared` from the mask:
	// full inside the band, ramping down across the last `feather` pixels,
	// with the ramp quantised to 16 levels.
	@JvmStatic
	fun outlineAlpha(squared: Float, step: Int, width: Int, feather: Int, alpha: Int): Int {
		// Float.MAX_VALUE marks a cell that no edge cell reached.
		if (squared == Float.MAX_VALUE) {
			return 0
		}
		// Distances run between cell centres, so half a step is removed to measure from the mask's
		// edge.
		val distance = sqrt(squared) - step * 0.5f
		if (distance > width) {
			return 0
		}
		if (feather <= 0 || distance <= width - feather) {
			return alpha
		}
		// Linear ramp across the feather.
		val a = (alpha * (width + 0.5f - distance) / (feather + 0.5f)).toInt().coerceIn(0, alpha)
		// Quantise to 16 levels; a nonzero alpha never rounds down to zero.
		val stepped = a and 0xf0
		return if (stepped == 0 && a > 0) 0x10 else stepped
	}

	// Draws a band `width` pixels wide around the outside of the mask.
	@JvmStatic
	fun drawOutline(
		toolkit: Toolkit, mask: Mask, width: Int, feather: Int, argb: Int,
		offsetX: Int, offsetY: Int,
	) {
		val step = mask.step
		// Cells of padding needed to cover width pixels, plus one; width 5 at step 2 gives 4.
		val reach = (width + step - 1) / step + 1
		val columns = mask.columns + reach * 2
		val rows = mask.rows + reach * 2
		// The distance buffer is reused across calls and only grows.
		if (distances.size < columns * rows) {
			distances = FloatArray(columns * rows)
		}
		val d2 = distances
		d2.fill(Float.MAX_VALUE, 0, columns * rows)
		val stepSquared = (step * step).toFloat()
		for (row in 0..<mask.rows) {
			for (column in 0..<mask.columns) {
				// Only covered edge cells spread their squared distance to
				// the uncovered cells within reach.
				if (!mask.hit(column, row) || !mask.differsFromNeighbour(column, row)) {
					continue
				}
				for (dy in -reach..reach) {
					for (dx in -reach..reach) {
						if (mask.hit(column + dx, row + dy)) {
							continue
						}
						val at = (row + dy + reach) * columns + column + dx + reach
						val d = (dx * dx + dy * dy) * stepSquared
						if (d < d2[at]) {
							d2[at] = d
						}
					}
				}
			}
		}
		val alpha = argb ushr 24 and 255
		val rgb = argb and 0xffffff
		for (row in 0..<rows) {
			var runStart = 0
			var runAlpha = 0
			// The extra column past the end forces the final run to flush.
			for (column in 0..columns) {
				val a = if (column == columns) 0 else outlineAlpha(d2[row * columns + column], step, width, feather, alpha)
				if (a != runAlpha) {
					if (runAlpha > 0) {
						toolkit.aa(
							offsetX + mask.x + (runStart - reach) * step,
							offsetY + mask.y + (row - reach) * step,
							(column - runStart) * step, step,
							(runAlpha shl 24) or rgb, 1,
						)
					}
					runStart = column
					runAlpha = a
				}
			}
		}
	}
}
