/*
 * Draws font glyphs into the software toolkit's colour buffer. The constructor copies each glyph's
 * pixel bytes and offsets out of the sprites. Each drawChar overload shifts the pen by the glyph
 * offset, clips the glyph rectangle to the toolkit's clip bounds, and passes start indices,
 * clipped size and per-row skip counts to a row blitter. The blitter either writes one colour
 * wherever a glyph byte is nonzero, or looks the byte up in a palette that all glyphs share. The
 * second overload also takes a ComponentDimensionSM whose per-scanline start and width further
 * limit which pixels of each row are written.
 */
package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.toolkit.ComponentDimensionSM
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import kotlin.jvm.JvmField
import kotlin.math.min

/**
 * Every per-glyph array here is indexed by the glyphIndex given to drawChar, so that index must be
 * valid for all of them.
 */
class FontRendererSM(
	override val toolkit: SafeModeToolkit,
	fontMetrics: FontMetrics,
	sprites: Array<SpriteType>,
	glyphWidthArray: IntArray,
	glyphHeightArray: IntArray
) : AbstractFontRenderer(toolkit, fontMetrics) {

	/**
	 * Width of each glyph in pixels. It is also the row stride of that glyph's pixel bytes, which
	 * is why the masked path receives it separately from the clipped width.
	 */
	@JvmField
	val charWidths = glyphWidthArray
	@JvmField
	val charHeights = glyphHeightArray
	/**
	 * One byte per glyph pixel, read row by row with the glyph width as stride. A zero byte is
	 * left undrawn by every blitter below.
	 */
	@JvmField
	val glyphPixelData = arrayOfNulls<ByteArray>(sprites.size)
	/**
	 * Added to the pen y before clipping; a value of 3 draws the glyph's first row three pixels
	 * below drawY.
	 */
	@JvmField
	val glyphOffsetY = IntArray(sprites.size)
	@JvmField
	val glyphOffsetX = IntArray(sprites.size)
	@JvmField
	val glyphPalette: IntArray?

	init {
		for (index in 0 until sprites.size) {
			glyphPixelData[index] = sprites[index].pixels
			glyphOffsetY[index] = sprites[index].minY
			glyphOffsetX[index] = sprites[index].minX
		}

		// Only the first sprite's palette is kept, so all glyphs share one palette, and the
		// sprites array must not be empty.
		glyphPalette = sprites[0].pallete
	}

	public override fun drawChar(glyphIndex: Int, drawX: Int, drawY: Int, color: Int, useAlpha: Boolean) {
		var x = drawX
		var y = drawY
		// With no colour buffer there is nothing to draw into, so the method returns before any
		// index arithmetic.
		if (toolkit.colourBuffer == null) {
			return
		}
		x += glyphOffsetX[glyphIndex]
		y += glyphOffsetY[glyphIndex]
		var glyphWidth = charWidths[glyphIndex]
		var glyphHeight = charHeights[glyphIndex]
		val viewportWidth = toolkit.viewportWidth
		// Linear index into the colour buffer, whose rows are viewportWidth ints long.
		var pixelIndex = x + y * viewportWidth
		// Ints skipped in the colour buffer after each drawn row so the next row starts under the
		// first; horizontal clipping adds to it.
		var dstRowPadding = viewportWidth - glyphWidth
		// Source bytes skipped after each drawn row; it stays zero unless left or right clipping
		// removes columns.
		var srcRowPadding = 0
		var srcOffset = 0
		var clippedAmount = 0
		// Take y = 3, clipTop = 5 and a glyph 8 wide: two rows are dropped, the source start moves
		// 16 bytes and the destination moves two viewport rows. glyphWidth is still the unclipped
		// source stride at this point, which this step needs.
		if (y < toolkit.clipTop) {
			clippedAmount = toolkit.clipTop - y
			glyphHeight -= clippedAmount
			y = toolkit.clipTop
			srcOffset += clippedAmount * glyphWidth
			pixelIndex += clippedAmount * viewportWidth
		}
		// clipBottom is exclusive, so the height becomes clipBottom - y.
		if (y + glyphHeight > toolkit.clipBottom) {
			glyphHeight -= y + glyphHeight - toolkit.clipBottom
		}
		// Take x = -3, clipLeft = 0 and width 8: width becomes 5 and the start moves 3 columns in
		// both buffers. Both paddings grow by 3, so each row still advances 8 source bytes and a
		// full viewport row.
		if (x < toolkit.clipLeft) {
			clippedAmount = toolkit.clipLeft - x
			glyphWidth -= clippedAmount
			x = toolkit.clipLeft
			srcOffset += clippedAmount
			pixelIndex += clippedAmount
			srcRowPadding += clippedAmount
			dstRowPadding += clippedAmount
		}
		// Right clipping only drops trailing columns, so the start indices stay and only the
		// paddings grow.
		if (glyphWidth + x > toolkit.clipRight) {
			clippedAmount = glyphWidth + x - toolkit.clipRight
			glyphWidth -= clippedAmount
			srcRowPadding += clippedAmount
			dstRowPadding += clippedAmount
		}
		// Glyphs entirely outside the clip rectangle end here.
		if (glyphWidth <= 0 || glyphHeight <= 0) {
			return
		}

        // When useAlpha is true, every nonzero glyph byte is written as color. Otherwise the byte
        // selects a palette entry and color is unused.
        if (useAlpha) {
			drawGlyphOpaque(
				glyphPixelData[glyphIndex]!!,
				toolkit.colourBuffer!!,
				color,
				srcOffset,
				pixelIndex,
				glyphWidth,
				glyphHeight,
				dstRowPadding,
				srcRowPadding
			)
		} else {
			drawGlyphPaletted(
				glyphPixelData[glyphIndex]!!,
				toolkit.colourBuffer!!,
				glyphPalette!!,
				srcOffset,
				pixelIndex,
				glyphWidth,
				glyphHeight,
				dstRowPadding,
				srcRowPadding
			)
		}
	}

	// Main loop handles four pixels per iteration, the second loop the rest of the row.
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
		var glyphPos = glyphOffset
		var pixelPos = pixelOffset
		// Both loop counters run from a negative count up to zero. A width of 7 gives one pass of
		// four pixels and then three single pixels.
		val unrolledCount = -(width shr 2)
		val remainderCount = -(width and 3)
		for (row in -height until 0) {
			for (col in unrolledCount until 0) {
				// A zero byte advances the destination without writing, leaving the existing pixel
				// visible.
				if (glyphData[glyphPos++].toInt() != 0) {
					pixels[pixelPos++] = color
				} else {
					pixelPos++
				}
				if (glyphData[glyphPos++].toInt() != 0) {
					pixels[pixelPos++] = color
				} else {
					pixelPos++
				}
				if (glyphData[glyphPos++].toInt() != 0) {
					pixels[pixelPos++] = color
				} else {
					pixelPos++
				}
				if (glyphData[glyphPos++].toInt() != 0) {
					pixels[pixelPos++] = color
				} else {
					pixelPos++
				}
			}
			for (col in remainderCount until 0) {
				if (glyphData[glyphPos++].toInt() != 0) {
                    pixels[pixelPos++] = color
				} else {
					pixelPos++
                }
			}
			// Skips the rest of the viewport row and any clipped source columns, so the next row
			// starts aligned.
			pixelPos += dstRowPadding
			glyphPos += srcRowPadding
		}
	}

    /**
     * Clips exactly like the other overload. It then passes the post-clip x and y and the full
     * glyph width, which the masked blitters need to step through the surface spans.
     */
    public override fun drawChar(
		glyphIndex: Int,
		drawX: Int,
		drawY: Int,
		color: Int,
		useAlpha: Boolean,
		dimension: ComponentSurface,
		surfaceOffsetX: Int,
		surfaceOffsetY: Int
	) {
		var x = drawX
		var y = drawY
		if (toolkit.colourBuffer == null) {
			return
		}
		x += glyphOffsetX[glyphIndex]
		y += glyphOffsetY[glyphIndex]
		var glyphWidth = charWidths[glyphIndex]
		var glyphHeight = charHeights[glyphIndex]
		val viewportWidth = toolkit.viewportWidth
		var pixelIndex = x + y * viewportWidth
		var dstRowPadding = viewportWidth - glyphWidth
		var srcRowPadding = 0
		var srcOffset = 0
		var clippedAmount = 0
		if (y < toolkit.clipTop) {
			clippedAmount = toolkit.clipTop - y
			glyphHeight -= clippedAmount
			y = toolkit.clipTop
			srcOffset += clippedAmount * glyphWidth
			pixelIndex += clippedAmount * viewportWidth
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
		if (glyphWidth <= 0 || glyphHeight <= 0) {
			return
		}

        if (useAlpha) {
			drawGlyphOpaqueMasked(
				glyphPixelData[glyphIndex]!!,
				toolkit.colourBuffer!!,
				color,
				srcOffset,
				pixelIndex,
				glyphWidth, glyphHeight,
				dstRowPadding,
				srcRowPadding,
				x,
				y,
				charWidths[glyphIndex],
				dimension, surfaceOffsetX, surfaceOffsetY
			)
		} else {
			drawGlyphPalettedMasked(
				glyphPixelData[glyphIndex]!!,
				toolkit.colourBuffer!!,
				glyphPalette!!,
				srcOffset,
				pixelIndex,
				glyphWidth,
				glyphHeight,
				dstRowPadding,
				srcRowPadding,
				x,
				y,
				charWidths[glyphIndex],
				dimension, surfaceOffsetX, surfaceOffsetY
			)
		}
	}

	// Only the part of each row lying inside the surface's span for that scanline is drawn.
	fun drawGlyphPalettedMasked(
		glyphData: ByteArray,
		pixels: IntArray,
		palette: IntArray,
		glyphOffset: Int,
		pixelOffset: Int,
		clippedWidth: Int,
		clippedHeight: Int,
		dstRowPadding: Int,
		srcRowPadding: Int,
		drawX: Int,
		drawY: Int,
		fullGlyphWidth: Int,
		dimension: ComponentSurface,
		surfaceOffsetX: Int,
		surfaceOffsetY: Int
	) {
		// The cast throws for any other ComponentSurface type. rowStartX and rowWidth hold one
		// entry per surface scanline, starting at screen row surfaceOffsetY.
		val dimensionSM = dimension as ComponentDimensionSM

		val rowStartXArr = dimensionSM.rowStartX

		val rowWidthArr = dimensionSM.rowWidth
		// Span starts are compared with an x measured from clipLeft. Scanlines index the arrays by
		// absolute y minus surfaceOffsetY.
		val relativeDrawX = drawX - toolkit.clipLeft
		var currentY = drawY
		var glyphPos = glyphOffset
		var pixelPos = pixelOffset
		// Rows above the surface are skipped by whole viewport rows in the destination and whole
		// unclipped glyph rows in the source.
		if (surfaceOffsetY > drawY) {
			currentY = surfaceOffsetY
			pixelPos += (surfaceOffsetY - drawY) * toolkit.viewportWidth
			glyphPos += fullGlyphWidth * (surfaceOffsetY - drawY)
		}

		// Drawing stops at whichever comes first: the surface's last scanline or the clipped
		// glyph's last row.
		val maxY = min(rowStartXArr.size + surfaceOffsetY, clippedHeight + drawY)
		for (scanlineY in currentY until maxY) {
			val rowStartX = surfaceOffsetX + rowStartXArr[scanlineY - surfaceOffsetY]
			var rowWidth = rowWidthArr[scanlineY - surfaceOffsetY]
			var remainingWidth = clippedWidth
			var rightClip = 0
			// The glyph starts inside or after the span, so rightClip holds how far in. With
			// relativeDrawX 5, rowStartX 2 and rowWidth 6, rightClip is 3 and 3 columns of span
			// remain. If the span ends before the glyph starts, the whole row is skipped.
			if (relativeDrawX > rowStartX) {
				rightClip = relativeDrawX - rowStartX
				if (rightClip >= rowWidth) {
					glyphPos += srcRowPadding + clippedWidth
					pixelPos += clippedWidth + dstRowPadding
					continue
				}
				rowWidth -= rightClip
			} else {
				// The span starts at or after the glyph, so that many leading glyph columns are
				// skipped. With relativeDrawX 5, rowStartX 8 and clippedWidth 10, three columns
				// are skipped and 7 remain.
				rightClip = rowStartX - relativeDrawX
				if (rightClip >= clippedWidth) {
					glyphPos += srcRowPadding + clippedWidth
					pixelPos += clippedWidth + dstRowPadding
					continue
				}
				glyphPos += rightClip
				remainingWidth = clippedWidth - rightClip
				pixelPos += rightClip
			}

			// rightClip is reused for the trailing columns past the span's end. Continuing the
			// example with rowWidth 4, four columns are drawn and three are skipped.
			rightClip = 0
			if (remainingWidth < rowWidth) {
				rowWidth = remainingWidth
			} else {
				rightClip = remainingWidth - rowWidth
			}

			for (col in -rowWidth until 0) {
				// Masking with 0xFF turns the signed byte into a palette index from 0 to 255;
				// index 0 is transparent.
				val paletteIndex = glyphData[glyphPos++].toInt() and 0xFF
				if (paletteIndex != 0) {
					pixels[pixelPos++] = palette[paletteIndex]
				} else {
					pixelPos++
				}
			}
			// Leading skip, drawn columns and trailing skip always add up to clippedWidth, so both
			// positions reach the next row aligned.
			glyphPos += srcRowPadding + rightClip

			pixelPos += rightClip + dstRowPadding
		}
	}

	// Only the part of each row lying inside the surface's span for that scanline is drawn.
	fun drawGlyphOpaqueMasked(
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
		// Uses the same span logic as drawGlyphPalettedMasked, but writes the single color instead
		// of palette lookups.
		val dimensionSM = surface as ComponentDimensionSM
		val rowStartXArr = dimensionSM.rowStartX

		val rowWidthArr = dimensionSM.rowWidth
		val relativeDrawX = drawX - toolkit.clipLeft
		var currentY = drawY
		var glyphPos = glyphOffset
		var pixelPos = pixelOffset
		// The destination skips whole viewport rows and the source skips whole unclipped glyph
		// rows, keeping both strides consistent.
		if (surfaceOffsetY > drawY) {
			currentY = surfaceOffsetY
			pixelPos += toolkit.viewportWidth * (surfaceOffsetY - drawY)
			glyphPos += (surfaceOffsetY - drawY) * fullGlyphWidth
		}
		val maxY = min(surfaceOffsetY + rowStartXArr.size, drawY + clippedHeight)
		for (scanlineY in currentY until maxY) {
			val rowStartX = rowStartXArr[scanlineY - surfaceOffsetY] + surfaceOffsetX
			var rowWidth = rowWidthArr[scanlineY - surfaceOffsetY]
			var remaining = clippedWidth
			var rightClip = 0
			if (relativeDrawX > rowStartX) {
				rightClip = relativeDrawX - rowStartX
				// The span ends before the glyph's first column on this scanline, so the row is
				// stepped over unchanged.
				if (rightClip >= rowWidth) {
					glyphPos += srcRowPadding + clippedWidth
					pixelPos += dstRowPadding + clippedWidth
					continue
				}
				rowWidth -= rightClip
			} else {
				rightClip = rowStartX - relativeDrawX
				if (rightClip >= clippedWidth) {
					glyphPos += srcRowPadding + clippedWidth
					pixelPos += dstRowPadding + clippedWidth
					continue
				}

				glyphPos += rightClip
				remaining = clippedWidth - rightClip
				pixelPos += rightClip
			}

			rightClip = 0
			if (remaining < rowWidth) {
				rowWidth = remaining
			} else {
				rightClip = remaining - rowWidth
			}

			// Only the columns inside both the clipped glyph and this scanline's span are visited.
			for (col in -rowWidth until 0) {
				if (glyphData[glyphPos++].toInt() != 0) {
					pixels[pixelPos++] = color
				} else {
					pixelPos++
				}
			}
			glyphPos += srcRowPadding + rightClip
			pixelPos += rightClip + dstRowPadding
		}
	}

	// Main loop handles four pixels per iteration, the second loop the rest of the row.
	fun drawGlyphPaletted(
		glyphData: ByteArray,
		pixels: IntArray,
		palette: IntArray,
		glyphOffset: Int,
		pixelOffset: Int,
		width: Int,
		height: Int,
		dstRowPadding: Int,
		srcRowPadding: Int
	) {
		var glyphPos = glyphOffset
		var pixelPos = pixelOffset
		// Uses the same negative-count unrolling as drawGlyphOpaque, four pixels per pass and then
		// the remainder.
		val unrolledCount = -(width shr 2)
		val remainderCount = -(width and 3)
		for (row in -height until 0) {
			for (col in unrolledCount until 0) {
				// Every index byte is read as unsigned, so the palette must have an entry for each
				// nonzero value the glyph data contains.
				val paletteIndex1 = glyphData[glyphPos++].toInt() and 0xFF
				if (paletteIndex1 != 0) {
					pixels[pixelPos++] = palette[paletteIndex1]
				} else {
					pixelPos++
				}

				val paletteIndex2 = glyphData[glyphPos++].toInt() and 0xFF
				if (paletteIndex2 != 0) {
					pixels[pixelPos++] = palette[paletteIndex2]
				} else {
					pixelPos++
				}

				val paletteIndex3 = glyphData[glyphPos++].toInt() and 0xFF
				if (paletteIndex3 != 0) {
					pixels[pixelPos++] = palette[paletteIndex3]
				} else {
					pixelPos++
				}

				val paletteIndex4 = glyphData[glyphPos++].toInt() and 0xFF
				if (paletteIndex4 != 0) {
					pixels[pixelPos++] = palette[paletteIndex4]
				} else {
					pixelPos++
				}
			}
			for (col in remainderCount until 0) {
				val paletteIndex = glyphData[glyphPos++].toInt() and 0xFF
				if (paletteIndex != 0) {
					pixels[pixelPos++] = palette[paletteIndex]
				} else {
					pixelPos++
				}
			}
			pixelPos += dstRowPadding
			glyphPos += srcRowPadding
		}
	}
}
