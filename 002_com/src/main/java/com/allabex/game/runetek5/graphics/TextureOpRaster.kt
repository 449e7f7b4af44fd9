/*
 * Fills horizontal spans, rectangles, circles and ellipses, plain or with a border, into a shared
 * array of integer pixel rows that setPixelBuffer installs. Each shape is broken into runs on
 * single rows, and each run goes to ArrayUtils.setArrayValuesTo with the end, the row, the start
 * and the colour. Entry points such as fillRect, fillRectWithStroke, fillCircleWithStroke,
 * drawFilledCircle and drawBezierCurve compare the shape's extent with the clip bounds held in
 * TextureOpRasterizer. When the shape lies wholly inside, they call an unclipped routine;
 * otherwise they call one that clamps or skips rows and columns. The stroked circle routines
 * record inner half-widths per row in the shared circleInnerRadiusBuffer, which
 * ensureCircleBufferCapacity sizes before the walk begins.
 */
package com.allabex.game.runetek5.graphics

import com.allabex.game.runetek5.config.material.texture.TextureOpRasterizer
import com.allabex.game.runetek5.config.material.texture.operation.BezierCurveRasterizer
import com.allabex.game.runetek5.config.material.texture.operation.EllipseRasterizer
import com.allabex.game.runetek5.config.material.texture.operation.RectangleRasterizer
import com.allabex.game.runetek5.utils.ArrayUtils
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object TextureOpRaster {
	/**
	 * Pixel target indexed [row][column]; each row is passed whole to ArrayUtils.setArrayValuesTo.
	 * It stays null until setPixelBuffer runs, and every method here that writes rows dereferences
	 * it with !!, so drawing before that throws NullPointerException.
	 */
	@OriginalMember(owner = "client!hg", name = "u", descriptor = "[[I")
	@JvmField
	public var textureOpPixelRows: Array<IntArray>? = null

	/**
	 * Scratch table shared by both stroked-circle routines: entry r holds an x offset recorded by
	 * the inner circle's midpoint walk for row offset r, and is later read back as that row's
	 * inner half-width. Contents are overwritten on each call and only mean something within one
	 * call.
	 */
	@OriginalMember(owner = "client!ua", name = "Ob", descriptor = "[I")
	@JvmField
	public var circleInnerRadiusBuffer: IntArray? = null

	@JvmStatic
	@OriginalMember(owner = "client!hd", name = "a", descriptor = "(IIIIB)V")
	public fun drawHorizontalLine(@OriginalArg(0) x1: Int, @OriginalArg(1) colour: Int, @OriginalArg(2) y: Int, @OriginalArg(3) x2: Int) {
		// The smaller x is passed as the start argument, so x1 and x2 may come in either order.
		// There is no clipping here, so y and both ends must already be valid for the buffer.
		if (x1 < x2) {
			ArrayUtils.setArrayValuesTo(x2, textureOpPixelRows!![y], x1, colour)
		} else {
			ArrayUtils.setArrayValuesTo(x1, textureOpPixelRows!![y], x2, colour)
		}
	}

	/**
	 * Sets the row array that all later drawing writes into. Passing null leaves the drawing
	 * methods failing on their !! dereference until another buffer is set.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!hd", name = "a", descriptor = "(B[[I)V")
	public fun setPixelBuffer(@OriginalArg(1) pixelBuffer: Array<IntArray>?) {
		textureOpPixelRows = pixelBuffer
	}

	/**
	 * Rows outside clipMinY..clipMaxY are dropped entirely. Otherwise both ends are clamped into
	 * the horizontal clip range, so a span lying wholly off one side ends up with both ends on the
	 * same edge value.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!lj", name = "a", descriptor = "(ZIIII)V")
	public fun drawHorizontalLineClipped(@OriginalArg(1) x1: Int, @OriginalArg(2) colour: Int, @OriginalArg(3) x2: Int, @OriginalArg(4) y: Int) {
		if (y >= TextureOpRasterizer.clipMinY && y <= TextureOpRasterizer.clipMaxY) {
			val maxX = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x2, TextureOpRasterizer.textureOpClipMinX)
			val minX = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x1, TextureOpRasterizer.textureOpClipMinX)
			drawHorizontalLine(minX, colour, y, maxX)
		}
	}

	@JvmStatic
	@OriginalMember(owner = "client!un", name = "a", descriptor = "(IIIIII)V")
	public fun fillRect(@OriginalArg(1) maxX: Int, @OriginalArg(2) color: Int, @OriginalArg(3) maxY: Int, @OriginalArg(4) minX: Int, @OriginalArg(5) minY: Int) {
		// The fast path requires all four edges inside the clip; a single edge outside sends the
		// whole rectangle through fillRectClipped. The two callees take their arguments in
		// different orders, so keep each permutation when editing.
		if (minX >= TextureOpRasterizer.textureOpClipMinX && TextureOpRasterizer.clipMaxX >= maxX && minY >= TextureOpRasterizer.clipMinY && TextureOpRasterizer.clipMaxY >= maxY) {
			fillRectUnclipped(maxY, maxX, minX, minY, color)
		} else {
			fillRectClipped(minY, minX, maxY, maxX, color)
		}
	}

	/**
	 * Integer midpoint circle fill with no bounds checks, so centerY±radius and centerX±radius
	 * must be valid indices. d runs 1, 3, 5, and so on, which makes s accumulate consecutive odd
	 * numbers and track x squared without any multiplication.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!tw", name = "a", descriptor = "(IIIII)V")
	public fun fillCircleUnclipped(@OriginalArg(0) centerY: Int, @OriginalArg(1) centerX: Int, @OriginalArg(3) color: Int, @OriginalArg(4) radius: Int) {
		var y = radius
		var x = 0
		var d = -1
		var s = -radius
		ArrayUtils.setArrayValuesTo(centerX + radius, textureOpPixelRows!![centerY], centerX - radius, color)
		// Example for radius 2: the centre row spans centerX±2. On the first pass x=1 and s=-1, so
		// only rows centerY±1 get ±2. On the second pass x=2 and s=2, which drops y to 1 and s to
		// 0; rows centerY±1 get ±2 again and rows centerY±2 get ±1. The loop then stops because
		// y=1 is not above x=2.
		while (y > x) {
			d += 2
			s += d
			x += 1
			if (s >= 0) {
				y -= 1
				// Once y has dropped, subtracting twice the new y rebalances the error term for
				// the next column.
				s -= y shl 1

				// These rows, nearest the top and bottom, are written only on passes where y
				// moves, and their half-width is the current x.
				val scanline1 = textureOpPixelRows!![centerY + y]
				val scanline2 = textureOpPixelRows!![centerY - y]

				val x1 = x + centerX
				val x2 = centerX - x
				ArrayUtils.setArrayValuesTo(x1, scanline1, x2, color)
				ArrayUtils.setArrayValuesTo(x1, scanline2, x2, color)
			}

			// Every pass fills rows centerY±x, the ones nearest the centre, with half-width y.
			val x1 = y + centerX
			val x2 = centerX - y

			val scanline1 = textureOpPixelRows!![x + centerY]
			val scanline2 = textureOpPixelRows!![centerY - x]
			ArrayUtils.setArrayValuesTo(x1, scanline1, x2, color)
			ArrayUtils.setArrayValuesTo(x1, scanline2, x2, color)
		}
	}

	/**
	 * Draws a disc of radius outerRadius whose outer ring, strokeWidth wide, uses strokeColor and
	 * whose interior uses fillColor, with no clipping. fillCircleWithStroke only routes here when
	 * the bounding box fits the clip. Two midpoint walks, one for each radius, advance in lockstep
	 * on the shared x.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!wh", name = "a", descriptor = "(IIBIIII)V")
	public fun fillCircleWithStrokeUnclipped(@OriginalArg(0) outerRadius: Int, @OriginalArg(1) centerX: Int, @OriginalArg(3) strokeWidth: Int, @OriginalArg(4) centerY: Int, @OriginalArg(5) fillColor: Int, @OriginalArg(6) strokeColor: Int) {
		// The inner walk writes circleInnerRadiusBuffer by row index, so it must hold at least
		// outerRadius + 1 entries before the loop starts.
		ensureCircleBufferCapacity(outerRadius + 1)
		var x = 0
		var innerRadius = outerRadius - strokeWidth
		// A stroke at least as wide as the radius leaves innerRadius at 0. The inner walk then
		// never records anything, because innerY >= 1 fails, and every innerRadius > x test fails,
		// so each row except the centre one is stroke only.
		if (innerRadius < 0) {
			innerRadius = 0
		}

		var outerY = outerRadius
		var outerS = -outerRadius
		var innerY = innerRadius
		var innerS = -innerRadius
		var outerD = -1
		var innerD = -1

		// Example with outerRadius 5 and strokeWidth 2, giving innerRadius 3: stroke from
		// centerX-5 to centerX-3, fill up to centerX+3, then stroke up to centerX+5. Neighbouring
		// spans share their end values.
		val x1 = centerX - innerRadius
		val x2 = innerRadius + centerX
		var scanline = textureOpPixelRows!![centerY]
		ArrayUtils.setArrayValuesTo(x1, scanline, centerX - outerRadius, strokeColor)
		ArrayUtils.setArrayValuesTo(x2, scanline, x1, fillColor)
		ArrayUtils.setArrayValuesTo(outerRadius + centerX, scanline, x2, strokeColor)

		while (outerY > x) {
			innerD += 2
			outerD += 2
			innerS += innerD
			outerS += outerD
			// The inner walk steps only while innerY is at least 1, so it stops at row 0 and never
			// writes a negative index. Before decrementing, it stores the current x under the row
			// it is leaving.
			if (innerS >= 0 && innerY >= 1) {
				circleInnerRadiusBuffer!![innerY] = x
				innerY -= 1
				innerS -= innerY shl 1
			}
			x += 1

			if (outerS >= 0) {
				outerY -= 1
				outerS -= outerY shl 1

				// When outerY is at or beyond innerRadius, the row misses the inner circle, so one
				// stroke span covers it. Otherwise the row is split into stroke, fill and stroke,
				// using the inner half-width stored for row outerY.
				if (innerRadius <= outerY) {
					val x1 = x + centerX
					val x2 = centerX - x

					var scanline1 = textureOpPixelRows!![outerY + centerY]
					var scanline2 = textureOpPixelRows!![centerY - outerY]

					ArrayUtils.setArrayValuesTo(x1, scanline1, x2, strokeColor)
					ArrayUtils.setArrayValuesTo(x1, scanline2, x2, strokeColor)
				} else {
					val x1 = x + centerX
					val x2 = centerX - x

					var scanline1 = textureOpPixelRows!![centerY + outerY]
					var scanline2 = textureOpPixelRows!![centerY - outerY]
					val innerX = circleInnerRadiusBuffer!![outerY]

					val x3 = centerX + innerX
					val x4 = centerX - innerX

					ArrayUtils.setArrayValuesTo(x4, scanline1, x2, strokeColor)
					ArrayUtils.setArrayValuesTo(x3, scanline1, x4, fillColor)
					ArrayUtils.setArrayValuesTo(x1, scanline1, x3, strokeColor)

					ArrayUtils.setArrayValuesTo(x4, scanline2, x2, strokeColor)
					ArrayUtils.setArrayValuesTo(x3, scanline2, x4, fillColor)
					ArrayUtils.setArrayValuesTo(x1, scanline2, x3, strokeColor)
				}
			}

			// Rows centerY±x use outer half-width outerY on every pass. While x is inside the
			// inner radius, the inner half-width is innerY if the inner walk has not yet gone
			// below row x, and otherwise the value it stored for row x.
			scanline = textureOpPixelRows!![centerY + x]
			var scanline1 = textureOpPixelRows!![centerY - x]
			val x3 = centerX + outerY
			val x4 = centerX - outerY
			if (innerRadius > x) {
				val innerX = if (innerY >= x) {
					innerY
				} else {
					circleInnerRadiusBuffer!![x]
				}

				val x5 = innerX + centerX
				val x6 = centerX - innerX

				ArrayUtils.setArrayValuesTo(x6, scanline, x4, strokeColor)
				ArrayUtils.setArrayValuesTo(x5, scanline, x6, fillColor)
				ArrayUtils.setArrayValuesTo(x3, scanline, x5, strokeColor)

				ArrayUtils.setArrayValuesTo(x6, scanline1, x4, strokeColor)
				ArrayUtils.setArrayValuesTo(x5, scanline1, x6, fillColor)
				ArrayUtils.setArrayValuesTo(x3, scanline1, x5, strokeColor)
			} else {
				ArrayUtils.setArrayValuesTo(x3, scanline, x4, strokeColor)
				ArrayUtils.setArrayValuesTo(x3, scanline1, x4, strokeColor)
			}
		}
	}

	/**
	 * Uses BezierCurveRasterizer's unclipped routine only when all four control points lie inside
	 * the clip rectangle, and its clipped routine otherwise. The two calls order the nine
	 * arguments differently, so keep each permutation matched to its callee.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!tea", name = "a", descriptor = "(IIIIIIIIIZ)V")
	public fun drawBezierCurve(@OriginalArg(0) p0y: Int, @OriginalArg(1) p1y: Int, @OriginalArg(2) color: Int, @OriginalArg(3) p3y: Int, @OriginalArg(4) p1x: Int, @OriginalArg(5) p0x: Int, @OriginalArg(6) p2x: Int, @OriginalArg(7) p2y: Int, @OriginalArg(8) p3x: Int) {
		if ((TextureOpRasterizer.textureOpClipMinX <= p0x && p0x <= TextureOpRasterizer.clipMaxX) && (p1x >= TextureOpRasterizer.textureOpClipMinX && TextureOpRasterizer.clipMaxX >= p1x) && (p2x >= TextureOpRasterizer.textureOpClipMinX && TextureOpRasterizer.clipMaxX >= p2x) && (p3x >= TextureOpRasterizer.textureOpClipMinX && p3x <= TextureOpRasterizer.clipMaxX) && (TextureOpRasterizer.clipMinY <= p0y && p0y <= TextureOpRasterizer.clipMaxY) && (TextureOpRasterizer.clipMinY <= p1y && p1y <= TextureOpRasterizer.clipMaxY) && (p2y >= TextureOpRasterizer.clipMinY && p2y <= TextureOpRasterizer.clipMaxY) && (p3y >= TextureOpRasterizer.clipMinY && TextureOpRasterizer.clipMaxY >= p3y)) {
			BezierCurveRasterizer.drawUnclippedBezier(p1y, p2y, p1x, p3x, p3y, p2x, p0y, color, p0x)
		} else {
			BezierCurveRasterizer.drawClippedBezier(color, p2x, p0x, p1y, p1x, p2y, p3x, p0y, p3y)
		}
	}

	@JvmStatic
	@OriginalMember(owner = "client!pia", name = "a", descriptor = "(IIIIBIII)V")
	public fun fillRectWithStroke(@OriginalArg(0) fillColour: Int, @OriginalArg(1) minY: Int, @OriginalArg(2) minX: Int, @OriginalArg(3) strokeColour: Int, @OriginalArg(5) strokeWidth: Int, @OriginalArg(6) maxX: Int, @OriginalArg(7) maxY: Int) {
		// Any edge outside the clip sends the rectangle to ArrayUtils' clipped stroked routine.
		// Only a fully contained rectangle reaches fillRectWithStrokeUnclipped, whose argument
		// order differs from this method's.
		if (TextureOpRasterizer.textureOpClipMinX > minX || maxX > TextureOpRasterizer.clipMaxX || minY < TextureOpRasterizer.clipMinY || TextureOpRasterizer.clipMaxY < maxY) {
			ArrayUtils.drawClippedStrokedAndFilledRectangle(minX, maxX, minY, maxY, fillColour, strokeColour, strokeWidth)
		} else {
			fillRectWithStrokeUnclipped(strokeColour, maxY, minY, maxX, fillColour, strokeWidth, minX)
		}
	}

	@JvmStatic
	@OriginalMember(owner = "client!sba", name = "a", descriptor = "(IIIIBI)V")
	public fun fillRectClipped(@OriginalArg(0) top: Int, @OriginalArg(1) left: Int, @OriginalArg(2) bottom: Int, @OriginalArg(3) right: Int, @OriginalArg(5) color: Int) {
		// Both vertical edges are clamped into clipMinY..clipMaxY and both horizontal edges into
		// the horizontal clip range. Rows from the clamped top through the clamped bottom are
		// filled inclusively, and a top still above the bottom after clamping draws nothing.
		val clippedTop = ArrayUtils.clamp(TextureOpRasterizer.clipMaxY, top, TextureOpRasterizer.clipMinY)
		val clippedBottom = ArrayUtils.clamp(TextureOpRasterizer.clipMaxY, bottom, TextureOpRasterizer.clipMinY)
		val clippedLeft = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, left, TextureOpRasterizer.textureOpClipMinX)
		val clippedRight = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, right, TextureOpRasterizer.textureOpClipMinX)

		var i = clippedTop
		while (i <= clippedBottom) {
			ArrayUtils.setArrayValuesTo(clippedRight, textureOpPixelRows!![i], clippedLeft, color)
			i++
		}
	}

	/**
	 * Fills an axis-aligned ellipse with an integer midpoint walk that does no multiplication
	 * inside the loop. s1 and s2 are decision terms and the other variables are their running
	 * increments: they grow by 4*radiusY² when x grows and shrink by 4*radiusX² when y shrinks.
	 * Each mirrored row is checked and clamped separately, so any part of the ellipse may lie off
	 * the clip.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!fo", name = "a", descriptor = "(IIIIII)V")
	public fun fillEllipseClipped(@OriginalArg(0) centerX: Int, @OriginalArg(1) radiusY: Int, @OriginalArg(2) centerY: Int, @OriginalArg(4) color: Int, @OriginalArg(5) radiusX: Int) {
		var x = 0
		var y = radiusY
		var x2 = radiusX * radiusX
		val y2 = y * y
		val x2x2 = x2 shl 1
		val y2y2 = y2 shl 1
		val radiusYCub = y shl 1
		var s1 = y2y2 + x2 * (1 - radiusYCub)
		var s2 = y2 - (radiusYCub - 1) * x2x2
		val x2x4 = x2 shl 2
		val y2y4 = y2 shl 2
		var x2x6 = y2y2 * 3
		var x2y2Rad = x2x2 * ((y shl 1) - 3)
		var y2Dy2y4 = y2y4

		// The centre row is drawn only when centerY is inside the vertical clip band, and its ends
		// are clamped horizontally.
		if (centerY >= TextureOpRasterizer.clipMinY && centerY <= TextureOpRasterizer.clipMaxY) {
			val x1 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, radiusX + centerX, TextureOpRasterizer.textureOpClipMinX)
			val x2 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, centerX - radiusX, TextureOpRasterizer.textureOpClipMinX)
			ArrayUtils.setArrayValuesTo(x1, textureOpPixelRows!![centerY], x2, color)
		}

		val y2y5 = radiusY - 1
		var a1 = x2x4 * y2y5
		// For each row, x advances while s1 stays negative, takes at most one more step if s2 is
		// negative, and then y moves one row inward. Rows are drawn after the decrement, so the
		// outermost rows filled are centerY±(radiusY-1). For radiusX = radiusY = 1, s1 starts at 1
		// and s2 at -1, so x steps once, y drops to 0, and only the centre row centerX±1 is
		// filled.
		while (y > 0) {
			if (s1 < 0) {
				while (s1 < 0) {
					s1 += x2x6
					s2 += y2Dy2y4
					x += 1
					x2x6 += y2y4
					y2Dy2y4 += y2y4
				}
			}

			if (s2 < 0) {
				s1 += x2x6
				s2 += y2Dy2y4
				x += 1
				x2x6 += y2y4
				y2Dy2y4 += y2y4
			}

			s1 -= a1
			s2 -= x2y2Rad
			a1 -= x2x4
			x2y2Rad -= x2x4
			y -= 1

			val y1 = centerY - y
			val y2 = y + centerY
			// The pair passes when the interval from y1 to y2 overlaps the clip band. Each row is
			// then tested on its own, because one of the mirrored rows can still fall outside.
			if (TextureOpRasterizer.clipMinY <= y2 && TextureOpRasterizer.clipMaxY >= y1) {
				val x1 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, centerX + x, TextureOpRasterizer.textureOpClipMinX)
				val x2 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, centerX - x, TextureOpRasterizer.textureOpClipMinX)
				if (y1 >= TextureOpRasterizer.clipMinY) {
					ArrayUtils.setArrayValuesTo(x1, textureOpPixelRows!![y1], x2, color)
				}

				if (y2 <= TextureOpRasterizer.clipMaxY) {
					ArrayUtils.setArrayValuesTo(x1, textureOpPixelRows!![y2], x2, color)
				}
			}
		}
	}

	@JvmStatic
	@OriginalMember(owner = "client!ff", name = "a", descriptor = "(IIIIIII)V")
	public fun fillCircleWithStroke(@OriginalArg(0) strokeColor: Int, @OriginalArg(1) radius: Int, @OriginalArg(2) thickness: Int, @OriginalArg(4) centerY: Int, @OriginalArg(5) fillColor: Int, @OriginalArg(6) centerX: Int) {
		// The unclipped routine is used only when centre ± radius fits the clip on both axes.
		// Otherwise drawClippedFilledAndStrokedCircle handles the circle row by row.
		if (TextureOpRasterizer.textureOpClipMinX <= centerX - radius && radius + centerX <= TextureOpRasterizer.clipMaxX && TextureOpRasterizer.clipMinY <= centerY - radius && centerY + radius <= TextureOpRasterizer.clipMaxY) {
			fillCircleWithStrokeUnclipped(radius, centerX, thickness, centerY, fillColor, strokeColor)
		} else {
			drawClippedFilledAndStrokedCircle(strokeColor, centerY, fillColor, radius, thickness, centerX)
		}
	}

	/**
	 * Draws a border of width thickness in borderColor around a fillColor interior, with no
	 * clipping. Example: top 0, bottom 9 and thickness 2 give full-width border rows 0–1 and 8–9,
	 * while rows 2–7 get border, fill and border, with the fill between left+2 and right-2. When
	 * innerTop passes innerBottom, the middle loop runs zero times and the two bands cover every
	 * row.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!jaa", name = "a", descriptor = "(IIIIIIII)V")
	public fun fillRectWithStrokeUnclipped(@OriginalArg(0) borderColor: Int, @OriginalArg(1) bottom: Int, @OriginalArg(2) top: Int, @OriginalArg(3) right: Int, @OriginalArg(4) fillColor: Int, @OriginalArg(5) thickness: Int, @OriginalArg(7) left: Int) {
		val innerBottom = bottom - thickness
		val innerTop = thickness + top

		var i = top
		while (i < innerTop) {
			ArrayUtils.setArrayValuesTo(right, textureOpPixelRows!![i], left, borderColor)
			i++
		}

		val innerRight = right - thickness
		val innerLeft = thickness + left

		var j = bottom
		while (j > innerBottom) {
			ArrayUtils.setArrayValuesTo(right, textureOpPixelRows!![j], left, borderColor)
			j--
		}

		var k = innerTop
		while (k <= innerBottom) {
			val scanline = textureOpPixelRows!![k]
			ArrayUtils.setArrayValuesTo(innerLeft, scanline, left, borderColor)
			ArrayUtils.setArrayValuesTo(innerRight, scanline, innerLeft, fillColor)
			ArrayUtils.setArrayValuesTo(right, scanline, innerRight, borderColor)
			k++
		}
	}

	/**
	 * Runs the same midpoint ellipse walk as fillEllipseClipped but clamps nothing, so callers
	 * must supply a centre and radii whose rows and spans fall inside the buffer. Both mirrored
	 * rows are written on every pass.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!jfa", name = "a", descriptor = "(IIIIII)V")
	public fun fillEllipseUnclipped(@OriginalArg(0) color: Int, @OriginalArg(1) centerX: Int, @OriginalArg(2) centerY: Int, @OriginalArg(3) radiusY: Int, @OriginalArg(4) radiusX: Int) {
		var r1 = radiusX
		var x = 0
		var y = radiusY
		var x2 = r1 * r1
		val y2 = y * y
		val xDoubled = x2 shl 1
		val yDoubled = y2 shl 1
		val yDoubledSquared = y shl 1
		var s1 = yDoubled + x2 * (1 - yDoubledSquared)
		var s2 = y2 - (yDoubledSquared - 1) * xDoubled
		val x2Quad = x2 shl 2
		val y2Quad = y2 shl 2
		var stepX = yDoubled * 3
		var stepY = xDoubled * ((y shl 1) - 3)
		var yBound = y2Quad

		ArrayUtils.setArrayValuesTo(centerX + r1, textureOpPixelRows!![centerY], centerX - r1, color)

		var xBound = x2Quad * (y - 1)
		while (y > 0) {
			if (s1 < 0) {
				while (s1 < 0) {
					s2 += yBound
					s1 += stepX
					x += 1
					stepX += y2Quad
					yBound += y2Quad
				}
			}

			if (s2 < 0) {
				s2 += yBound
				s1 += stepX
				x += 1
				stepX += y2Quad
				yBound += y2Quad
			}

			s2 -= stepY
			s1 -= xBound
			xBound -= x2Quad
			stepY -= x2Quad
			y -= 1

			val y1 = centerY - y
			val y2 = y + centerY
			val x1 = centerX + x
			val x2 = centerX - x

			ArrayUtils.setArrayValuesTo(x1, textureOpPixelRows!![y1], x2, color)
			ArrayUtils.setArrayValuesTo(x1, textureOpPixelRows!![y2], x2, color)
		}
	}

	/**
	 * Fills rows minY through maxY inclusive, each from minX to maxX, with no clamping; nothing is
	 * drawn when minY exceeds maxY.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!nha", name = "a", descriptor = "(IIIIII)V")
	public fun fillRectUnclipped(@OriginalArg(0) maxY: Int, @OriginalArg(2) maxX: Int, @OriginalArg(3) minX: Int, @OriginalArg(4) minY: Int, @OriginalArg(5) color: Int) {
		for (y in minY..maxY) {
			ArrayUtils.setArrayValuesTo(maxX, textureOpPixelRows!![y], minX, color)
		}
	}

	@JvmStatic
	@OriginalMember(owner = "client!nd", name = "a", descriptor = "(BI)V")
	public fun ensureCircleBufferCapacity(@OriginalArg(1) radius: Int) {
		// The buffer is reallocated only when it is missing or shorter than requested, so it only
		// grows. A new array has exactly the requested length and starts zeroed, and the earlier
		// contents are discarded.
		if (circleInnerRadiusBuffer == null || circleInnerRadiusBuffer!!.size < radius) {
			circleInnerRadiusBuffer = IntArray(radius)
		}
	}

	/**
	 * Clipped counterpart of fillCircleWithStrokeUnclipped, running the same two lockstep midpoint
	 * walks. Each mirrored row is drawn only if it lies in the vertical clip band, and every span
	 * end is clamped horizontally. A stroke at least as wide as the radius again leaves all rows
	 * away from the centre as stroke only.
	 */
	@JvmStatic
	@OriginalMember(owner = "client!rfa", name = "a", descriptor = "(IIIIIII)V")
	public fun drawClippedFilledAndStrokedCircle(@OriginalArg(0) colour: Int, @OriginalArg(1) y: Int, @OriginalArg(2) fillColour: Int, @OriginalArg(3) radius: Int, @OriginalArg(5) thickness: Int, @OriginalArg(6) x: Int) {
		ensureCircleBufferCapacity(radius)

		var index = 0
		var innerRadius = radius - thickness
		if (innerRadius < 0) {
			innerRadius = 0
		}
		var outerY = radius
		var outerS = -radius
		var innerY = innerRadius
		var innerS = -innerRadius
		var outerD = -1
		var innerD = -1

		if (y >= TextureOpRasterizer.clipMinY && y <= TextureOpRasterizer.clipMaxY) {
			val scanline = textureOpPixelRows!![y]
			val outerLeft = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x - radius, TextureOpRasterizer.textureOpClipMinX)
			val outerRight = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x + radius, TextureOpRasterizer.textureOpClipMinX)
			val innerLeft = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x - innerRadius, TextureOpRasterizer.textureOpClipMinX)
			val innerRight = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x + innerRadius, TextureOpRasterizer.textureOpClipMinX)

			ArrayUtils.setArrayValuesTo(innerLeft, scanline, outerLeft, colour)
			ArrayUtils.setArrayValuesTo(innerRight, scanline, innerLeft, fillColour)
			ArrayUtils.setArrayValuesTo(outerRight, scanline, innerRight, colour)
		}

		while (outerY > index) {
			innerD += 2
			outerD += 2
			innerS += innerD
			outerS += outerD
			// Here innerY is decremented first and index is stored under the new row, and only
			// while innerY is at least 1, so no negative index is written.
			if (innerS >= 0 && innerY >= 1) {
				circleInnerRadiusBuffer!![--innerY] = index
				innerS -= innerY shl 1
			}
			index += 1

			if (outerS >= 0) {
				--outerY
				outerS -= outerY shl 1
				val outerLower = y - outerY
				val outerUpper = y + outerY
				// Rows y±outerY are considered only when the span between them overlaps the clip
				// band, and each row is then drawn only if it lies inside on its own.
				if (outerUpper >= TextureOpRasterizer.clipMinY && TextureOpRasterizer.clipMaxY >= outerLower) {
					if (innerRadius <= outerY) {
						val x1 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, index + x, TextureOpRasterizer.textureOpClipMinX)
						val x2 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x - index, TextureOpRasterizer.textureOpClipMinX)
						if (TextureOpRasterizer.clipMaxY >= outerUpper) {
							ArrayUtils.setArrayValuesTo(x1, textureOpPixelRows!![outerUpper], x2, colour)
						}
						if (outerLower >= TextureOpRasterizer.clipMinY) {
							ArrayUtils.setArrayValuesTo(x1, textureOpPixelRows!![outerLower], x2, colour)
						}
					} else {
						val innerY = circleInnerRadiusBuffer!![outerY]
						val x1 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, index + x, TextureOpRasterizer.textureOpClipMinX)
						val x2 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x - index, TextureOpRasterizer.textureOpClipMinX)
						val x3 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, innerY + x, TextureOpRasterizer.textureOpClipMinX)
						val x4 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x - innerY, TextureOpRasterizer.textureOpClipMinX)
						if (outerUpper <= TextureOpRasterizer.clipMaxY) {
							val scanline = textureOpPixelRows!![outerUpper]
							ArrayUtils.setArrayValuesTo(x4, scanline, x2, colour)
							ArrayUtils.setArrayValuesTo(x3, scanline, x4, fillColour)
							ArrayUtils.setArrayValuesTo(x1, scanline, x3, colour)
						}
						if (TextureOpRasterizer.clipMinY <= outerLower) {
							val scanline = textureOpPixelRows!![outerLower]
							ArrayUtils.setArrayValuesTo(x4, scanline, x2, colour)
							ArrayUtils.setArrayValuesTo(x3, scanline, x4, fillColour)
							ArrayUtils.setArrayValuesTo(x1, scanline, x3, colour)
						}
					}
				}
			}

			val innerLower = y - index
			val innerUpper = y + index

			// These rows need the same vertical overlap, and their unclamped span from x-outerY to
			// x+outerY must also touch the horizontal clip range. A row lying entirely off one
			// side is therefore skipped rather than clamped onto the edge.
			if (innerUpper >= TextureOpRasterizer.clipMinY && innerLower <= TextureOpRasterizer.clipMaxY) {
				val x1 = outerY + x
				val x2 = x - outerY

				if (TextureOpRasterizer.textureOpClipMinX <= x1 && x2 <= TextureOpRasterizer.clipMaxX) {
					val x3 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x1, TextureOpRasterizer.textureOpClipMinX)
					val x4 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x2, TextureOpRasterizer.textureOpClipMinX)
					if (innerRadius <= index) {
						if (innerUpper <= TextureOpRasterizer.clipMaxY) {
							ArrayUtils.setArrayValuesTo(x3, textureOpPixelRows!![innerUpper], x4, colour)
						}
						if (TextureOpRasterizer.clipMinY <= innerLower) {
							ArrayUtils.setArrayValuesTo(x3, textureOpPixelRows!![innerLower], x4, colour)
						}
					} else {
						// Inner half-width for row index: innerY while the inner walk has not gone
						// below this row, otherwise the value it stored for row index. This local
						// shadows the outer innerRadius only within this branch.
						var innerRadius = innerY
						if (innerRadius < index) {
							innerRadius = circleInnerRadiusBuffer!![index]
						}
						val x5 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, innerRadius + x, TextureOpRasterizer.textureOpClipMinX)
						val x6 = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, x - innerRadius, TextureOpRasterizer.textureOpClipMinX)
						if (innerUpper <= TextureOpRasterizer.clipMaxY) {
							val scanline = textureOpPixelRows!![innerUpper]
							ArrayUtils.setArrayValuesTo(x6, scanline, x4, colour)
							ArrayUtils.setArrayValuesTo(x5, scanline, x6, fillColour)
							ArrayUtils.setArrayValuesTo(x3, scanline, x5, colour)
						}

						if (innerLower >= TextureOpRasterizer.clipMinY) {
							val scanline = textureOpPixelRows!![innerLower]
							ArrayUtils.setArrayValuesTo(x6, scanline, x4, colour)
							ArrayUtils.setArrayValuesTo(x5, scanline, x6, fillColour)
							ArrayUtils.setArrayValuesTo(x3, scanline, x5, colour)
						}
					}
				}
			}
		}
	}

	@JvmStatic
	@OriginalMember(owner = "client!nl", name = "a", descriptor = "(IIIIB)V")
	public fun drawFilledCircle(@OriginalArg(0) y: Int, @OriginalArg(1) colour: Int, @OriginalArg(2) x: Int, @OriginalArg(3) radius: Int) {
		// The circle goes to fillCircleUnclipped when centre ± radius fits the clip on both axes,
		// and otherwise to EllipseRasterizer.fillClippedCircle, with arguments in each callee's
		// own order.
		if (TextureOpRasterizer.textureOpClipMinX <= x - radius && TextureOpRasterizer.clipMaxX >= radius + x && TextureOpRasterizer.clipMinY <= y - radius && TextureOpRasterizer.clipMaxY >= y + radius) {
			fillCircleUnclipped(y, x, colour, radius)
		} else {
			EllipseRasterizer.fillClippedCircle(x, colour, y, radius)
		}
	}
}
