/*
 * Holds one material's square ARGB tile, totalColorCount colours on a side, optionally box-blurred
 * at construction, and lets animate scroll it with wraparound. Both steps write into the companion
 * buffer colorsArgb, reallocated whenever its length differs, then swap it with colorArgb so the
 * old array becomes the next scratch. That buffer is shared by every instance, so an array given
 * up in a swap, including the one passed to the constructor, may later be overwritten.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.cache.node.Node

class SafeModeTexture2D(@JvmField val materialId: Int, @JvmField val totalColorCount: Int, argbColor: IntArray, shouldBlur: Boolean) : Node<SafeModeTexture2D>() {

	@JvmField
	var cycle = 0

	@JvmField
	var isAnimated = false

	@JvmField
	var colorArgb = argbColor

	companion object {

		@JvmStatic
		var colorsArgb: IntArray? = null
	}

	init {
		if (shouldBlur) {
			val colorRed = IntArray(totalColorCount)
			val colorGreen = IntArray(totalColorCount)
			val colorBlue = IntArray(totalColorCount)
			val colorAlpha = IntArray(totalColorCount)
			if (colorsArgb != null) {
				val colorsArgb1 = colorsArgb!!
				if (colorsArgb1.size != colorArgb.size) {
					colorsArgb = IntArray(colorArgb.size)
				}
			} else {
				colorsArgb = IntArray(colorArgb.size)
			}
			val geometryUvTilePixelCount = totalColorCount
			val tileRows = totalColorCount
			val lastColumn = geometryUvTilePixelCount - 1
			val lastRow = tileRows - 1
			val pixelTotal = geometryUvTilePixelCount * tileRows
			var colorIndex = geometryUvTilePixelCount
			var blurIndex = geometryUvTilePixelCount
			// 3x3 box blur that wraps around the tile edges: first sum each column over the
			// first row and the last two rows
			repeat(3) {
				for (x in lastColumn downTo 0) {
					colorIndex--
					val color = colorArgb[colorIndex]
					colorAlpha[x] += color shr 24 and 0xff
					colorRed[x] += color shr 16 and 0xff
					colorGreen[x] += color shr 8 and 0xff
					colorBlue[x] += color and 0xff
				}
				if (colorIndex == 0) {
					colorIndex = pixelTotal
				}
			}
			var blurOffset = pixelTotal
			// Rows are produced from the last upward, each from column sums that already cover the
			// row and its wrapped neighbours above and below.
			for (row in lastRow downTo 0) {
				var trailColumn = 1
				var leadColumn = 1
				var greenAverage = 0
				var blueAverage = 0
				var redAverage = 0
				var alphaAverage = 0
				// Seeds the horizontal window with columns 0, N-1 and N-2 (N being
				// totalColorCount), so the first output, column N-1, averages its wrapped
				// neighbours.
				repeat(3) {
					leadColumn--
					alphaAverage += colorAlpha[leadColumn]
					redAverage += colorRed[leadColumn]
					greenAverage += colorGreen[leadColumn]
					blueAverage += colorBlue[leadColumn]
					if (leadColumn == 0) {
						leadColumn = geometryUvTilePixelCount
					}
				}
				for (column in lastColumn downTo 0) {
					leadColumn--
					trailColumn--
					val averagedAlpha = alphaAverage / 9
					val averagedRed = redAverage / 9
					val averagedGreen = greenAverage / 9
					val averagedBlue = blueAverage / 9
					--blurOffset
					val colorsArgb2 = colorsArgb
					colorsArgb2!![blurOffset] = averagedAlpha shl 24 or (averagedRed shl 16) or (averagedGreen shl 8) or averagedBlue
					alphaAverage += colorAlpha[leadColumn] - colorAlpha[trailColumn]
					redAverage += colorRed[leadColumn] - colorRed[trailColumn]
					blueAverage += colorBlue[leadColumn] - colorBlue[trailColumn]
					greenAverage += colorGreen[leadColumn] - colorGreen[trailColumn]
					if (leadColumn == 0) {
						leadColumn = geometryUvTilePixelCount
					}
					if (trailColumn == 0) {
						trailColumn = geometryUvTilePixelCount
					}
				}
				// slide the column sums up by one row
				for (x in lastColumn downTo 0) {
					// Adds row r-2 and removes row r+1 for the next row r-1; blurIndex starts at
					// row 0, the wrapped lower neighbour of row N-1, and both indices wrap at
					// pixelTotal.
					val added = colorArgb[--colorIndex]
					val removed = colorArgb[--blurIndex]
					colorAlpha[x] += (added shr 24 and 0xff) - (removed shr 24 and 0xff)
					colorRed[x] += (added shr 16 and 0xff) - (removed shr 16 and 0xff)
					colorGreen[x] += (added shr 8 and 0xff) - (removed shr 8 and 0xff)
					colorBlue[x] += (added and 0xff) - (removed and 0xff)
				}
				if (colorIndex == 0) {
					colorIndex = pixelTotal
				}
				if (blurIndex == 0) {
					blurIndex = pixelTotal
				}
			}
			val temporaryCopy = colorArgb
			colorArgb = colorsArgb!!
			colorsArgb = temporaryCopy
		}

	}

	fun animate(offsetX: Int, offsetY: Int) {
		// Zero offsets leave the tile and the shared buffer untouched.
		if (offsetX != 0 || offsetY != 0) {
			if (colorsArgb != null) {
				if (colorsArgb!!.size != colorArgb.size) {
					colorsArgb = IntArray(colorArgb.size)
				}
			} else {
				colorsArgb = IntArray(colorArgb.size)
			}

			val colorCount = colorArgb.size
			val colorsPerTile = totalColorCount
			val maxColorIndex = colorsPerTile - 1
			var srcCol: Int
			var srcRow = colorsPerTile * offsetY
			// Both masks wrap correctly only when totalColorCount and the array length are powers
			// of two; negative offsets wrap too, as -1 and 3 gives 3.
			val wrapMask = colorCount - 1
			var tileOffset = 0

			while (tileOffset < colorCount) {
				// Destination row r, column c reads source row r + offsetY, column c + offsetX,
				// each wrapped; with side 4 and offsets 1 and 3, row 0 column 3 reads row 3 column
				// 0.
				srcCol = tileOffset + srcRow and wrapMask

				for (col in 0 until colorsPerTile) {
					val destIdx = tileOffset + col
					val srcIdx = srcCol + (col + offsetX and maxColorIndex)
					colorsArgb!![destIdx] = colorArgb[srcIdx]
				}

				tileOffset += colorsPerTile
			}

			val temporaryCopy = colorArgb
			colorArgb = colorsArgb!!
			colorsArgb = temporaryCopy
		}
	}

	fun getArgbColor(): IntArray = colorArgb

}
