/*
 * Rasterizes an axis-aligned rectangle into the shared pixel buffer. Its corners are stored in
 * 4096-based fixed point, so one shape scales to any texture size. Each draw mode converts the
 * corners to pixels for the given width and height, then calls a fill routine, a stroke routine,
 * or one that does both. Stroking picks its routine by whether the rectangle fits inside the clip
 * bounds and whether the stroke is one pixel thick.
 */
package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.TextureOpRasterizer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.utils.ArrayUtils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class RectangleRasterizer(
    x1: Int,
    y1: Int,
    x2: Int,
    y2: Int,
    fill: Int,
    stroke: Int,
    strokeW: Int,
) : TextureShapeRasterizer(fill, stroke, strokeW) {
    /**
     * Corners use units where 4096 spans the whole texture; they stay unscaled and are converted
     * on each draw.
     */
    @JvmField val left: Int = x1
    @JvmField val top: Int = y1
    @JvmField val right: Int = x2
    @JvmField val bottom: Int = y2

    override fun drawStroked(width: Int, height: Int) {
        // Multiplying before the shift keeps precision: left 2048 on a 128-wide texture gives 2048
        // * 128 >> 12 = 64.
        val scaledLeft = left * width shr 12
        val scaledRight = right * width shr 12
        val scaledTop = height * top shr 12
        val scaledBottom = height * bottom shr 12
        drawStrokedRectangle(scaledLeft, scaledRight, scaledTop, scaledBottom, strokeColor, strokeWidth)
    }

    override fun drawFilled(width: Int, height: Int) {
        val scaledLeft = left * width shr 12
        val scaledRight = right * width shr 12
        val scaledTop = height * top shr 12
        val scaledBottom = height * bottom shr 12
        StaticMethods.drawFilledRectangleToPixelBuffer(scaledLeft, scaledRight, scaledTop, scaledBottom, fillColor)
    }

    override fun drawFilledAndStroked(width: Int, height: Int) {
        val scaledLeft = left * width shr 12
        val scaledRight = right * width shr 12
        val scaledTop = height * top shr 12
        val scaledBottom = height * bottom shr 12
        StaticMethods.drawStrokedAndFilledRectangle(scaledLeft, scaledRight, scaledTop, scaledBottom, fillColor, strokeColor, strokeWidth)
    }

    companion object {
        /**
         * Reads the corners as signed shorts in x1, y1, x2, y2 order, then the fill and stroke
         * colours as unsigned 24-bit values, then the stroke width as an unsigned byte.
         */
        @JvmStatic
        fun decode(buffer: Packet) = RectangleRasterizer(
            x1 = buffer.readShort(),
            y1 = buffer.readShort(),
            x2 = buffer.readShort(),
            y2 = buffer.readShort(),
            fill = buffer.readUMedium(),
            stroke = buffer.readUMedium(),
            strokeW = buffer.readUByte(),
        )

        /**
         * Draws a stroke of any thickness with no bounds checks, so every row and column it
         * touches must already lie inside the pixel buffer.
         */
        @JvmStatic
        fun drawUnclippedStrokedRectangle(
            leftEdge: Int,
            rightEdge: Int,
            topEdge: Int,
            bottomEdge: Int,
            color: Int,
            thickness: Int,
        ) {
            // The top band covers thickness rows from topEdge: topEdge 10 with thickness 3 fills
            // rows 10, 11 and 12.
            val topBorder = thickness + topEdge
            val bottomBorder = bottomEdge - thickness
            for (row in topEdge until topBorder) {
                ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![row], leftEdge, rightEdge, color)
            }
            // The bottom band mirrors the top one, walking up from bottomEdge and stopping just
            // below bottomBorder.
            for (row in bottomEdge downTo bottomBorder + 1) {
                ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![row], leftEdge, rightEdge, color)
            }
            val leftBorder = thickness + leftEdge
            val rightBorder = rightEdge - thickness
            // Rows between the bands get only the left and right side bands, each thickness pixels
            // in from its edge.
            for (y in topBorder..bottomBorder) {
                val rowPixels = TextureShapeRasterizer.pixelBuffer!![y]
                ArrayUtils.setArrayValuesTo(rowPixels, leftEdge, leftBorder, color)
                ArrayUtils.setArrayValuesTo(rowPixels, rightBorder, rightEdge, color)
            }
        }

        /**
         * Draws a one-pixel outline clipped to the texture-op clip bounds.
         */
        @JvmStatic
        fun drawClippedStrokedRectangle(leftEdge: Int, rightEdge: Int, topEdge: Int, bottomEdge: Int, color: Int) {
            var clampedLeft = leftEdge
            var clampedRight = rightEdge
            var clampedTop = topEdge
            var clampedBottom = bottomEdge
            var leftVisible = true
            var rightVisible = true
            // A rectangle lying wholly above or below the clip band draws nothing.
            if (clampedTop > TextureOpRasterizer.clipMaxY || clampedBottom < TextureOpRasterizer.clipMinY) {
                return
            }
            // A side clamped to a clip edge is marked invisible, so its column is skipped, but the
            // top and bottom rows still span the clamped range.
            if (clampedLeft < TextureOpRasterizer.textureOpClipMinX) {
                clampedLeft = TextureOpRasterizer.textureOpClipMinX
                leftVisible = false
            } else if (clampedLeft > TextureOpRasterizer.clipMaxX) {
                clampedLeft = TextureOpRasterizer.clipMaxX
                leftVisible = false
            }
            if (clampedRight < TextureOpRasterizer.textureOpClipMinX) {
                clampedRight = TextureOpRasterizer.textureOpClipMinX
                rightVisible = false
            } else if (clampedRight > TextureOpRasterizer.clipMaxX) {
                clampedRight = TextureOpRasterizer.clipMaxX
                rightVisible = false
            }
            // A visible top row is drawn, and the post-increment then starts the side columns one
            // row lower so that row is not drawn twice; otherwise the sides start at the clip top.
            if (clampedTop >= TextureOpRasterizer.clipMinY) {
                ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![clampedTop++], clampedLeft, clampedRight, color)
            } else {
                clampedTop = TextureOpRasterizer.clipMinY
            }
            // This mirrors the top row: a visible bottom row makes the side columns end one row
            // higher.
            if (clampedBottom <= TextureOpRasterizer.clipMaxY) {
                ArrayUtils.setArrayValuesTo(TextureShapeRasterizer.pixelBuffer!![clampedBottom--], clampedLeft, clampedRight, color)
            } else {
                clampedBottom = TextureOpRasterizer.clipMaxY
            }
            // Only side columns that survived horizontal clipping are drawn.
            if (leftVisible && rightVisible) {
                for (y in clampedTop..clampedBottom) {
                    val rowPixels = TextureShapeRasterizer.pixelBuffer!![y]
                    rowPixels[clampedLeft] = color
                    rowPixels[clampedRight] = color
                }
            } else if (leftVisible) {
                for (y in clampedTop..clampedBottom) {
                    TextureShapeRasterizer.pixelBuffer!![y][clampedLeft] = color
                }
            } else if (rightVisible) {
                for (y in clampedTop..clampedBottom) {
                    TextureShapeRasterizer.pixelBuffer!![y][clampedRight] = color
                }
            }
        }

        /**
         * Rectangles inside all four clip bounds take the unchecked paths and all others take the
         * clipped ones; each pair then splits on whether the thickness is exactly 1.
         */
        @JvmStatic
        fun drawStrokedRectangle(leftEdge: Int, rightEdge: Int, topEdge: Int, bottomEdge: Int, color: Int, thickness: Int) {
            if (leftEdge >= TextureOpRasterizer.textureOpClipMinX && rightEdge <= TextureOpRasterizer.clipMaxX &&
                topEdge >= TextureOpRasterizer.clipMinY && bottomEdge <= TextureOpRasterizer.clipMaxY
            ) {
                if (thickness == 1) {
                    StaticMethods.drawStrokedRectangleToPixelBuffer(leftEdge, rightEdge, topEdge, bottomEdge, color)
                } else {
                    drawUnclippedStrokedRectangle(leftEdge, rightEdge, topEdge, bottomEdge, color, thickness)
                }
            } else {
                if (thickness == 1) {
                    drawClippedStrokedRectangle(leftEdge, rightEdge, topEdge, bottomEdge, color)
                } else {
                    ArrayUtils.drawClippedStrokedRectangle(leftEdge, rightEdge, topEdge, bottomEdge, color, thickness)
                }
            }
        }
    }
}
