/*
 * Draws font glyphs into the safe-mode toolkit's integer colour buffer by blending one colour over
 * the existing pixels, weighted by a per-pixel alpha mask. The constructor turns each sprite into
 * an alpha byte array, which it stores next to the glyph's size and offsets. Each drawChar moves
 * the glyph by its offsets and clips it against the toolkit's clip rectangle. It then works out
 * the start indices and per-row skip counts and passes them to a blend loop. The surface overload
 * further limits each scanline to a span read from a ComponentDimensionSM. Neither drawChar does
 * anything while the toolkit's colourBuffer is null.
 */
package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.ComponentDimensionSM
import com.allabex.game.runetek5.toolkit.SafeModeToolkit

public class TransparentFontRendererSM : AbstractFontRenderer {
	@JvmField
	public var safeModeToolkit: SafeModeToolkit
	@JvmField
	public val glyphWidths: IntArray
	@JvmField
	public val glyphHeights: IntArray
	@JvmField
	public val glyphAlphaData: Array<ByteArray?>
	@JvmField
	public val glyphOffsetY: IntArray
	@JvmField
	public val glyphOffsetX: IntArray

	public constructor(
		toolkit: SafeModeToolkit,
		fontMetrics: FontMetrics,
		sprites: Array<SpriteType>,
		spriteWidths: IntArray,
		spriteHeights: IntArray
	) : super(toolkit as AbstractToolkit, fontMetrics) {
		this.safeModeToolkit = toolkit
		// Widths and heights are taken as given rather than from the sprite, so they must match
		// the alpha array layout, because the blend loops use the width as the source row stride.
		this.glyphWidths = spriteWidths
		this.glyphHeights = spriteHeights
		this.glyphAlphaData = arrayOfNulls(sprites.size)
		this.glyphOffsetY = IntArray(sprites.size)
		this.glyphOffsetX = IntArray(sprites.size)
		for (i in sprites.indices) {
			val sprite = sprites[i]
			if (sprite.alpha != null) {
				this.glyphAlphaData[i] = sprite.alpha
			} else {
				// No alpha channel: treat every non-zero palette index as fully opaque
				val pixels = sprite.pixels!!
				val alphaData = ByteArray(pixels.size)
				this.glyphAlphaData[i] = alphaData
				for (j in pixels.indices) {
					// -1 stored as a byte reads back as 255 once the blend loops mask it with
					// 0xff.
					alphaData[j] = if (pixels[j] == 0.toByte()) {
						0.toByte()
					} else {
						(-1).toByte()
					}
				}
			}
			this.glyphOffsetY[i] = sprite.minY
			this.glyphOffsetX[i] = sprite.minX
		}
	}

	public override fun drawChar(glyphIndex: Int, drawX: Int, drawY: Int, color: Int, useAlpha: Boolean) {
		var x = drawX
		var y = drawY
		if (this.safeModeToolkit.colourBuffer != null) {
			x += this.glyphOffsetX[glyphIndex]
			y += this.glyphOffsetY[glyphIndex]
			var glyphWidth = this.glyphWidths[glyphIndex]
			var glyphHeight = this.glyphHeights[glyphIndex]
			var viewportWidth = this.safeModeToolkit.viewportWidth
			// Row-major index into the colour buffer, whose row stride is viewportWidth.
			var pixelIndex = x + y * viewportWidth
			// Added after each glyph row is written, so the write position returns to the glyph's
			// left column one row down.
			var dstRowPadding = viewportWidth - glyphWidth
			var srcRowPadding = 0
			var srcOffset = 0
			var clippedAmount = 0
			// For example, a glyph 8 wide at y=3 with clipTop 5 loses 2 rows: the source skips 16
			// bytes and the destination skips 2 viewport rows.
			if (y < this.safeModeToolkit.clipTop) {
				clippedAmount = this.safeModeToolkit.clipTop - y
				glyphHeight -= clippedAmount
				y = this.safeModeToolkit.clipTop
				srcOffset += glyphWidth * clippedAmount
				pixelIndex += viewportWidth * clippedAmount
			}
			// Bottom clipping only shortens the height, so no offsets change.
			if (y + glyphHeight > this.safeModeToolkit.clipBottom) {
				glyphHeight -= y + glyphHeight - this.safeModeToolkit.clipBottom
			}
			// Left clipping drops leading columns, and both paddings grow by the same amount. The
			// source row stride therefore stays the full glyph width, and the destination stride
			// stays viewportWidth.
			if (x < this.safeModeToolkit.clipLeft) {
				clippedAmount = this.safeModeToolkit.clipLeft - x
				glyphWidth -= clippedAmount
				x = this.safeModeToolkit.clipLeft
				srcOffset += clippedAmount
				pixelIndex += clippedAmount
				srcRowPadding += clippedAmount
				dstRowPadding += clippedAmount
			}
			// Trailing columns beyond clipRight are absorbed by the paddings, so they are stepped
			// over at the end of each row.
			if (glyphWidth + x > this.safeModeToolkit.clipRight) {
				clippedAmount = glyphWidth + x - this.safeModeToolkit.clipRight
				glyphWidth -= clippedAmount
				srcRowPadding += clippedAmount
				dstRowPadding += clippedAmount
			}
			// A glyph lying wholly outside the clip rectangle ends up with a width or height of
			// zero or less and is not drawn.
			if (glyphWidth > 0 && glyphHeight > 0) {
				val pixels = this.glyphAlphaData[glyphIndex]!!
				val colourBuffer = this.safeModeToolkit.colourBuffer!!
				this.blendGlyphPixels(pixels, colourBuffer, color, srcOffset, pixelIndex, glyphWidth, glyphHeight, dstRowPadding, srcRowPadding)
			}
		}
	}

