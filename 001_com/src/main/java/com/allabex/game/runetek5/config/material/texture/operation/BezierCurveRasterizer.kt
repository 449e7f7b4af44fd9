package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.ArrayUtils

class BezierCurveRasterizer(
    @JvmField val controlX0: Int,
    @JvmField val controlY0: Int,
    @JvmField val controlX1: Int,
    @JvmField val controlY1: Int,
    @JvmField val controlX2: Int,
    @JvmField val controlY2: Int,
    @JvmField val controlX3: Int,
    @JvmField val controlY3: Int,
    strokeColorParam: Int,
    strokeWidthParam: Int,
) : TextureShapeRasterizer(-1, strokeColorParam, strokeWidthParam) {
    override fun drawFilledAndStroked(width: Int, height: Int) {
    }

    override fun drawFilled(width: Int, height: Int) {
    }

    override fun drawStroked(width: Int, height: Int) {
        // Control points are 12-bit fixed-point fractions of the texture size. For example,
        // controlX1 = 2048 with width = 256 gives 2048 * 256 shr 12 = 128, the horizontal centre.
        val scaledX0 = controlX0 * width shr 12
        val scaledY0 = controlY0 * height shr 12
        val scaledX1 = controlX1 * width shr 12
        val scaledY1 = controlY1 * height shr 12
        val scaledX2 = controlX2 * width shr 12
        val scaledY2 = controlY2 * height shr 12
        val scaledX3 = controlX3 * width shr 12
        val scaledY3 = controlY3 * height shr 12

        drawBezierCurve(scaledX0, scaledY0, scaledX1, scaledY1, scaledX2, scaledY2, scaledX3, scaledY3, strokeColor)
    }

    companion object {
        @JvmStatic
        fun drawBezierCurve(
            p0x: Int,
            p0y: Int,
            p1x: Int,
            p1y: Int,
            p2x: Int,
            p2y: Int,
            p3x: Int,
            p3y: Int,
            color: Int,
        ) {
            // The unclipped path is only taken when all four control points lie inside the clip
            // rectangle. A Bezier curve stays within the convex hull of its control points, so
            // every sampled point is then in bounds.
            if (p0x >= TextureOpRasterizer.clipMinX &&
                p0x <= TextureOpRasterizer.clipMaxX &&
                p1x >= TextureOpRasterizer.clipMinX &&
                p1x <= TextureOpRasterizer.clipMaxX &&
                p2x >= TextureOpRasterizer.clipMinX &&
                p2x <= TextureOpRasterizer.clipMaxX &&
                p3x >= TextureOpRasterizer.clipMinX &&
                p3x <= TextureOpRasterizer.clipMaxX &&
                p0y >= TextureOpRasterizer.clipMinY &&
                p0y <= TextureOpRasterizer.clipMaxY &&
                p1y >= TextureOpRasterizer.clipMinY &&
                p1y <= TextureOpRasterizer.clipMaxY &&
                p2y >= TextureOpRasterizer.clipMinY &&
                p2y <= TextureOpRasterizer.clipMaxY &&
                p3y >= TextureOpRasterizer.clipMinY &&
                p3y <= TextureOpRasterizer.clipMaxY
            ) {
                // drawUnclippedBezier writes straight into pixelBuffer with no bounds checks, so
                // it relies on the containment test above.
                drawUnclippedBezier(p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y, color)
            } else {
                drawClippedBezier(p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y, color)
            }
        }

        @JvmStatic
        fun drawUnclippedBezier(
            p0x: Int,
            p0y: Int,
            p1x: Int,
            p1y: Int,
            p2x: Int,
            p2y: Int,
            p3x: Int,
            p3y: Int,
            color: Int,
        ) {
            // When p1 equals p0 and p2 equals p3, the curve is the straight segment p0 to p3. One
            // line is drawn instead of 32 segments.
            if (p0x == p1x && p1y == p0y && p2x == p3x && p2y == p3y) {
                drawBresenhamLine(p0x, p0y, p3x, p3y, color)
            } else {
                var prevX = p0x
                var prevY = p0y
                val x0Times3 = p0x * 3
                val y0Times3 = p0y * 3
                val x1Times3 = p1x * 3
                val y1Times3 = p1y * 3
                val x2Times3 = p2x * 3
                val y2Times3 = p2y * 3
                // These are the power-basis coefficients, so the point at t is A*t^3 + B*t^2 + C*t
                // + p0. A + B + C equals p3 - p0, so at t = 4096 the last point lands exactly on
                // p3.
                val coeffAx = p3x - x2Times3 + x1Times3 - p0x
                val coeffAy = y1Times3 + (p3y - y2Times3) - p0y
                val coeffBx = x0Times3 + (x2Times3 - x1Times3 - x1Times3)
                val coeffBy = y0Times3 + (y2Times3 - y1Times3 - y1Times3)
                val coeffCx = x1Times3 - x0Times3
                val coeffCy = y1Times3 - y0Times3

                // t runs over (0, 1] in 12-bit fixed point, 32 segments
                var t = 128
                while (t <= 4096) {
                    val tSquared = t * t shr 12
                    val tCubed = tSquared * t shr 12
                    val axTerm = coeffAx * tCubed
                    val ayTerm = tCubed * coeffAy
                    val bxTerm = coeffBx * tSquared
                    val byTerm = tSquared * coeffBy
                    val cxTerm = t * coeffCx
                    val cyTerm = t * coeffCy
                    val curX = p0x + (bxTerm + axTerm + cxTerm shr 12)
                    val curY = (ayTerm + byTerm + cyTerm shr 12) + p0y
                    // Each segment starts where the previous one ended, so the polyline has no
                    // gaps.
                    drawBresenhamLine(prevX, prevY, curX, curY, color)
                    prevX = curX
                    prevY = curY
                    t += 128
                }
            }
        }

        @JvmStatic
        fun drawClippedBezier(
            p0x: Int,
            p0y: Int,
            p1x: Int,
            p1y: Int,
            p2x: Int,
            p2y: Int,
            p3x: Int,
            p3y: Int,
            color: Int,
        ) {
            if (p0x == p1x && p1y == p0y && p2x == p3x && p2y == p3y) {
                // This uses drawLine rather than drawBresenhamLine, because these points may fall
                // outside the clip rectangle.
                drawLine(p0x, p0y, p3x, p3y, color)
            } else {
                var prevX = p0x
                var prevY = p0y
                val x0Times3 = p0x * 3
                val y0Times3 = p0y * 3
                val x1Times3 = p1x * 3
                val y1Times3 = p1y * 3
                val x2Times3 = p2x * 3
                val y2Times3 = p2y * 3
                val coeffAx = p3x - x2Times3 + x1Times3 - p0x
                val coeffAy = y1Times3 + (p3y - y2Times3) - p0y
                val coeffBx = x0Times3 + (x2Times3 - x1Times3 - x1Times3)
                val coeffBy = y0Times3 + (y2Times3 - y1Times3 - y1Times3)
                val coeffCx = x1Times3 - x0Times3
                val coeffCy = y1Times3 - y0Times3

                var t = 128
                while (t <= 4096) {
                    val tSquared = t * t shr 12
                    val tCubed = t * tSquared shr 12
                    val axTerm = coeffAx * tCubed
                    val ayTerm = coeffAy * tCubed
                    val bxTerm = coeffBx * tSquared
                    val byTerm = coeffBy * tSquared
                    val cxTerm = coeffCx * t
                    val cyTerm = t * coeffCy
                    val curX = p0x + (bxTerm + axTerm + cxTerm shr 12)
                    val curY = (byTerm + ayTerm + cyTerm shr 12) + p0y
                    drawLine(prevX, prevY, curX, curY, color)
                    prevX = curX
                    prevY = curY
                    t += 128
                }
            }
        }

        /**
         * Pixels are written as pixelBuffer[y][x] with no clipping, so both endpoints must already
         * be inside the buffer. A zero-length line (dx and dy both 0) draws nothing.
         */
        @JvmStatic
        fun drawBresenhamLine(
            x1: Int,
            y1: Int,
            x2: Int,
            y2: Int,
            color: Int,
        ) {
            var startX = x1
            var endX = x2
            var startY = y1
            var endY = y2
            val dy = endY - startY
            val dx = endX - startX
            if (dx == 0) {
                if (dy != 0) {
                    drawVerticalLine(startX, startY, endY, color)
                }
            } else if (dy == 0) {
                ArrayUtils.drawHorizontalLine(startX, endX, startY, color)
            } else {
                val absDy = if (dy < 0) -dy else dy
                val absDx = if (dx < 0) -dx else dx
                // For steep lines, x and y are swapped so the loop always steps along the longer
                // axis and every step sets exactly one pixel.
                val isSteep = absDy > absDx
                var temp1 = 0
                var temp2 = 0
                if (isSteep) {
                    temp1 = startX
                    temp2 = endX
                    startX = startY
                    startY = temp1
                    endX = endY
                    endY = temp2
                }

                // The endpoints are swapped so the loop always runs forward. yStep is derived
                // after this swap.
                if (startX > endX) {
                    temp1 = startX
                    temp2 = startY
                    startX = endX
                    endX = temp1
                    startY = endY
                    endY = temp2
                }

                temp1 = startY
                temp2 = endX - startX
                var deltaY = endY - startY
                // Starting the error at minus half the run rounds to the nearest minor-axis pixel.
                // From (0,0) to (4,1): the error goes -1, 0, 1, so the y step happens at x = 2,
                // giving y 0,0,0,1,1.
                var error = -(temp2 shr 1)
                val yStep = if (startY < endY) 1 else -1
                if (deltaY < 0) {
                    deltaY = -deltaY
                }

                if (isSteep) {
                    var i = startX
                    while (i <= endX) {
                        // Here i is the original y, because the axes were swapped above.
                        pixelBuffer!![i][temp1] = color
                        error += deltaY
                        if (error > 0) {
                            temp1 += yStep
                            error -= temp2
                        }
                        ++i
                    }
                } else {
                    var i = startX
                    while (i <= endX) {
                        pixelBuffer!![temp1][i] = color
                        error += deltaY
                        if (error > 0) {
                            temp1 += yStep
                            error -= temp2
                        }
                        ++i
                    }
                }
            }
        }

        /**
         * Fields are read in constructor order: eight signed shorts for the control points, a
         * 24-bit stroke colour, then a one-byte stroke width.
         */
        @JvmStatic
        fun decode(buffer: Packet): BezierCurveRasterizer = BezierCurveRasterizer(buffer.readShort(),
                buffer.readShort(),
                buffer.readShort(),
                buffer.readShort(),
                buffer.readShort(),
                buffer.readShort(),
                buffer.readShort(),
                buffer.readShort(),
                buffer.readUMedium(),
                buffer.readUByte())
    }
}
