package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.ArrayUtils

/**
 * Ellipse shape drawn onto a texture. The centre and radii are 12-bit fixed-point fractions of the
 * target size, so 4096 spans the full width or height. They come from signed shorts, so they may
 * fall outside 0..4096 and place the shape partly off the texture.
 */
class EllipseRasterizer(
    val centerX: Int,
    val centerY: Int,
    val radiusX: Int,
    val radiusY: Int,
    fill: Int,
    stroke: Int,
    strokeW: Int,
) : TextureShapeRasterizer(fill, stroke, strokeW) {

    override fun drawStroked(width: Int, height: Int) {
    }

    override fun drawFilled(width: Int, height: Int) {
        // Converts a fraction to pixels. For example, centerX 1024 with width 256 gives (1024 *
        // 256) shr 12 = 64. The shift floors, so negative products round toward negative infinity.
        val x = (centerX * width) shr 12
        val rx = (radiusX * width) shr 12
        val y = (height * centerY) shr 12
        val ry = (height * radiusY) shr 12
        ArrayUtils.drawFilledEllipse(x, y, rx, ry, fillColor)
    }

    override fun drawFilledAndStroked(width: Int, height: Int) {
        val x = (centerX * width) shr 12
        val rx = (radiusX * width) shr 12
        val y = (height * centerY) shr 12
        val ry = (height * radiusY) shr 12
        // drawEllipse picks a circle routine, an unclipped routine or a clipped routine from the
        // scaled radii and the clip bounds.
        drawEllipse(x, y, rx, ry, fillColor, strokeColor, strokeWidth)
    }

    companion object {
        @JvmStatic
        fun decode(buffer: Packet): EllipseRasterizer {
            // This read order is the wire format: four signed shorts, two unsigned 24-bit colours,
            // then one unsigned byte for stroke width. Swapping any two reads misparses every
            // later field.
            val centerX = buffer.readShort()
            val centerY = buffer.readShort()
            val radiusX = buffer.readShort()
            val radiusY = buffer.readShort()
            val fillColor = buffer.readUMedium()
            val strokeColor = buffer.readUMedium()
            val strokeWidth = buffer.readUByte()
            return EllipseRasterizer(centerX, centerY, radiusX, radiusY, fillColor, strokeColor, strokeWidth)
        }

        /**
         * Draws an ellipse filled with fillColor inside a stroke band of the given thickness. The
         * inner ellipse has each radius reduced by thickness. Both outlines are traced together
         * with integer decision terms, and every span is clamped to the clip rectangle.
         * Intermediate terms reach roughly 4·rx²·ry, which must fit in an Int.
         */
        @JvmStatic
        fun drawClippedEllipse(
            cx: Int,
            cy: Int,
            outerRx: Int,
            outerRy: Int,
            fillColor: Int,
            strokeColor: Int,
            thickness: Int,
        ) {
            var outerX = 0
            var outerY = outerRy
            val innerRx = outerRx - thickness
            val innerRy = outerRy - thickness
            var innerX = 0
            var left: Int
            var right: Int
            val outerRxSq = outerRx * outerRx
            val outerRySq = outerRy * outerRy
            val innerRxSq = innerRx * innerRx
            val innerRySq = innerRy * innerRy
            val outerRySq2 = outerRySq shl 1
            val outerRxSq2 = outerRxSq shl 1
            val innerRySq2 = innerRySq shl 1
            val innerRxSq2 = innerRxSq shl 1
            val outerDiam = outerRy shl 1
            val innerDiam = innerRy shl 1
            // Decision terms start at the top point (0, ry). Later steps only add running
            // gradients, so the loop needs no multiplications.
            var outerDecA = (1 - outerDiam) * outerRxSq + outerRySq2
            var outerDecB = outerRySq - outerRxSq2 * (outerDiam - 1)
            var innerDecA = (1 - innerDiam) * innerRxSq + innerRySq2
            var innerDecB = innerRySq - innerRxSq2 * (innerDiam - 1)
            val outerRxSq4 = outerRxSq shl 2
            val outerRySq4 = outerRySq shl 2
            val innerRxSq4 = innerRxSq shl 2
            val innerRySq4 = innerRySq shl 2
            var outerGradA = outerRySq2 * 3
            var outerGradB = outerRxSq2 * (outerDiam - 3)
            var innerGradA = innerRySq2 * 3
            var innerGradB = innerRxSq2 * (innerDiam - 3)
            var outerStepA = outerRySq4
            var outerStepB = outerRxSq4 * (outerRy - 1)
            var innerStepA = innerRySq4
            var innerStepB = innerRxSq4 * (innerRy - 1)
            var row: IntArray? = null
            var leftEdge = 0
            var rightEdge = 0
            var innerLeft = 0
            var innerRight = 0
            // Centre row: stroke from the outer left edge to the inner left edge, fill across the
            // inner ellipse, then stroke out to the outer right edge.
            if (cy in clipMinY..clipMaxY) {
                row = pixelBuffer!![cy]
                left = ArrayUtils.clamp(cx - outerRx, clipMinX, clipMaxX)
                right = ArrayUtils.clamp(outerRx + cx, clipMinX, clipMaxX)
                innerLeft = ArrayUtils.clamp(cx - innerRx, clipMinX, clipMaxX)
                innerRight = ArrayUtils.clamp(innerRx + cx, clipMinX, clipMaxX)
                ArrayUtils.setArrayValuesTo(row, left, innerLeft, strokeColor)
                ArrayUtils.setArrayValuesTo(row, innerLeft, innerRight, fillColor)
                ArrayUtils.setArrayValuesTo(row, innerRight, right, strokeColor)
            }

            // Each pass moves one row from the top toward the centre. It paints the mirrored rows
            // cy - outerY and cy + outerY.
            while (outerY > 0) {
                // Above the inner ellipse's top (outerY > innerRy) a row is all stroke. The inner
                // outline is therefore advanced only once the walk reaches its height.
                val withinInner = outerY <= innerRy
                if (withinInner) {
                    // While this term is negative, the outline still moves sideways on the same
                    // row, so x keeps growing. Each x step raises the gradients by 4·ry².
                    if (innerDecA < 0) {
                        while (innerDecA < 0) {
                            innerDecA += innerGradA
                            innerDecB += innerStepA
                            innerGradA += innerRySq4
                            innerStepA += innerRySq4
                            innerX++
                        }
                    }

                    // A negative second term means a diagonal step, so x moves once more before
                    // the row changes.
                    if (innerDecB < 0) {
                        innerDecA += innerGradA
                        innerDecB += innerStepA
                        innerGradA += innerRySq4
                        innerStepA += innerRySq4
                        innerX++
                    }

                    // Row change. The y-step terms shrink by 4·rx² per row as the outline nears
                    // the centre line.
                    innerDecA -= innerStepB
                    innerDecB += -innerGradB
                    innerGradB -= innerRxSq4
                    innerStepB -= innerRxSq4
                }

                // The outer outline uses the same step rules as the inner one.
                if (outerDecA < 0) {
                    while (outerDecA < 0) {
                        outerDecA += outerGradA
                        outerDecB += outerStepA
                        outerGradA += outerRySq4
                        outerStepA += outerRySq4
                        outerX++
                    }
                }

                if (outerDecB < 0) {
                    outerDecA += outerGradA
                    outerDecB += outerStepA
                    outerGradA += outerRySq4
                    outerStepA += outerRySq4
                    outerX++
                }

                outerDecA -= outerStepB
                outerDecB += -outerGradB
                outerGradB -= outerRxSq4
                outerStepB -= outerRxSq4
                outerY--
                leftEdge = cy - outerY
                rightEdge = outerY + cy
                // Work is skipped only when both mirrored rows lie outside the vertical clip. Each
                // row is then checked on its own.
                if (rightEdge >= clipMinY && leftEdge <= clipMaxY) {
                    // Here innerLeft holds the clamped right outer edge (cx + outerX), and
                    // innerRight holds the clamped left outer edge.
                    innerLeft = ArrayUtils.clamp(outerX + cx, clipMinX, clipMaxX)
                    innerRight = ArrayUtils.clamp(cx - outerX, clipMinX, clipMaxX)
                    // From the inner ellipse's top down to the centre, a row is stroke, fill,
                    // stroke. fixedStart..fixedEnd is the inner span.
                    if (withinInner) {
                        val fixedEnd = ArrayUtils.clamp(cx + innerX, clipMinX, clipMaxX)
                        val fixedStart = ArrayUtils.clamp(cx - innerX, clipMinX, clipMaxX)
                        if (leftEdge >= clipMinY) {
                            row = pixelBuffer!![leftEdge]
                            ArrayUtils.setArrayValuesTo(row, innerRight, fixedStart, strokeColor)
                            ArrayUtils.setArrayValuesTo(row, fixedStart, fixedEnd, fillColor)
                            ArrayUtils.setArrayValuesTo(row, fixedEnd, innerLeft, strokeColor)
                        }

                        if (rightEdge <= clipMaxY) {
                            row = pixelBuffer!![rightEdge]
                            ArrayUtils.setArrayValuesTo(row, innerRight, fixedStart, strokeColor)
                            ArrayUtils.setArrayValuesTo(row, fixedStart, fixedEnd, fillColor)
                            ArrayUtils.setArrayValuesTo(row, fixedEnd, innerLeft, strokeColor)
                        }
                    } else {
                        // Above the inner ellipse, the whole outer span takes the stroke colour.
                        if (leftEdge >= clipMinY) {
                            row = pixelBuffer!![leftEdge]
                            ArrayUtils.setArrayValuesTo(row, innerRight, innerLeft, strokeColor)
                        }

                        if (rightEdge <= clipMaxY) {
                            row = pixelBuffer!![rightEdge]
                            ArrayUtils.setArrayValuesTo(row, innerRight, innerLeft, strokeColor)
                        }
                    }
                }
            }
        }

        /**
         * Uses the same tracing as drawClippedEllipse, but with no clamping or row checks. Callers
         * must keep cx ± rx and cy ± ry inside the clip rectangle, as drawEllipse does.
         */
        @JvmStatic
        fun drawUnclippedEllipse(
            cx: Int,
            cy: Int,
            outerRx: Int,
            outerRy: Int,
            fillColor: Int,
            strokeColor: Int,
            thickness: Int,
        ) {
            var outerX = 0
            var outerY = outerRy
            val innerRx = outerRx - thickness
            val innerRy = outerRy - thickness
            var innerX = 0
            var left: Int
            var right: Int
            val outerRxSq = outerRx * outerRx
            val outerRySq = outerRy * outerRy
            val innerRxSq = innerRx * innerRx
            val innerRySq = innerRy * innerRy
            val outerRySq2 = outerRySq shl 1
            val outerRxSq2 = outerRxSq shl 1
            val innerRySq2 = innerRySq shl 1
            val innerRxSq2 = innerRxSq shl 1
            val outerDiam = outerRy shl 1
            val innerDiam = innerRy shl 1
            var outerDecA = (1 - outerDiam) * outerRxSq + outerRySq2
            var outerDecB = outerRySq - outerRxSq2 * (outerDiam - 1)
            var innerDecA = (1 - innerDiam) * innerRxSq + innerRySq2
            var innerDecB = innerRySq - innerRxSq2 * (innerDiam - 1)
            val outerRxSq4 = outerRxSq shl 2
            val outerRySq4 = outerRySq shl 2
            val innerRxSq4 = innerRxSq shl 2
            val innerRySq4 = innerRySq shl 2
            var outerGradA = outerRySq2 * 3
            var outerGradB = outerRxSq2 * (outerDiam - 3)
            var innerGradA = innerRySq2 * 3
            var innerGradB = innerRxSq2 * (innerDiam - 3)
            var outerStepA = outerRySq4
            var outerStepB = outerRxSq4 * (outerRy - 1)
            var innerStepA = innerRySq4
            var innerStepB = innerRxSq4 * (innerRy - 1)
            var leftEdge: Int
            var rightEdge: Int
            var fixedStart: Int
            var fixedEnd: Int
            var scanRow = pixelBuffer!![cy]
            ArrayUtils.setArrayValuesTo(scanRow, cx - outerRx, cx - innerRx, strokeColor)
            ArrayUtils.setArrayValuesTo(scanRow, cx - innerRx, cx + innerRx, fillColor)
            ArrayUtils.setArrayValuesTo(scanRow, cx + innerRx, cx + outerRx, strokeColor)

            while (outerY > 0) {
                val innerInRange = outerY <= innerRy
                if (innerInRange) {
                    if (innerDecA < 0) {
                        while (innerDecA < 0) {
                            innerDecA += innerGradA
                            innerDecB += innerStepA
                            innerGradA += innerRySq4
                            innerStepA += innerRySq4
                            innerX++
                        }
                    }

                    if (innerDecB < 0) {
                        innerDecA += innerGradA
                        innerDecB += innerStepA
                        innerGradA += innerRySq4
                        innerStepA += innerRySq4
                        innerX++
                    }

                    innerDecA -= innerStepB
                    innerDecB += -innerGradB
                    innerGradB -= innerRxSq4
                    innerStepB -= innerRxSq4
                }

                if (outerDecA < 0) {
                    while (outerDecA < 0) {
                        outerDecA += outerGradA
                        outerDecB += outerStepA
                        outerGradA += outerRySq4
                        outerStepA += outerRySq4
                        outerX++
                    }
                }

                if (outerDecB < 0) {
                    outerDecA += outerGradA
                    outerDecB += outerStepA
                    outerGradA += outerRySq4
                    outerStepA += outerRySq4
                    outerX++
                }

                outerDecA -= outerStepB
                outerDecB += -outerGradB
                outerGradB -= outerRxSq4
                outerStepB -= outerRxSq4
                outerY--
                left = cy - outerY
                right = outerY + cy
                rightEdge = outerX + cx
                leftEdge = cx - outerX
                // Spans are written straight from the traced edges. A box reaching past the pixel
                // rows would index outside them.
                if (innerInRange) {
                    fixedEnd = cx + innerX
                    fixedStart = cx - innerX
                    scanRow = pixelBuffer!![left]
                    ArrayUtils.setArrayValuesTo(scanRow, leftEdge, fixedStart, strokeColor)
                    ArrayUtils.setArrayValuesTo(scanRow, fixedStart, fixedEnd, fillColor)
                    ArrayUtils.setArrayValuesTo(scanRow, fixedEnd, rightEdge, strokeColor)
                    scanRow = pixelBuffer!![right]
                    ArrayUtils.setArrayValuesTo(scanRow, leftEdge, fixedStart, strokeColor)
                    ArrayUtils.setArrayValuesTo(scanRow, fixedStart, fixedEnd, fillColor)
                    ArrayUtils.setArrayValuesTo(scanRow, fixedEnd, rightEdge, strokeColor)
                } else {
                    scanRow = pixelBuffer!![left]
                    ArrayUtils.setArrayValuesTo(scanRow, leftEdge, rightEdge, strokeColor)
                    scanRow = pixelBuffer!![right]
                    ArrayUtils.setArrayValuesTo(scanRow, leftEdge, rightEdge, strokeColor)
                }
            }
        }

        @JvmStatic
        fun drawCircle(cx: Int, cy: Int, radius: Int, fillColor: Int, strokeColor: Int, thickness: Int) {
            // The unclipped circle routine is chosen only when the whole bounding square lies
            // inside the clip bounds.
            if (cx - radius >= clipMinX && cx + radius <= clipMaxX && cy - radius >= clipMinY && radius + cy <= clipMaxY) {
                ArrayUtils.drawUnclippedFilledAndStrokedCircle(cx, cy, radius, fillColor, strokeColor, thickness)
            } else {
                ArrayUtils.drawClippedFilledAndStrokedCircle(cx, cy, radius, fillColor, strokeColor, thickness)
            }
        }

        @JvmStatic
        fun drawEllipse(cx: Int, cy: Int, rx: Int, ry: Int, fillColor: Int, strokeColor: Int, thickness: Int) {
            // Equal radii go to the circle routines, so only unequal radii use the tracing above.
            if (ry == rx) {
                drawCircle(cx, cy, rx, fillColor, strokeColor, thickness)
            } else if (cx - rx >= clipMinX && rx + cx <= clipMaxX && cy - ry >= clipMinY && ry + cy <= clipMaxY) {
                drawUnclippedEllipse(cx, cy, rx, ry, fillColor, strokeColor, thickness)
            } else {
                drawClippedEllipse(cx, cy, rx, ry, fillColor, strokeColor, thickness)
            }
        }
    }
}