	public fun blendGlyphPixels(
		glyphData: ByteArray,
		pixels: IntArray,
		color: Int,
		glyphOffset: Int,
		pixelOffset: Int,
		clippedWidth: Int,
		clippedHeight: Int,
		dstRowPadding: Int,
		srcRowPadding: Int
	) {
		var glyphPos = glyphOffset
		var pixelPos = pixelOffset
		// Both loops count up from a negative value to zero, so they run clippedHeight rows of
		// clippedWidth pixels each.
		for (row in -clippedHeight until 0) {
			for (col in -clippedWidth until 0) {
				var alpha = glyphData[glyphPos++].toInt() and 0xff
				if (alpha != 0) {
					// Blend red/blue and green channels separately, scaled by alpha / 256
					val blendedSrc = ((color and 0xff00) * alpha and 0xff0000) + ((color and 0xff00ff) * alpha and 0xff00ff.inv()) shr 8
					// The destination weight is 256 minus alpha, so alpha 255 still keeps 1/256 of
					// the old pixel.
					alpha = 256 - alpha
					val dstPixel = pixels[pixelPos]
					pixels[pixelPos++] = blendedSrc + (((dstPixel and 0xff00) * alpha and 0xff0000) + ((dstPixel and 0xff00ff) * alpha and 0xff00ff.inv()) shr 8)
				} else {
					// Transparent pixels leave the destination unchanged but still advance the
					// write position.
					pixelPos++
				}
			}
			pixelPos += dstRowPadding
			glyphPos += srcRowPadding
		}
	}

