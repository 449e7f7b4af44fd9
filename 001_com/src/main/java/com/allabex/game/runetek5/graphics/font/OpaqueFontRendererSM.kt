/*
 * Draws bitmap-font glyphs into the software toolkit's colour buffer, where each glyph is a byte
 * mask and any nonzero byte marks a covered pixel. The constructor copies each sprite's mask and
 * its minX/minY offsets into parallel arrays indexed by glyph. Each drawChar overload shifts the
 * glyph by those offsets and clips it to the toolkit's clip rectangle. The clipping becomes a
 * start offset plus per-row paddings for both the mask and the destination, and a helper then
 * walks the rows. The first overload fills or blends inside the rectangle only; the second also
 * limits every scanline to the span a ComponentSurface gives through ComponentDimensionSM's row
 * arrays.
 */
package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.toolkit.ComponentDimensionSM
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import kotlin.math.min

/**
 * glyphWidths and glyphHeights share the sprites' glyph index. The helpers read each mask
 * row-major with glyphWidths[i] bytes per row, so these sizes must match the masks.
 */
class OpaqueFontRendererSM(
    override val toolkit: SafeModeToolkit,
    fontMetrics: FontMetrics,
    sprites: Array<SpriteType>,
    val glyphWidths: IntArray,
    val glyphHeights: IntArray
) : AbstractFontRenderer(toolkit, fontMetrics) {
    /**
     * Created with null slots that the init loop fills from each sprite; draw paths dereference
     * them with !!.
     */
    val spritePixels: Array<ByteArray?> = arrayOfNulls(sprites.size)
    /**
     * Per-glyph offsets added to the pen position before clipping, so the mask is placed relative
     * to drawX/drawY rather than at them.
     */
    val spriteMinY: IntArray = IntArray(sprites.size)
    val spriteMinX: IntArray = IntArray(sprites.size)

    init {
        val length: Int = sprites.size

        for (index in 0 until length) {
            spritePixels[index] = sprites[index].pixels
            spriteMinY[index] = sprites[index].minY
            spriteMinX[index] = sprites[index].minX
        }
    }

    override fun drawChar(
        glyphIndex: Int,
        drawX: Int,
        drawY: Int,
        color: Int,
        useAlpha: Boolean
    ) {
        var x: Int = drawX
        var y: Int = drawY
        // With no colour buffer the call draws nothing.
        if (toolkit.colourBuffer != null) {
            x += spriteMinX[glyphIndex]
            y += spriteMinY[glyphIndex]
            var glyphWidth: Int = glyphWidths[glyphIndex]
            var glyphHeight: Int = glyphHeights[glyphIndex]
            var srcOffset: Int = 0
            // Row-major index of the glyph's top-left pixel. After writing glyphWidth pixels,
            // adding dstRowPadding lands on the same column one row down: viewportWidth 640 and
            // width 8 give a padding of 632.
            var pixelIndex: Int = toolkit.viewportWidth * y + x
            var dstRowPadding: Int = toolkit.viewportWidth - glyphWidth
            var srcRowPadding: Int = 0
            var clippedAmount: Int

            // Top clip, e.g. y 5 and clipTop 10: clippedAmount 5 removes five rows from the
            // height, srcOffset skips five whole mask rows (5 * glyphWidth) and pixelIndex moves
            // down five buffer rows.
            if (y < toolkit.clipTop) {
                clippedAmount = toolkit.clipTop - y
                glyphHeight -= clippedAmount
                y = toolkit.clipTop
                srcOffset += glyphWidth * clippedAmount
                pixelIndex += toolkit.viewportWidth * clippedAmount
            }

            // Bottom clip only shortens the height, since rows are consumed from the top.
            // clipBottom is exclusive.
            if (y + glyphHeight > toolkit.clipBottom) {
                glyphHeight -= y + glyphHeight - toolkit.clipBottom
            }

            // Left clip, e.g. x -3, clipLeft 0 and width 8: width becomes 5 and both start offsets
            // skip 3 columns. Both paddings grow by 3, so after each 5-pixel row the next row also
            // begins 3 columns in.
            if (x < toolkit.clipLeft) {
                clippedAmount = toolkit.clipLeft - x
                glyphWidth -= clippedAmount
                x = toolkit.clipLeft
                srcOffset += clippedAmount
                pixelIndex += clippedAmount
                srcRowPadding += clippedAmount
                dstRowPadding += clippedAmount
            }

            // Right clip uses the x left after left clipping. The trailing columns are dropped
            // from the width and added to both paddings, so each row still advances by the full
            // glyph width and viewport width.
            if (glyphWidth + x > toolkit.clipRight) {
                clippedAmount = glyphWidth + x - toolkit.clipRight
                glyphWidth -= clippedAmount
                srcRowPadding += clippedAmount
                dstRowPadding += clippedAmount
            }

            // Clipping can leave a zero or negative size when the glyph lies wholly outside the
            // rectangle; then nothing is written.
            if (glyphWidth > 0 && glyphHeight > 0) {
                // Fully opaque colours are written directly, translucent ones are blended
                if ((color and 0xffffff.inv()) == -16777216) {
                    // -16777216 is 0xFF000000 as a signed Int, so only an alpha byte of 255 takes
                    // this direct-write path.
                    drawGlyphOpaque(
                        spritePixels[glyphIndex]!!, toolkit.colourBuffer!!, color, srcOffset, pixelIndex, glyphWidth,
                        glyphHeight, dstRowPadding, srcRowPadding
                    )
                } else if ((color and 0xffffff.inv()) != 0) {
                    // Alpha 1..254 is blended. With a zero alpha byte neither branch runs, so the
                    // glyph is skipped.
                    blendImage(
                        spritePixels[glyphIndex]!!, toolkit.colourBuffer!!, color, srcOffset, pixelIndex, glyphWidth,
                        glyphHeight, dstRowPadding, srcRowPadding
                    )
                }

            }
        }
    }

    /**
     * Clips exactly like the other overload, then also hands the clipped x/y, the unclipped glyph
     * width and the surface to helpers that test every row against the surface's spans.
     */
    override fun drawChar(
        glyphIndex: Int,
        drawX: Int,
        drawY: Int,
        color: Int,
        useAlpha: Boolean,
        dimension: ComponentSurface,
        surfaceOffsetX: Int,
        surfaceOffsetY: Int
    ) {
        var x: Int = drawX
        var y: Int = drawY
        if (toolkit.colourBuffer != null) {
            x += spriteMinX[glyphIndex]
            y += spriteMinY[glyphIndex]
            var glyphWidth: Int = glyphWidths[glyphIndex]
            var glyphHeight: Int = glyphHeights[glyphIndex]
            var srcOffset: Int = 0
            var pixelIndex: Int = toolkit.viewportWidth * y + x
            var dstRowPadding: Int = toolkit.viewportWidth - glyphWidth
            var srcRowPadding: Int = 0
            var clippedAmount: Int

            if (y < toolkit.clipTop) {
                clippedAmount = toolkit.clipTop - y
                glyphHeight -= clippedAmount
                y = toolkit.clipTop
                srcOffset += glyphWidth * clippedAmount
                pixelIndex += toolkit.viewportWidth * clippedAmount
            }

            if (y + glyphHeight > toolkit.clipBottom) {
                glyphHeight -= y + glyphHeight - toolkit.clipBottom
            }

            if (x < toolkit.clipLeft) {
                clippedAmount = toolkit.clipLeft - x
                glyphWidth -= clippedAmount
                x = toolkit.clipLeft
                srcOffset += clippedAmount
                pixelIndex += clippedAmount
                srcRowPadding += clippedAmount
                dstRowPadding += clippedAmount
            }

            if (glyphWidth + x > toolkit.clipRight) {
                clippedAmount = glyphWidth + x - toolkit.clipRight
                glyphWidth -= clippedAmount
                srcRowPadding += clippedAmount
                dstRowPadding += clippedAmount
            }

            if (glyphWidth > 0 && glyphHeight > 0) {
                // Unlike the first overload there is no zero-alpha test, so every colour whose
                // alpha byte is not 0xFF goes to the blending helper.
                if ((color and 0xffffff.inv()) == -16777216) {
                    drawImage(
                        spritePixels[glyphIndex]!!,
                        toolkit.colourBuffer!!,
                        color,
                        srcOffset,
                        pixelIndex,
                        glyphWidth,
                        glyphHeight,
                        dstRowPadding,
                        srcRowPadding,
                        x,
                        y,
                        glyphWidths[glyphIndex],
                        dimension,
                        surfaceOffsetX,
                        surfaceOffsetY
                    )
                } else {
                    drawGlyphBlendedMasked(
                        spritePixels[glyphIndex]!!,
                        toolkit.colourBuffer!!,
                        color,
                        srcOffset,
                        pixelIndex,
                        glyphWidth,
                        glyphHeight,
                        dstRowPadding,
                        srcRowPadding,
                        x,
                        y,
                        glyphWidths[glyphIndex],
                        dimension,
                        surfaceOffsetX,
                        surfaceOffsetY
                    )
                }

            }
        }
    }

    /**
     * Writes color into every destination pixel whose mask byte is nonzero and steps over the
     * rest, so uncovered pixels keep their existing values.
     */
    fun drawGlyphOpaque(
        glyphData: ByteArray,
        pixels: IntArray,
        color: Int,
        glyphOffset: Int,
        pixelOffset: Int,
        width: Int,
        height: Int,
        dstRowPadding: Int,
        srcRowPadding: Int
    ) {
        var glyphPos: Int = glyphOffset
        var pixelPos: Int = pixelOffset
        // Each row is processed four pixels at a time, then the remainder
        val unrolledCount: Int = -(width shr 2)
        // Counters run from a negative count up to zero. Width 11 gives unrolledCount -2 (two
        // blocks of four, 8 pixels) and remainderCount -3.
        val remainderCount: Int = -(width and 3)
        for (row in -height until 0) {
            for (col in unrolledCount until 0) {
                if (glyphData[glyphPos].toInt() != 0) {
                    pixels[pixelPos++] = color
                } else {
                    ++pixelPos
                }

                ++glyphPos
                if (glyphData[glyphPos].toInt() != 0) {
                    pixels[pixelPos++] = color
                } else {
                    ++pixelPos
                }

                ++glyphPos
                if (glyphData[glyphPos].toInt() != 0) {
                    pixels[pixelPos++] = color
                } else {
                    ++pixelPos
                }

                ++glyphPos
                if (glyphData[glyphPos].toInt() != 0) {
                    pixels[pixelPos++] = color
                } else {
                    ++pixelPos
                }

                ++glyphPos
            }

            for (col in remainderCount until 0) {
                if (glyphData[glyphPos].toInt() != 0) {
                    pixels[pixelPos++] = color
                } else {
                    ++pixelPos
                }

                ++glyphPos
            }

            // Paddings come from drawChar's clipping and move both cursors to the first clipped
            // column of the next row.
            pixelPos += dstRowPadding
            glyphPos += srcRowPadding
        }

    }

    /**
     * Blends color over covered pixels using its top byte as alpha: each channel becomes (src *
     * alpha >> 8) + (dst * (255 - alpha) >> 8). Uncovered pixels are left alone.
     */
    fun blendImage(
        glyphData: ByteArray,
        pixels: IntArray,
        color: Int,
        glyphOffset: Int,
        pixelOffset: Int,
        width: Int,
        height: Int,
        dstRowPadding: Int,
        srcRowPadding: Int
    ) {
        var glyphPos: Int = glyphOffset
        var pixelPos: Int = pixelOffset
        val alpha: Int = color ushr 24
        val invAlpha: Int = 255 - alpha
        for (row in -height until 0) {
            for (col in -width until 0) {
                if (glyphData[glyphPos].toInt() != 0) {
                    // Red and blue are scaled in one multiply, since 8-bit channels times at most
                    // 255 fit in separate 16-bit lanes. Masking keeps each product's high byte,
                    // and shr 8 moves it back into place. Example: alpha 128 and red 0xFF give
                    // 0xFF0000 * 128 = 0x7F800000, which masks and shifts to 0x7F0000.
                    val blendedSrc: Int = ((alpha * (color and 0xff00) and 0xff0000) + ((color and 0xff00ff) * alpha
                            and 0xff00ff.inv())) shr 8
                    val dstPixel: Int = pixels[pixelPos]
                    // Each channel's two parts total at most about 254 (255 * 255 / 256), so
                    // adding them cannot carry into the neighbouring channel.
                    pixels[pixelPos++] = blendedSrc + (((invAlpha * (dstPixel and 0xff00) and 0xff0000) + ((dstPixel and 0xff00ff) * invAlpha
                            and 0xff00ff.inv())) shr 8)
                } else {
                    ++pixelPos
                }

                ++glyphPos
            }

            pixelPos += dstRowPadding
            glyphPos += srcRowPadding
        }

    }

    /**
     * Opaque fill like drawGlyphOpaque, but on each scanline only the columns inside the surface's
     * span for that row are written.
     */
    fun drawImage(
        glyphData: ByteArray,
        pixels: IntArray,
        color: Int,
        glyphOffset: Int,
        pixelOffset: Int,
        clippedWidth: Int,
        clippedHeight: Int,
        dstRowPadding: Int,
        srcRowPadding: Int,
        drawX: Int,
        drawY: Int,
        fullGlyphWidth: Int,
        surface: ComponentSurface,
        surfaceOffsetX: Int,
        surfaceOffsetY: Int
    ) {
        var glyphPos: Int = glyphOffset
        var pixelPos: Int = pixelOffset
        // The surface must be a ComponentDimensionSM or the cast throws. Its rowStartX and
        // rowWidth arrays give one span per row, indexed by scanline minus surfaceOffsetY, with
        // starts relative to surfaceOffsetX.
        val dimensionSM: ComponentDimensionSM = surface as ComponentDimensionSM
        val rowStartXArr: IntArray = dimensionSM.rowStartX
        val rowWidthArr: IntArray = dimensionSM.rowWidth
        var currentY: Int = drawY
        // Skip glyph rows above the surface's first row. One glyph row is fullGlyphWidth bytes,
        // which equals clippedWidth + srcRowPadding, and one buffer row is viewportWidth.
        if (surfaceOffsetY > drawY) {
            currentY = surfaceOffsetY
            pixelPos += toolkit.viewportWidth * (surfaceOffsetY - drawY)
            glyphPos += (surfaceOffsetY - drawY) * fullGlyphWidth
        }

        // Stops at whichever ends first, the last row the surface describes or the last clipped
        // glyph row.
        val maxY: Int = Math.min(rowStartXArr.size + surfaceOffsetY, drawY + clippedHeight)

        for (scanlineY in currentY until maxY) {
            val rowStartX: Int = rowStartXArr[scanlineY - surfaceOffsetY] + surfaceOffsetX
            var rowWidth: Int = rowWidthArr[scanlineY - surfaceOffsetY]
            var remainingWidth: Int = clippedWidth
            val adjustAmount: Int
            val skipCount: Int

            // Glyph starts right of the span, e.g. span 100..119 (width 20) and drawX 110: only 10
            // span columns remain. If the gap reaches the span's end, the whole row is skipped by
            // one full stride.
            if (drawX > rowStartX) {
                adjustAmount = drawX - rowStartX
                if (adjustAmount >= rowWidth) {
                    glyphPos += srcRowPadding + clippedWidth
                    pixelPos += dstRowPadding + clippedWidth
                    continue
                }

                rowWidth -= adjustAmount
            } else {
                // Span starts right of the glyph, e.g. drawX 100, rowStartX 104 and clippedWidth
                // 8: four leading glyph columns are skipped in both the mask and the buffer,
                // leaving 4 to consider.
                adjustAmount = rowStartX - drawX
                if (adjustAmount >= clippedWidth) {
                    glyphPos += srcRowPadding + clippedWidth
                    pixelPos += dstRowPadding + clippedWidth
                    continue
                }

                glyphPos += adjustAmount
                remainingWidth = clippedWidth - adjustAmount
                pixelPos += adjustAmount
            }

            // Draws the overlap of the remaining glyph columns and the span. skipCount is the
            // glyph columns past the span's right end, which are stepped over at the end of the
            // row.
            if (remainingWidth < rowWidth) {
                rowWidth = remainingWidth
                skipCount = 0
            } else {
                skipCount = remainingWidth - rowWidth
            }

            for (col in 0 until rowWidth) {
                if (glyphData[glyphPos].toInt() != 0) {
                    pixels[pixelPos++] = color
                } else {
                    ++pixelPos
                }

                ++glyphPos
            }

            // Leading skip, drawn columns and skipCount always total clippedWidth, so with the
            // padding each cursor advances exactly one mask or buffer row.
            glyphPos += skipCount + srcRowPadding
            pixelPos += skipCount + dstRowPadding
        }

    }

    /**
     * Combines drawImage's per-row span limiting with blendImage's alpha blend. The alpha and its
     * inverse are taken once from the colour's top byte.
     */
    fun drawGlyphBlendedMasked(
        glyphData: ByteArray,
        pixels: IntArray,
        color: Int,
        glyphOffset: Int,
        pixelOffset: Int,
        clippedWidth: Int,
        clippedHeight: Int,
        dstRowPadding: Int,
        srcRowPadding: Int,
        drawX: Int,
        drawY: Int,
        fullGlyphWidth: Int,
        surface: ComponentSurface,
        surfaceOffsetX: Int,
        surfaceOffsetY: Int
    ) {
        var glyphPos: Int = glyphOffset
        var pixelPos: Int = pixelOffset
        val dimensionSM: ComponentDimensionSM = surface as ComponentDimensionSM
        val rowStartXArr: IntArray = dimensionSM.rowStartX
        val rowWidthArr: IntArray = dimensionSM.rowWidth
        var currentY: Int = drawY
        if (surfaceOffsetY > drawY) {
            currentY = surfaceOffsetY
            pixelPos += toolkit.viewportWidth * (surfaceOffsetY - drawY)
            glyphPos += (surfaceOffsetY - drawY) * fullGlyphWidth
        }
        val maxY: Int = min(rowStartXArr.size + surfaceOffsetY, drawY + clippedHeight)
        var skipCount: Int
        val alpha: Int = color ushr 24
        val invAlpha: Int = 255 - alpha
        for (scanlineY in currentY until maxY) {
            val rowStartX: Int = rowStartXArr[scanlineY - surfaceOffsetY] + surfaceOffsetX
            // Same per-row span intersection as drawImage.
            var rowWidth: Int = rowWidthArr[scanlineY - surfaceOffsetY]
            var remainingWidth: Int = clippedWidth
            var adjustAmount: Int
            if (drawX > rowStartX) {
                adjustAmount = drawX - rowStartX
                if (adjustAmount >= rowWidth) {
                    glyphPos += srcRowPadding + clippedWidth
                    pixelPos += dstRowPadding + clippedWidth
                    continue
                }
                rowWidth -= adjustAmount
            } else {
                adjustAmount = rowStartX - drawX
                if (adjustAmount >= clippedWidth) {
                    glyphPos += srcRowPadding + clippedWidth
                    pixelPos += dstRowPadding + clippedWidth
                    continue
                }
                glyphPos += adjustAmount
                remainingWidth = clippedWidth - adjustAmount
                pixelPos += adjustAmount
            }
            if (remainingWidth < rowWidth) {
                skipCount = 0
                rowWidth = remainingWidth
            } else {
                skipCount = remainingWidth - rowWidth
            }
            // Counts from -rowWidth up to zero, one pass per column kept after the span
            // intersection.
            for (col in -rowWidth until 0) {
                if (glyphData[glyphPos].toInt() != 0) {
                    val blendedSrc: Int = ((alpha * (color and 0xff00) and 0xff0000) + ((color and 0xff00ff) * alpha and 0xff00ff.inv())) shr 8
                    val dstPixel: Int = pixels[pixelPos]
                    // The destination is scaled by invAlpha with the same packed red/blue and
                    // green masking used for the source, then both are summed.
                    val blendedDst: Int = (((dstPixel and 0xff00ff) * invAlpha and 0xff00ff.inv()) + (invAlpha * (dstPixel and 0xff00) and 0xff0000)) shr 8
                    pixels[pixelPos++] = blendedDst + blendedSrc
                } else {
                    ++pixelPos
                }
                ++glyphPos
            }
            glyphPos += skipCount + srcRowPadding
            pixelPos += skipCount + dstRowPadding
        }
    }
}
