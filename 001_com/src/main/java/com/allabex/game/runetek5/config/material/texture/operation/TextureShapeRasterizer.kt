/*
 * Draws lines into a shared two-dimensional pixel buffer for texture shape operations, clipping
 * them against the bounds held by TextureOpRasterizer. Subclasses carry a fill colour, a stroke
 * colour and a stroke width, and implement the three draw modes. The companion helpers are static
 * and all write through pixelBuffer. drawLine clips a sloped line first to the x range and then to
 * the y range, and hands the endpoints to BezierCurveRasterizer.drawBresenhamLine; vertical and
 * horizontal lines take their own clipped paths.
 */
package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.config.material.texture.TextureOpRasterizer
import com.allabex.game.runetek5.utils.ArrayUtils

abstract class TextureShapeRasterizer(@JvmField val fillColor: Int, @JvmField val strokeColor: Int, @JvmField val strokeWidth: Int) {
    abstract fun drawFilled(width: Int, height: Int)
    abstract fun drawFilledAndStroked(width: Int, height: Int)
    abstract fun drawStroked(width: Int, height: Int)


    companion object {
        // Rows are indexed by y and columns by x. Every write goes through !!, so a draw call made
        // before this is assigned throws NullPointerException.
        @JvmField
        var pixelBuffer: Array<IntArray>? = null

        @JvmStatic
        fun drawVerticalLine(x: Int, y1: Int, y2: Int, color: Int) {
            // Walks from the smaller y to the larger one and skips the larger endpoint, so y1 ==
            // y2 writes nothing and (x, 2, 5) fills rows 2, 3 and 4.
            if (y1 > y2) {
                for (y in y2 until y1) {
                    pixelBuffer!![y][x] = color
                }
            } else {
                for (y in y1 until y2) {
                    pixelBuffer!![y][x] = color
                }
            }
        }

        /**
         * A vertical line from [y1] to [y2] at [x], clipped like [drawClippedVerticalLine].
         */
        @JvmStatic
        fun fillVerticalLine(y1: Int, y2: Int, x: Int, color: Int) {
            drawClippedVerticalLine(x, y1, y2, color)
        }

        @JvmStatic
        fun drawClippedVerticalLine(x: Int, y1: Int, y2: Int, color: Int) {
            // A column outside textureOpClipMinX..clipMaxX (inclusive) draws nothing; only y is
            // clamped.
            if (x < TextureOpRasterizer.textureOpClipMinX || x > TextureOpRasterizer.clipMaxX)
                return

            val clampedY1 = ArrayUtils.clamp(y1, TextureOpRasterizer.clipMinY, TextureOpRasterizer.clipMaxY)
            val clampedY2 = ArrayUtils.clamp(y2, TextureOpRasterizer.clipMinY, TextureOpRasterizer.clipMaxY)

            drawVerticalLine(x, clampedY1, clampedY2, color)
        }

        @JvmStatic
        fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {
            val deltaX = x2 - x1
            val deltaY = y2 - y1


            // A zero-length line returns before any slope is computed, and the axis-aligned cases
            // never divide by deltaX.
            if (deltaX == 0) {
                if (deltaY == 0) {
                    return
                }
                drawClippedVerticalLine(x1, y1, y2, color)
                return
            }

            if (deltaY == 0) {
                ArrayUtils.drawClippedHorizontalLine(x1, x2, y1, color)
                return
            }
            // Slope is kept in fixed point with 12 fractional bits
            val slope = (deltaY shl 12) / deltaX
            // The line is y = intercept + (x * slope shr 12). For (8, 10) to (12, 13) the slope is
            // (3 shl 12) / 4 = 3072 and the intercept is 10 - (8 * 3072 shr 12) = 4.
            val intercept = y1 - ((x1 * slope) shr 12)

            var startX = 0
            var startY = 0

            // An endpoint to the left or right of the x clip is moved onto that edge, and its y is
            // recomputed from the line equation.
            if (x1 < TextureOpRasterizer.textureOpClipMinX) {
                startY = intercept + ((slope * TextureOpRasterizer.textureOpClipMinX) shr 12)
                startX = TextureOpRasterizer.textureOpClipMinX
            } else if (x1 > TextureOpRasterizer.clipMaxX) {
                startY = intercept + ((slope * TextureOpRasterizer.clipMaxX) shr 12)
                startX = TextureOpRasterizer.clipMaxX
            } else {
                startY = y1
                startX = x1
            }

            var endX = 0
            var endY = 0

            if (x2 < TextureOpRasterizer.textureOpClipMinX) {
                endY = intercept + ((slope * TextureOpRasterizer.textureOpClipMinX) shr 12)
                endX = TextureOpRasterizer.textureOpClipMinX
            } else if (x2 > TextureOpRasterizer.clipMaxX) {
                endY = intercept + ((slope * TextureOpRasterizer.clipMaxX) shr 12)
                endX = TextureOpRasterizer.clipMaxX
            } else {
                endY = y2
                endX = x2
            }

            // An endpoint still above or below the y clip is pinned to that edge, and x is solved
            // back as ((y - intercept) shl 12) / slope with truncating integer division.
            if (startY < TextureOpRasterizer.clipMinY) {
                startY = TextureOpRasterizer.clipMinY
                startX = ((TextureOpRasterizer.clipMinY - intercept) shl 12) / slope
            } else if (startY > TextureOpRasterizer.clipMaxY) {
                startY = TextureOpRasterizer.clipMaxY
                startX = ((TextureOpRasterizer.clipMaxY - intercept) shl 12) / slope
            }

            if (endY < TextureOpRasterizer.clipMinY) {
                endY = TextureOpRasterizer.clipMinY
                endX = ((TextureOpRasterizer.clipMinY - intercept) shl 12) / slope
            } else if (endY > TextureOpRasterizer.clipMaxY) {
                endY = TextureOpRasterizer.clipMaxY
                endX = ((TextureOpRasterizer.clipMaxY - intercept) shl 12) / slope
            }

            BezierCurveRasterizer.drawBresenhamLine(startX, startY, endX, endY, color)
        }
    }
}
