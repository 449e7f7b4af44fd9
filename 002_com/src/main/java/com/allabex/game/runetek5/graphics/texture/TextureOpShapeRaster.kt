/*
 * Decodes rectangle parameters from a packet and rasterizes a clipped elliptical ring into the
 * shared texture-operation pixel rows. drawClippedEllipse runs two incremental midpoint tracers
 * together, one for the outer ellipse and one for the inner ellipse. It steps one row at a time
 * from the top of the ellipse toward cy and writes horizontal spans on the mirrored rows above and
 * below the center. Clip limits come from static fields on TextureOpRasterizer.
 * TextureOpRaster.textureOpPixelRows must be non-null before drawing, otherwise the `!!` throws.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.TextureOpRasterizer
import com.allabex.game.runetek5.config.material.texture.operation.RectangleRasterizer
import com.allabex.game.runetek5.graphics.TextureOpRaster
import com.allabex.game.runetek5.utils.ArrayUtils
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Shape decoding and rasterization for texture operations.
 */
public object TextureOpShapeRaster {
    /**
     * Decode a [RectangleRasterizer] from the specified [Packet].
     */
    @JvmStatic
    @OriginalMember(owner = "client!tf", name = "a", descriptor = "(Lclient!cea;I)Lclient!gfa;")
    public fun decodeRectangle(
        @OriginalArg(0) packet: Packet?,
    ): RectangleRasterizer {
        // Reads four signed shorts, then two unsigned 24-bit values, then an unsigned byte, in
        // that exact order. A null packet throws at the `!!`.
        return RectangleRasterizer(
            packet!!.readShort(),
            packet.readShort(),
            packet.readShort(),
            packet.readShort(),
            packet.readUMedium(),
            packet.readUMedium(),
            packet.readUByte(),
        )
    }