	/**
	 * Blends like blendGlyphPixels but draws only within each scanline's span on the surface.
	 * rowStartX and rowWidth are indexed by scanline minus surfaceOffsetY, and the start is
	 * shifted by surfaceOffsetX.
	 */
	public fun blendGlyphPixelsMasked(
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
		// Any surface that is not a ComponentDimensionSM makes this cast throw.
		val dimensionSM = surface as ComponentDimensionSM
		val rowStartXArr = dimensionSM.rowStartX
		val rowWidthArr = dimensionSM.rowWidth
		var currentY = drawY
		var glyphPos = glyphOffset
		var pixelPos = pixelOffset
		if (surfaceOffsetY > drawY) {
			// Skip the glyph rows that lie above the surface
			currentY = surfaceOffsetY
			pixelPos = pixelOffset + this.safeModeToolkit.viewportWidth * (surfaceOffsetY - drawY)
			glyphPos = glyphOffset + (surfaceOffsetY - drawY) * fullGlyphWidth
		}
		// Stops at whichever ends first, the surface's rows or the clipped glyph's bottom edge.
		val maxY = kotlin.math.min(rowStartXArr.size + surfaceOffsetY, drawY + clippedHeight)
		for (scanlineY in currentY until maxY) {
			val rowStartX = rowStartXArr[scanlineY - surfaceOffsetY] + surfaceOffsetX
			val rowWidthOrig = rowWidthArr[scanlineY - surfaceOffsetY]
			var adjustAmount: Int
			var remainingWidth = clippedWidth
			var rowWidth = rowWidthOrig
			// When the glyph starts right of the span, the span is shortened by that gap; if the
			// span ends before the glyph begins, the row is skipped.
			if (drawX > rowStartX) {
				adjustAmount = drawX - rowStartX
				if (adjustAmount >= rowWidth) {
					// Skipping a row moves both positions by a full stride, clippedWidth plus its
					// padding.
					glyphPos += srcRowPadding + clippedWidth
					pixelPos += dstRowPadding + clippedWidth
					continue
				} else {
					rowWidth -= adjustAmount
				}
			} else {
				// The span starts right of the glyph, so leading glyph columns are skipped: with
				// drawX 10, rowStartX 13 and clippedWidth 8, 3 columns are skipped and 5 remain.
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
			var skipCount = 0
			// rowWidth becomes the count to blend; for example, 5 remaining columns and a span of
			// 3 blend 3 and skip 2.
			if (remainingWidth < rowWidth) {
				rowWidth = remainingWidth
			} else {
				skipCount = remainingWidth - rowWidth
			}
			for (col in -rowWidth until 0) {
				var alpha = glyphData[glyphPos++].toInt() and 0xff
				if (alpha != 0) {
					val blendedSrc = ((color and 0xff00) * alpha and 0xff0000) + ((color and 0xff00ff) * alpha and 0xff00ff.inv()) shr 8
					alpha = 256 - alpha
					val dstPixel = pixels[pixelPos]
					pixels[pixelPos++] = blendedSrc + (((dstPixel and 0xff00ff) * alpha and 0xff00ff.inv()) + ((dstPixel and 0xff00) * alpha and 0xff0000) shr 8)
				} else {
					pixelPos++
				}
			}
			// Skipping the columns past the span and then the padding completes the row stride.
			glyphPos += skipCount + srcRowPadding
			pixelPos += skipCount + dstRowPadding
		}
	}

	public override fun drawChar(glyphIndex: Int, drawX: Int, drawY: Int, color: Int, useAlpha: Boolean, dimension: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int) {
		var x = drawX
		var y = drawY
		if (this.safeModeToolkit.colourBuffer != null) {
			x += this.glyphOffsetX[glyphIndex]
			y += this.glyphOffsetY[glyphIndex]
			var glyphWidth = this.glyphWidths[glyphIndex]
			var glyphHeight = this.glyphHeights[glyphIndex]
			var viewportWidth = this.safeModeToolkit.viewportWidth
			var pixelIndex = x + y * viewportWidth
			var dstRowPadding = viewportWidth - glyphWidth
			var srcRowPadding = 0
			var srcOffset = 0
			var clippedAmount = 0
			if (y < this.safeModeToolkit.clipTop) {
				clippedAmount = this.safeModeToolkit.clipTop - y
				glyphHeight -= clippedAmount
				y = this.safeModeToolkit.clipTop
				srcOffset += clippedAmount * glyphWidth
				pixelIndex += clippedAmount * viewportWidth
			}
			if (y + glyphHeight > this.safeModeToolkit.clipBottom) {
				glyphHeight -= y + glyphHeight - this.safeModeToolkit.clipBottom
			}
			if (x < this.safeModeToolkit.clipLeft) {
				clippedAmount = this.safeModeToolkit.clipLeft - x
				glyphWidth -= clippedAmount
				x = this.safeModeToolkit.clipLeft
				srcOffset += clippedAmount
				pixelIndex += clippedAmount
				srcRowPadding += clippedAmount
				dstRowPadding += clippedAmount
			}
			if (glyphWidth + x > this.safeModeToolkit.clipRight) {
				clippedAmount = glyphWidth + x - this.safeModeToolkit.clipRight
				glyphWidth -= clippedAmount
				srcRowPadding += clippedAmount
				dstRowPadding += clippedAmount
			}
			if (glyphWidth > 0 && glyphHeight > 0) {
				val pixels = this.glyphAlphaData[glyphIndex]!!
				val colourBuffer = this.safeModeToolkit.colourBuffer!!
				// Passes the clipped x and y, plus the unclipped glyph width, which serves as the
				// source stride when rows above the surface are skipped.
				this.blendGlyphPixelsMasked(pixels, colourBuffer, color, srcOffset, pixelIndex, glyphWidth, glyphHeight, dstRowPadding, srcRowPadding, x, y, this.glyphWidths[glyphIndex], dimension, surfaceOffsetX, surfaceOffsetY)
			}
		}
	}
}
