/*
 * Draws an ellipse into the shared texture-op pixel rows, from a centre and radii stored in 1/4096
 * units of the raster size. A decoded instance scales those values to pixels for the current width
 * and height and hands them to the static routines in the companion object. Each routine picks a
 * path: circle routines when both radii are equal, a direct row fill when the bounding box lies
 * inside the clip rectangle, or a clipped variant otherwise. All paths read clip bounds from
 * TextureOpRasterizer and write into TextureOpRaster.textureOpPixelRows, so both must be set up
 * before any draw call.
 */
package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.TextureOpRasterizer
import com.allabex.game.runetek5.graphics.TextureOpRaster
import com.allabex.game.runetek5.graphics.texture.TextureOpShapeRaster
import com.allabex.game.runetek5.utils.ArrayUtils
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Centre and radii are kept unscaled, so one instance can be drawn at any raster size; fill
 * colour, stroke colour and line width go to the base class.
 */
@OriginalClass("client!gb")
public class EllipseRasterizer(
    private val centerX: Int,
    private val centerY: Int,
    private val radiusX: Int,
    private val radiusY: Int,
    @OriginalArg(4) fillColor: Int,
    @OriginalArg(5) strokeColor: Int,
    @OriginalArg(6) lineWidth: Int
) : TextureShapeRasterizer(fillColor, strokeColor, lineWidth) {

    @OriginalMember(owner = "client!gb", name = "a", descriptor = "(III)V")
    override fun drawFilledAndStroked(@OriginalArg(0) width: Int, @OriginalArg(1) height: Int) {
        // Shifting right by 12 divides by 4096, e.g. width 256 and centerX 2048 give pixel column
        // 128, and radiusX 1024 gives a 64-pixel radius.
        val pixelCenterX = width * centerX shr 12
        val pixelRadiusX = width * radiusX shr 12
        val pixelCenterY = centerY * height shr 12
        val pixelRadiusY = height * radiusY shr 12
        // Arguments follow drawEllipse's parameter order, which starts with the vertical radius,
        // not the order the values were computed in.
        drawEllipse(
            pixelRadiusY,
            pixelCenterX,
            strokeColor,
            fillColor,
            strokeWidth,
            pixelCenterY,
            pixelRadiusX
        )
    }

    @OriginalMember(owner = "client!gb", name = "c", descriptor = "(III)V")
    override fun drawStroked(@OriginalArg(0) height: Int, @OriginalArg(1) width: Int) {}

    @OriginalMember(owner = "client!gb", name = "b", descriptor = "(III)V")
    override fun drawFilled(@OriginalArg(1) width: Int, @OriginalArg(2) height: Int) {
        // Same scaling as drawFilledAndStroked, but only the fill colour is used, so the outline
        // is not drawn in a separate colour.
        val pixelCenterX = width * centerX shr 12
        val pixelRadiusX = radiusX * width shr 12
        val pixelCenterY = centerY * height shr 12
        val pixelRadiusY = height * radiusY shr 12
        drawFilledEllipse(pixelCenterY, pixelRadiusY, fillColor, pixelRadiusX, pixelCenterX)
    }

    public companion object {

        /**
         * Fields are read in constructor order: four shorts for centre and radii, two 3-byte
         * unsigned values for the colours, then one unsigned byte for the line width; a null
         * packet fails on the non-null assertion.
         */
        @JvmStatic
        @OriginalMember(owner = "client!uk", name = "a", descriptor = "(Lclient!cea;I)Lclient!gb;")
        public fun decode(@OriginalArg(0) packet: Packet?): EllipseRasterizer =
            EllipseRasterizer(
                packet!!.readShort(),
                packet.readShort(),
                packet.readShort(),
                packet.readShort(),
                packet.readUMedium(),
                packet.readUMedium(),
                packet.readUByte()
            )

        /**
         * Dispatches an outlined, filled ellipse, already in pixel units, to a circle, unclipped
         * or clipped routine.
         */
        @JvmStatic
        @OriginalMember(owner = "client!vc", name = "a", descriptor = "(IIIIIIII)V")
        public fun drawEllipse(
            @OriginalArg(1) radiusY: Int,
            @OriginalArg(2) centerX: Int,
            @OriginalArg(3) strokeColor: Int,
            @OriginalArg(4) fillColor: Int,
            @OriginalArg(5) thickness: Int,
            @OriginalArg(6) centerY: Int,
            @OriginalArg(7) radiusX: Int
        ) {
            // Equal radii are drawn by the circle routine, which takes the same colours and
            // thickness.
            if (radiusY == radiusX) {
                TextureOpRaster.fillCircleWithStroke(
                    strokeColor,
                    radiusX,
                    thickness,
                    centerY,
                    fillColor,
                    centerX
                )
                return
            }
            // Only if the whole bounding box, edges included, lies within the clip rectangle can
            // rows be written without per-span clamping.
            if (TextureOpRasterizer.textureOpClipMinX <= centerX - radiusX &&
                radiusX + centerX <= TextureOpRasterizer.clipMaxX &&
                centerY - radiusY >= TextureOpRasterizer.clipMinY &&
                radiusY + centerY <= TextureOpRasterizer.clipMaxY
            ) {
                drawUnclippedEllipse(radiusY, fillColor, radiusX, strokeColor, centerX, centerY, thickness)
                return
            }
            // Any ellipse that reaches past a clip edge is drawn by the clipped routine instead.
            TextureOpShapeRaster.drawClippedEllipse(
                radiusX,
                centerX,
                centerY,
                radiusY,
                fillColor,
                strokeColor,
                thickness
            )
        }

        /**
         * Fill-only counterpart of drawEllipse with the same three-way choice: circle, unclipped
         * ellipse or clipped ellipse.
         */
        @JvmStatic
        @OriginalMember(owner = "client!ha", name = "a", descriptor = "(IIBIII)V")
        public fun drawFilledEllipse(
            @OriginalArg(0) centerY: Int,
            @OriginalArg(1) radiusY: Int,
            @OriginalArg(3) color: Int,
            @OriginalArg(4) radiusX: Int,
            @OriginalArg(5) centerX: Int
        ) {
            if (radiusY == radiusX) {
                TextureOpRaster.drawFilledCircle(centerY, color, centerX, radiusX)
                return
            }
            // The inequalities match drawEllipse's test, so an ellipse touching the clip edge
            // still takes the unclipped path.
            if (TextureOpRasterizer.textureOpClipMinX <= centerX - radiusX &&
                centerX + radiusX <= TextureOpRasterizer.clipMaxX &&
                TextureOpRasterizer.clipMinY <= centerY - radiusY &&
                TextureOpRasterizer.clipMaxY >= centerY + radiusY
            ) {
                TextureOpRaster.fillEllipseUnclipped(color, centerX, centerY, radiusY, radiusX)
                return
            }
            TextureOpRaster.fillEllipseClipped(centerX, radiusY, centerY, color, radiusX)
        }

        // Midpoint ellipse walk over the outer ellipse and an inner ellipse inset by the stroke
        // thickness; each row pair is filled with stroke bands around the interior span.
        @JvmStatic
        @OriginalMember(owner = "client!pi", name = "a", descriptor = "(IIIIIBII)V")
        public fun drawUnclippedEllipse(
            @OriginalArg(0) outerRy: Int,
            @OriginalArg(1) fillColor: Int,
            @OriginalArg(2) outerRx: Int,
            @OriginalArg(3) strokeColor: Int,
            @OriginalArg(4) cx: Int,
            @OriginalArg(6) cy: Int,
            @OriginalArg(7) thickness: Int
        ) {
            // crossingIndexA is the outer half-width and crossingIndexC the inner half-width of
            // the current row, both starting at 0; crossingIndexB is the vertical offset from cy,
            // starting at the outer vertical radius and stepping down one row per pass.
            var crossingIndexA = 0
            var crossingIndexB = outerRy
            var crossingIndexC = 0
            // The inner ellipse is the outer one shrunk by the stroke thickness on each axis, e.g.
            // outerRx 10 and thickness 3 give innerRx 7.
            val innerRx = outerRx - thickness
            val innerRy = outerRy - thickness
            val outerRxSq = outerRx * outerRx
            val outerRySq = outerRy * outerRy
            val innerRxSq = innerRx * innerRx
            val innerRySq = innerRy * innerRy
            val twoOuterRySq = outerRySq shl 1
            val twoOuterRxSq = outerRxSq shl 1
            val twoInnerRySq = innerRySq shl 1
            val twoInnerRxSq = innerRxSq shl 1
            val twoOuterRy = outerRy shl 1
            val twoInnerRy = innerRy shl 1
            // Decision terms are scaled-up midpoint errors: the A terms decide when to widen a
            // span by one column, the B terms when to move to the next row.
            var decisionA = twoOuterRySq + (1 - twoOuterRy) * outerRxSq
            var decisionB = outerRySq - twoOuterRxSq * (twoOuterRy - 1)
            var innerDecisionA = twoInnerRySq + (1 - twoInnerRy) * innerRxSq
            var innerDecisionB = innerRySq - (twoInnerRy - 1) * twoInnerRxSq
            // Step constants are four times the squared radii; adding them to the gradient and
            // decrement terms updates the decision values with no multiplication inside the loop.
            val outerStepA = outerRxSq shl 2
            val outerStepB = outerRySq shl 2
            val innerStepA = innerRxSq shl 2
            val innerStepB = innerRySq shl 2
            var gradientA = twoOuterRySq * 3
            var gradientB = (twoOuterRy - 3) * twoOuterRxSq
            var innerGradientA = twoInnerRySq * 3
            var innerGradientB = twoInnerRxSq * (twoInnerRy - 3)
            var decrementA = outerStepB
            var decrementB = outerStepA * (outerRy - 1)
            var innerDecrementA = innerStepB
            var innerDecrementB = (innerRy - 1) * innerStepA
            // The pixel rows are taken once for the centre row and looked up again below for each
            // painted row.
            val pixelRows = TextureOpRaster.textureOpPixelRows!!
            val rowPixels = pixelRows[cy]
            // The centre row is painted before the loop: a stroke band from cx - outerRx to cx -
            // innerRx, the fill between the inner edges and a stroke band out to cx + outerRx,
            // e.g. 3 stroke, 14 fill, 3 stroke pixels for radii 10 and 7.
            ArrayUtils.setArrayValuesTo(cx - innerRx, rowPixels, cx - outerRx, strokeColor)
            ArrayUtils.setArrayValuesTo(cx + innerRx, rowPixels, cx - innerRx, fillColor)
            ArrayUtils.setArrayValuesTo(outerRx + cx, rowPixels, cx + innerRx, strokeColor)

            // Each pass paints two rows mirrored about cy, so the walk covers only one half of the
            // ellipse.
            while (crossingIndexB > 0) {
                // The test uses the offset before this pass's decrement, so rows beyond the inner
                // vertical radius get no interior span.
                val innerInside = innerRy >= crossingIndexB
                // While the outer error stays negative, the outer half-width grows one column at a
                // time, and both outer decision values are updated with it.
                if (decisionA < 0) {
                    while (decisionA < 0) {
                        decisionB += decrementA
                        decrementA += outerStepB
                        crossingIndexA++
                        decisionA += gradientA
                        gradientA += outerStepB
                    }
                }

                // The inner ellipse is advanced only on rows it covers, keeping its decision state
                // in step with the outer walk from that row inward.
                if (innerInside) {
                    if (innerDecisionA < 0) {
                        while (innerDecisionA < 0) {
                            crossingIndexC++
                            innerDecisionA += innerGradientA
                            innerDecisionB += innerDecrementA
                            innerGradientA += innerStepB
                            innerDecrementA += innerStepB
                        }
                    }
                    // A negative row decision allows one more column before the row step, as in
                    // the midpoint method's second region.
                    if (innerDecisionB < 0) {
                        crossingIndexC++
                        innerDecisionA += innerGradientA
                        innerDecisionB += innerDecrementA
                        innerGradientA += innerStepB
                        innerDecrementA += innerStepB
                    }
                    // The row step for the inner ellipse subtracts its vertical gradient and
                    // decrement terms, which then shrink by innerStepA for the next row.
                    innerDecisionB += -innerGradientB
                    innerDecisionA += -innerDecrementB
                    innerGradientB -= innerStepA
                    innerDecrementB -= innerStepA
                }

                // The outer ellipse gets the same one-column correction before its own row step.
                if (decisionB < 0) {
                    decisionA += gradientA
                    decisionB += decrementA
                    crossingIndexA++
                    decrementA += outerStepB
                    gradientA += outerStepB
                }

                // Row step for the outer ellipse; the offset drops by one before topY and bottomY
                // are computed from it.
                decisionB += -gradientB
                crossingIndexB--
                decisionA += -decrementB
                val topY = cy - crossingIndexB
                gradientB -= outerStepA
                val bottomY = cy + crossingIndexB
                val outerRight = crossingIndexA + cx
                val outerLeft = cx - crossingIndexA
                decrementB -= outerStepA
                // Rows inside the inner ellipse are painted as stroke, fill and stroke bands, the
                // same three-part layout as the centre row, on both mirrored rows.
                if (innerInside) {
                    val innerRight = cx + crossingIndexC
                    val innerLeft = cx - crossingIndexC
                    val topRow = TextureOpRaster.textureOpPixelRows!![topY]
                    ArrayUtils.setArrayValuesTo(innerLeft, topRow, outerLeft, strokeColor)
                    ArrayUtils.setArrayValuesTo(
                        innerRight,
                        TextureOpRaster.textureOpPixelRows!![topY],
                        innerLeft,
                        fillColor
                    )
                    ArrayUtils.setArrayValuesTo(
                        outerRight,
                        TextureOpRaster.textureOpPixelRows!![topY],
                        innerRight,
                        strokeColor
                    )
                    ArrayUtils.setArrayValuesTo(
                        innerLeft,
                        TextureOpRaster.textureOpPixelRows!![bottomY],
                        outerLeft,
                        strokeColor
                    )
                    ArrayUtils.setArrayValuesTo(
                        innerRight,
                        TextureOpRaster.textureOpPixelRows!![bottomY],
                        innerLeft,
                        fillColor
                    )
                    ArrayUtils.setArrayValuesTo(
                        outerRight,
                        TextureOpRaster.textureOpPixelRows!![bottomY],
                        innerRight,
                        strokeColor
                    )
                    continue
                }
                // Rows outside the inner ellipse's vertical range have no interior, so the full
                // outer span is painted in the stroke colour.
                ArrayUtils.setArrayValuesTo(
                    outerRight,
                    TextureOpRaster.textureOpPixelRows!![topY],
                    outerLeft,
                    strokeColor
                )
                ArrayUtils.setArrayValuesTo(
                    outerRight,
                    TextureOpRaster.textureOpPixelRows!![bottomY],
                    outerLeft,
                    strokeColor
                )
            }
        }

        // Midpoint circle fill with every span clamped to the clip rectangle.
        @JvmStatic
        @OriginalMember(owner = "client!go", name = "a", descriptor = "(IIIII)V")
        public fun fillClippedCircle(
            @OriginalArg(1) centerX: Int,
            @OriginalArg(2) color: Int,
            @OriginalArg(3) centerY: Int,
            @OriginalArg(4) radius: Int
        ) {
            // Midpoint circle state: y counts rows from the centre, x is the current half-width,
            // and p is the error term that decides when x shrinks.
            var y = 0
            var x = radius
            var p = -radius
            // pY runs through the odd numbers 1, 3, 5 and so on, so after k steps p has grown by k
            // squared from its start at -radius.
            var pY = -1
            // Horizontal bounds are clamped into the clip range; e.g. centre 5 and radius 10 with
            // a clip minimum of 0 give a left bound of 0, not -5.
            val rightBound = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, radius + centerX, TextureOpRasterizer.textureOpClipMinX)
            val leftBound = ArrayUtils.clamp(
                TextureOpRasterizer.clipMaxX,
                centerX - radius,
                TextureOpRasterizer.textureOpClipMinX
            )
            // The centre row is indexed directly, without a vertical clip check, so centerY must
            // already be a valid row index.
            val row = TextureOpRaster.textureOpPixelRows!![centerY]
            ArrayUtils.setArrayValuesTo(rightBound, row, leftBound, color)
            // The loop ends once the half-width meets the row count, where the circle's two
            // octants join.
            while (x > y) {
                pY += 2
                p += pY
                // When p becomes positive the half-width drops by one; e.g. radius 3 reaches p = 1
                // on the second step, x falls to 2 and p becomes -3.
                if (p > 0) {
                    x--
                    p -= x shl 1
                    // After x shrinks, rows centerY ± x get the narrower half-width y; the first
                    // test skips both when neither can reach the clip rows.
                    if (TextureOpRasterizer.clipMinY <= centerY + x && TextureOpRasterizer.clipMaxY >= centerY - x) {
                        val clippedRight = ArrayUtils.clamp(
                            TextureOpRasterizer.clipMaxX,
                            y + centerX,
                            TextureOpRasterizer.textureOpClipMinX
                        )
                        val clippedLeft = ArrayUtils.clamp(
                            TextureOpRasterizer.clipMaxX,
                            centerX - y,
                            TextureOpRasterizer.textureOpClipMinX
                        )
                        // Each of the two mirrored rows is checked on its own, since one may be
                        // inside the clip rectangle while the other is not.
                        if (TextureOpRasterizer.clipMaxY >= centerY + x) {
                            val bottomRow = TextureOpRaster.textureOpPixelRows!![centerY + x]
                            ArrayUtils.setArrayValuesTo(clippedRight, bottomRow, clippedLeft, color)
                        }
                        if (TextureOpRasterizer.clipMinY <= centerY - x) {
                            val topRow = TextureOpRaster.textureOpPixelRows!![centerY - x]
                            ArrayUtils.setArrayValuesTo(clippedRight, topRow, clippedLeft, color)
                        }
                    }
                }
                // Every step paints rows centerY ± y with the current half-width x, giving the
                // wide middle of the circle.
                y++
                val currentTop = centerY - y
                val currentBottom = centerY + y
                // As above, both rows are skipped together when neither can be in range, then each
                // is checked separately before its row is indexed.
                if (TextureOpRasterizer.clipMinY <= currentBottom && TextureOpRasterizer.clipMaxY >= currentTop) {
                    val currentRight = ArrayUtils.clamp(
                        TextureOpRasterizer.clipMaxX,
                        x + centerX,
                        TextureOpRasterizer.textureOpClipMinX
                    )
                    val currentLeft = ArrayUtils.clamp(
                        TextureOpRasterizer.clipMaxX,
                        centerX - x,
                        TextureOpRasterizer.textureOpClipMinX
                    )
                    if (TextureOpRasterizer.clipMaxY >= currentBottom) {
                        val bottomRow = TextureOpRaster.textureOpPixelRows!![currentBottom]
                        ArrayUtils.setArrayValuesTo(currentRight, bottomRow, currentLeft, color)
                    }
                    if (TextureOpRasterizer.clipMinY <= currentTop) {
                        val topRow = TextureOpRaster.textureOpPixelRows!![currentTop]
                        ArrayUtils.setArrayValuesTo(currentRight, topRow, currentLeft, color)
                    }
                }
            }
        }
    }
}