    /**
     * Draws a clipped ellipse ring: the band between the outer and inner ellipse in [strokeColor],
     * the inside of the inner ellipse in [fillColor].
     */
    @JvmStatic
    @OriginalMember(owner = "client!tf", name = "a", descriptor = "(IIIIIIII)V")
    public fun drawClippedEllipse(
        @OriginalArg(0) outerRx: Int,
        @OriginalArg(1) cx: Int,
        @OriginalArg(2) cy: Int,
        @OriginalArg(4) outerRy: Int,
        @OriginalArg(5) fillColor: Int,
        @OriginalArg(6) strokeColor: Int,
        @OriginalArg(7) thickness: Int,
    ) {
        // rightX holds the outer ellipse's half-width on the current row and leftX holds the inner
        // one's. top is the row offset from cy, starting at the outer vertical radius.
        var rightX = 0
        var top = outerRy
        var leftX = 0

        // If thickness is at least outerRy, innerHeight is zero or negative. The inner tracer then
        // never runs, because top stays above zero inside the loop, so every row is drawn entirely
        // in strokeColor.
        val innerWidth = outerRx - thickness
        val innerHeight = outerRy - thickness

        val error = outerRx * outerRx
        val errorB = outerRy * outerRy
        val errorC = innerWidth * innerWidth
        val errorD = innerHeight * innerHeight
        val errorE = errorB shl 1
        val errorF = error shl 1
        val errorG = errorD shl 1
        val errorH = errorC shl 1
        val outerDiameter = outerRy shl 1
        val innerDiameter = innerHeight shl 1

        // Midpoint decision values for the outer and inner ellipse
        var outerDecisionA = errorE + error * (1 - outerDiameter)
        var outerDecisionB = errorB - errorF * (outerDiameter - 1)
        var innerDecisionA = (1 - innerDiameter) * errorC + errorG
        var innerDecisionB = errorD - errorH * (innerDiameter - 1)

        // These quadrupled squares are the constant second differences added to the step and
        // gradient terms on each x or y step.
        val shEP = error shl 2
        val shEN = errorB shl 2
        val shECh = errorC shl 2
        val shEIh = errorD shl 2

        var outerGradientA = errorE * 3
        var outerGradientB = errorF * (outerDiameter - 3)
        var innerGradientA = errorG * 3
        var innerGradientB = (innerDiameter - 3) * errorH
        var outerStepA = shEN
        var outerStepB = shEP * (outerRy - 1)
        var innerStepA = shEIh
        var innerStepB = shECh * (innerHeight - 1)

        // Paints the center row once with the full radii: stroke from the outer left to the inner
        // left, fill across the inner span, then stroke to the outer right.
        if (TextureOpRasterizer.clipMinY <= cy && TextureOpRasterizer.clipMaxY >= cy) {
            val centerRow = TextureOpRaster.textureOpPixelRows!![cy]
            val leftBound = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, cx - outerRx, TextureOpRasterizer.textureOpClipMinX)
            val rightBound = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, outerRx + cx, TextureOpRasterizer.textureOpClipMinX)
            val innerLeftX = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, cx - innerWidth, TextureOpRasterizer.textureOpClipMinX)
            val innerRightX = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, cx + innerWidth, TextureOpRasterizer.textureOpClipMinX)
            ArrayUtils.setArrayValuesTo(innerLeftX, centerRow, leftBound, strokeColor)
            ArrayUtils.setArrayValuesTo(innerRightX, centerRow, innerLeftX, fillColor)
            ArrayUtils.setArrayValuesTo(rightBound, centerRow, innerRightX, strokeColor)
        }

        // Each pass lowers top by one, so the loop runs outerRy times; a non-positive outerRy
        // draws only the center row. On the final pass top becomes 0, so row cy is drawn again
        // with traced widths.
        while (true) {
            if (top <= 0) {
                return
            }

            // This test uses top before the decrement. For example, with outerRy 10 and thickness
            // 3, innerHeight is 7, and rows at offsets 9, 8 and 7 are solid stroke.
            val withinInner = innerHeight >= top
            if (withinInner) {
                // While the inner decision value is negative, the inner boundary moves right by
                // one pixel, and both increments grow by shEIh.
                if (innerDecisionA < 0) {
                    while (innerDecisionA < 0) {
                        innerDecisionA += innerGradientA
                        innerDecisionB += innerStepA
                        innerStepA += shEIh
                        leftX++
                        innerGradientA += shEIh
                    }
                }

                // A negative second decision value allows one extra x step before the y step,
                // which keeps steep parts of the curve continuous.
                if (innerDecisionB < 0) {
                    innerDecisionA += innerGradientA
                    innerDecisionB += innerStepA
                    innerStepA += shEIh
                    innerGradientA += shEIh
                    leftX++
                }

                // This is the y step for the inner ellipse: the y-dependent terms are subtracted
                // and then shrink by shECh for the next row.
                innerDecisionA += -innerStepB
                innerDecisionB += -innerGradientB
                innerStepB -= shECh
                innerGradientB -= shECh
            }

            // Same x stepping as above, applied to the outer ellipse with its own increments.
            if (outerDecisionA < 0) {
                while (outerDecisionA < 0) {
                    outerDecisionA += outerGradientA
                    outerDecisionB += outerStepA
                    rightX++
                    outerStepA += shEN
                    outerGradientA += shEN
                }
            }

            if (outerDecisionB < 0) {
                outerDecisionB += outerStepA
                outerDecisionA += outerGradientA
                outerGradientA += shEN
                rightX++
                outerStepA += shEN
            }

            // This is the y step for the outer ellipse. top is decremented here, so the rows drawn
            // below are one closer to cy.
            outerDecisionA += -outerStepB
            outerDecisionB += -outerGradientB
            top--
            outerGradientB -= shEP
            outerStepB -= shEP

            // minY is the row above the center and curJ is the mirrored row below it, so one
            // traced width serves both halves.
            val minY = cy - top
            val curJ = top + cy

            // Skips drawing when both mirrored rows fall outside the vertical clip; each row is
            // checked again on its own below.
            if (TextureOpRasterizer.clipMinY <= curJ && minY <= TextureOpRasterizer.clipMaxY) {
                val outerRightX = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, rightX + cx, TextureOpRasterizer.textureOpClipMinX)
                val outerLeftX = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, cx - rightX, TextureOpRasterizer.textureOpClipMinX)
                // Inside the inner ellipse's height, each row gets stroke, then fill, then stroke,
                // split at ±leftX.
                if (withinInner) {
                    val innerRightX = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, cx + leftX, TextureOpRasterizer.textureOpClipMinX)
                    val innerLeftX = ArrayUtils.clamp(TextureOpRasterizer.clipMaxX, cx - leftX, TextureOpRasterizer.textureOpClipMinX)

                    if (minY >= TextureOpRasterizer.clipMinY) {
                        val dst = TextureOpRaster.textureOpPixelRows!![minY]
                        ArrayUtils.setArrayValuesTo(innerLeftX, dst, outerLeftX, strokeColor)
                        ArrayUtils.setArrayValuesTo(innerRightX, dst, innerLeftX, fillColor)
                        ArrayUtils.setArrayValuesTo(outerRightX, dst, innerRightX, strokeColor)
                    }

                    if (TextureOpRasterizer.clipMaxY >= curJ) {
                        val dst = TextureOpRaster.textureOpPixelRows!![curJ]
                        ArrayUtils.setArrayValuesTo(innerLeftX, dst, outerLeftX, strokeColor)
                        ArrayUtils.setArrayValuesTo(innerRightX, dst, innerLeftX, fillColor)
                        ArrayUtils.setArrayValuesTo(outerRightX, dst, innerRightX, strokeColor)
                    }
                } else {
                    // Above the inner ellipse, the whole outer span is filled with strokeColor.
                    if (TextureOpRasterizer.clipMinY <= minY) {
                        ArrayUtils.setArrayValuesTo(outerRightX, TextureOpRaster.textureOpPixelRows!![minY], outerLeftX, strokeColor)
                    }

                    if (curJ <= TextureOpRasterizer.clipMaxY) {
                        ArrayUtils.setArrayValuesTo(outerRightX, TextureOpRaster.textureOpPixelRows!![curJ], outerLeftX, strokeColor)
                    }
                }
            }
        }
    }
}
