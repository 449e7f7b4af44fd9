/*
 * Rasterizes cubic Bezier curves into texture-operation pixel buffers. A BezierCurveRasterizer
 * holds four control points read by decode. drawStroked scales those points to the output size and
 * passes them to TextureOpRaster.drawBezierCurve, while both filled variants draw nothing. The
 * companion's two curve routines sample the curve as 32 chords in 12-bit fixed point. One sends
 * each chord to TextureShapeRasterizer.drawLine, and the other sends it to drawBresenhamLine,
 * which writes straight into TextureOpRaster.textureOpPixelRows.
 */
package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.graphics.TextureOpRaster
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Control coordinates are fractions of the texture in 12-bit fixed point (4096 = full size), so
 * one decoded shape fits any output resolution.
 */
@OriginalClass("client!hc")
public class BezierCurveRasterizer(
    @OriginalMember(owner = "client!hc", name = "p", descriptor = "I")
    private val controlX0: Int,
    @OriginalMember(owner = "client!hc", name = "t", descriptor = "I")
    private val controlY0: Int,
    @OriginalMember(owner = "client!hc", name = "o", descriptor = "I")
    private val controlX1: Int,
    @OriginalMember(owner = "client!hc", name = "q", descriptor = "I")
    private val controlY1: Int,
    @OriginalMember(owner = "client!hc", name = "f", descriptor = "I")
    private val controlX2: Int,
    @OriginalMember(owner = "client!hc", name = "g", descriptor = "I")
    private val controlY2: Int,
    @OriginalMember(owner = "client!hc", name = "m", descriptor = "I")
    private val controlX3: Int,
    @OriginalMember(owner = "client!hc", name = "s", descriptor = "I")
    private val controlY3: Int,
    strokeColor: Int,
    lineWidth: Int,
) : TextureShapeRasterizer(-1, strokeColor, lineWidth) {

    @OriginalMember(owner = "client!hc", name = "c", descriptor = "(III)V")
    override fun drawStroked(height: Int, width: Int) {
        // Scales each fraction to pixels, e.g. controlX0 = 2048 with width 256 gives 2048 * 256
        // shr 12 = 128, the horizontal centre.
        val x0 = controlX0 * width shr 12
        val y0 = controlY0 * height shr 12
        val x1 = controlX1 * width shr 12
        val y1 = controlY1 * height shr 12
        val x2 = controlX2 * width shr 12
        val y2 = controlY2 * height shr 12
        val x3 = controlX3 * width shr 12
        val y3 = controlY3 * height shr 12
        TextureOpRaster.drawBezierCurve(
            y0, // Start Y
            y1, // Control 1 Y
            strokeColor,
            y3, // End Y
            x1, // Control 1 X
            x0, // Start X
            x2, // Control 2 X
            y2, // Control 2 Y
            x3, // End X
        )
    }

    @OriginalMember(owner = "client!hc", name = "b", descriptor = "(III)V")
    override fun drawFilled(width: Int, height: Int) {
        // Do nothing
    }

    @OriginalMember(owner = "client!hc", name = "a", descriptor = "(III)V")
    override fun drawFilledAndStroked(width: Int, height: Int) {
        // Do nothing
    }

    public companion object {
        /**
         * Arguments are read left to right, so the byte layout is start, control 1, control 2 and
         * end as X/Y readShort pairs, then readUMedium for strokeColor and readUByte for
         * lineWidth.
         */
        @JvmStatic
        @OriginalMember(owner = "client!jm", name = "a", descriptor = "(ILclient!cea;)Lclient!hc;")
        public fun decode(packet: Packet?): BezierCurveRasterizer = BezierCurveRasterizer(
            packet!!.readShort(), packet.readShort(),
            packet.readShort(), packet.readShort(),
            packet.readShort(), packet.readShort(),
            packet.readShort(), packet.readShort(),
            packet.readUMedium(),
            packet.readUByte(),
        )

        /**
         * Samples the cubic at t = 128, 256, … 4096 and joins consecutive samples with
         * TextureShapeRasterizer.drawLine, starting from the start point.
         */
        @JvmStatic
        @OriginalMember(owner = "client!cj", name = "a", descriptor = "(IIIIIIIIII)V")
        public fun drawClippedBezier(
            color: Int,
            controlX2: Int,
            startX: Int,
            controlY1: Int,
            controlX1: Int,
            controlY2: Int,
            endX: Int,
            startY: Int,
            endY: Int,
        ) {
            // When control 1 equals the start and control 2 equals the end, the curve is a
            // straight segment, so one line replaces 32 chords.
            if (startX == controlX1 && controlY1 == startY && endX == controlX2 && controlY2 == endY) {
                TextureShapeRasterizer.drawLine(
                    startX,
                    color,
                    startY,
                    endY,
                    endX
                )
                return
            }

            var prevX = startX
            var prevY = startY

            val startX3 = startX * 3
            val startY3 = startY * 3
            val control1X3 = controlX1 * 3
            val control1Y3 = controlY1 * 3
            val control2X3 = controlX2 * 3
            val control2Y3 = controlY2 * 3

            // These expand the Bezier polynomial P0 + 3t(P1 − P0) + 3t²(P0 − 2P1 + P2) + t³(P3 −
            // 3P2 + 3P1 − P0) into power form, so each step needs only multiplies and shifts.
            val cubicCoeffX = control1X3 + endX - startX - control2X3
            val cubicCoeffY = endY + control1Y3 - startY - control2Y3

            val quadCoeffX = control2X3 + startX3 - control1X3 - control1X3
            val quadCoeffY = startY3 + control2Y3 - control1Y3 - control1Y3

            val linearCoeffX = control1X3 - startX3
            val linearCoeffY = control1Y3 - startY3

            // t runs in 32 steps up to 4096 (1.0 in 12-bit fixed point)
            var t = 128
            while (t <= 4096) {
                // Each shift keeps powers of t in 12-bit fixed point, e.g. t = 2048 (0.5) gives
                // tSquared = 1024 and tCubed = 512.
                val tSquared = t * t shr 12
                val tCubed = tSquared * t shr 12

                val cubicTermX = cubicCoeffX * tCubed
                val cubicTermY = cubicCoeffY * tCubed

                val quadTermX = quadCoeffX * tSquared
                val quadTermY = tSquared * quadCoeffY

                val linearTermX = t * linearCoeffX
                val linearTermY = t * linearCoeffY

                // At t = 4096 both powers equal 4096, so the sum reduces to endX − startX and the
                // last chord lands exactly on the end point.
                val x = startX + (cubicTermX + quadTermX + linearTermX shr 12)
                val y = startY + (quadTermY + cubicTermY + linearTermY shr 12)

                TextureShapeRasterizer.drawLine(
                    prevX,
                    color,
                    prevY,
                    y,
                    x
                )

                // Carrying the previous sample forward makes the chords share end points, leaving
                // no gaps between segments.
                prevY = y
                prevX = x
                t += 128
            }
        }

        /**
         * Same sampling as drawClippedBezier, with p0 as start, p1 and p2 as controls and p3 as
         * end, but each chord goes to drawBresenhamLine.
         */
        @JvmStatic
        @OriginalMember(owner = "client!pi", name = "a", descriptor = "(IIIIIBIIII)V")
        public fun drawUnclippedBezier(
            p1y: Int,
            p2y: Int,
            p1x: Int,
            p3x: Int,
            p3y: Int,
            p2x: Int,
            p0y: Int,
            color: Int,
            p0x: Int,
        ) {
            // Degenerate case: both inner control points sit on their neighbouring end points, so
            // the curve is drawn as one straight line.
            if (p1x == p0x && p0y == p1y && p2x == p3x && p2y == p3y) {
                drawBresenhamLine(
                    p0x,
                    p0y,
                    p3y,
                    p3x,
                    color
                )
                return
            }
            var prevX = p0x
            var prevY = p0y

            val p0x3 = p0x * 3
            val p0y3 = p0y * 3
            val p1x3 = p1x * 3
            val p1y3 = p1y * 3
            val p2x3 = p2x * 3
            val p2y3 = p2y * 3

            // Coefficient A multiplies t³, B multiplies t² and C multiplies t, matching the
            // power-form expansion used in drawClippedBezier.
            val coeffAx = p1x3 + p3x - p0x - p2x3
            val coeffAy = p1y3 + p3y - p0y - p2y3

            val coeffBx = p0x3 + p2x3 - p1x3 - p1x3
            val coeffBy = p2y3 + p0y3 - p1y3 - p1y3

            val coeffCx = p1x3 - p0x3
            val coeffCy = p1y3 - p0y3

            // t runs in 32 steps up to 4096 (1.0 in 12-bit fixed point)
            var t = 128
            while (t <= 4096) {
                val tSquared = t * t shr 12
                val tCubed = tSquared * t shr 12

                val axTerm = coeffAx * tCubed
                val ayTerm = tCubed * coeffAy

                val bxTerm = coeffBx * tSquared
                val byTerm = tSquared * coeffBy

                val cxTerm = coeffCx * t
                val cyTerm = coeffCy * t

                // The fixed-point sum is shifted back to pixels before the offset from p0 is
                // added.
                val curX = (axTerm + bxTerm + cxTerm shr 12) + p0x
                val curY = (ayTerm + byTerm + cyTerm shr 12) + p0y

                drawBresenhamLine(
                    prevX,
                    prevY,
                    curY,
                    curX,
                    color
                )

                prevX = curX
                prevY = curY

                t += 128
            }
        }

        /**
         * Writes into TextureOpRaster.textureOpPixelRows indexed as [y][x], with no bounds checks
         * in the general case, so both end points must already lie inside the buffer.
         */
        @JvmStatic
        @OriginalMember(owner = "client!pr", name = "a", descriptor = "(IIIIII)V")
        public fun drawBresenhamLine(x1: Int, y1: Int, y2: Int, x2: Int, color: Int) {
            var x1 = x1
            var y1 = y1
            var y2 = y2
            var x2 = x2
            var dy = y2 - y1
            var dx = x2 - x1
            // If both deltas are zero, nothing is drawn, not even the single point.
            if (dx == 0) {
                if (dy != 0) {
                    TextureShapeRasterizer.fillVerticalLine(y2, y1, x1, color)
                }
            } else if (dy == 0) {
                TextureOpRaster.drawHorizontalLine(x2, color, y1, x1)
            } else {
                if (dy < 0) {
                    dy = -dy
                }
                if (dx < 0) {
                    dx = -dx
                }

                // Absolute deltas are used only to choose the major axis. The signed direction is
                // recomputed after the swaps below.
                val steep = dx < dy

                // Swap axes so the loop walks along the longer one
                if (steep) {
                    val tempX1 = x1
                    val tempX2 = x2
                    x1 = y1
                    x2 = y2
                    y1 = tempX1
                    y2 = tempX2
                }

                // Ensure the major axis is walked in increasing order
                if (x1 > x2) {
                    val tempX = x1
                    x1 = x2
                    val tempY = y1
                    x2 = tempX
                    y1 = y2
                    y2 = tempY
                }

                var minorPos = y1
                val majorDelta = x2 - x1
                var minorDelta = y2 - y1

                // Starting the error at minus half the major span rounds the minor coordinate to
                // the nearest pixel. For (0,0) to (4,2), majorDelta = 4, minorDelta = 2 and error
                // starts at −2, which plots (0,0), (1,0), (2,1), (3,1) and (4,2).
                var error = -(majorDelta shr 1)
                if (minorDelta < 0) {
                    minorDelta = -minorDelta
                }

                // The minor step follows the sign of the minor delta after the swaps. y2 == y1
                // cannot occur here, because the horizontal and vertical cases were handled
                // earlier.
                val step = if (y2 <= y1) -1 else 1
                var majorPos = x1

                // In the steep case the axes were swapped, so majorPos is the row and minorPos is
                // the column. The index order is reversed to still write [y][x].
                if (steep) {
                    while (majorPos <= x2) {
                        TextureOpRaster.textureOpPixelRows!![majorPos]!![minorPos] = color

                        error += minorDelta
                        if (error > 0) {
                            minorPos += step
                            error -= majorDelta
                        }

                        majorPos++
                    }
                } else {
                    // The error is updated before the pixel is written, but the write uses the
                    // minorPos from before the step, so it plots the same pixel as the steep loop
                    // would.
                    while (majorPos <= x2) {
                        error += minorDelta
                        TextureOpRaster.textureOpPixelRows!![minorPos]!![majorPos] = color

                        if (error > 0) {
                            minorPos += step
                            error -= majorDelta
                        }

                        majorPos++
                    }
                }
            }
        }
    }
}
