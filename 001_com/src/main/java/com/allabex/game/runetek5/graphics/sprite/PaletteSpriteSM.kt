/*
 * Draws a sprite stored as one palette-index byte per pixel into the toolkit's integer colour
 * buffer, turning each byte into a colour by looking it up in spritePalette. The draw paths first
 * clip their destination rectangle against the toolkit's clipTop, clipBottom, clipLeft and
 * clipRight, then run row loops whose counters count up from a negative size to zero. combineMode
 * picks how the palette colour meets the given ARGB colour: 0 tints, 1 copies, 2 mixes by alpha, 3
 * adds with saturation. blendMode picks how the result meets the screen: 0 overwrites, 1 may alpha
 * blend, 2 adds with saturation, and 1 and 2 leave index-0 pixels alone except under combineMode
 * 3. The affine and masked paths read and advance stepping state held in inherited fields, so that
 * state must be set before each call, and the three buffer-access overrides throw
 * IllegalStateException.
 */
package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.toolkit.ComponentDimensionSM
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import kotlin.jvm.JvmField

/**
 * Software sprite whose pixels are indices into a colour palette.
 * In the blended modes palette index 0 is treated as transparent.
 */
class PaletteSpriteSM : SpriteSM {
	/**
	 * Row-major palette indices, imageWidth bytes per row, read as row * imageWidth + column;
	 * index 0 is the transparent value in the blended and masked paths.
	 */
	@JvmField
	val spritePixels: ByteArray
	/**
	 * Colours looked up by pixel byte. Most paths mask the byte with 0xff, so the array must cover
	 * every index the pixels use; some combineMode 3 paths only read entries 1 to 127 and use 0
	 * for other bytes.
	 */
	@JvmField
	val spritePalette: IntArray

	/**
	 * Keeps both arrays by reference, so later changes the caller makes to them show up in later
	 * draws; width and height go to SpriteSM.
	 */
	constructor(
		toolkit: SafeModeToolkit,
		spritePixels: ByteArray,
		spritePalette: IntArray,
		width: Int,
		height: Int,
	) : super(toolkit, width, height) {
		this.spritePixels = spritePixels
		this.spritePalette = spritePalette
	}

	/**
	 * Not supported for a palette sprite; every call throws IllegalStateException.
	 */
	override fun captureScreenRegion(
		dstX: Int,
		dstY: Int,
		width: Int,
		height: Int,
		srcX: Int,
		srcY: Int,
	) {
		throw IllegalStateException()
	}

	/**
	 * Palette sprites expose no frame buffer, so the call always throws.
	 */
	override fun getFramebuffer(): FrameBuffer {
		throw IllegalStateException()
	}

	/**
	 * No pixel transfer exists for this sprite kind, so the call always throws.
	 */
	override fun pixelTransfer() {
		throw IllegalStateException()
	}

	/**
	 * Draws the sprite scaled to fill a width by height box at x, y, stepping through the source
	 * in 16.16 fixed point with nearest-neighbour sampling. The box stands for the full sprite
	 * including its offsetX, offsetY, trimRight and trimBottom margins, so only the part covering
	 * the stored image is written. Throws IllegalStateException after toolkit shutdown and
	 * IllegalArgumentException for an unknown mode. Returns without drawing for a non-positive
	 * size or a missing colour buffer.
	 */
	override fun drawColoredCircle(
		x: Int,
		y: Int,
		width: Int,
		height: Int,
		combineMode: Int,
		colorArgb: Int,
		blendMode: Int,
	) {
		var drawX = x
		var drawY = y
		var w = width
		var h = height
		var color = colorArgb
		if (toolkit.hasBeenShutdown()) {
			throw IllegalStateException()
		}
		// Checked before the steps are derived, because du and dv divide by w and h.
		if (w <= 0 || h <= 0) {
			return
		}
		// A missing colour buffer is treated as nothing to draw to, not as an error.
		val colourBuffer = toolkit.colourBuffer
		if (colourBuffer == null) {
			return
		}
		val screenPixels = colourBuffer
		var t1: Int
		var t2: Int
		var t3: Int
		var t4: Int
		var t5: Int
		var t6: Int
		var t7: Int
		var t8: Int
		var t9: Int
		var t10: Int
		var t11: Int
		var t12: Int
		var t13: Int
		var t14: Int
		var t15: Int
		var u = 0
		var v = 0
		val viewportWidth = toolkit.viewportWidth
		// Full logical size, including the margins trimmed off the stored image; the box maps this
		// whole size, not just imageWidth by imageHeight.
		val spriteWidth = offsetX + imageWidth + trimRight
		val spriteHeight = offsetY + imageHeight + trimBottom
		// 16.16 fixed-point source steps per destination pixel
		val du = (spriteWidth shl 16) / w
		// Example: a 20-wide sprite drawn 40 wide gives du = (20 << 16) / 40 = 32768, which is
		// half a source pixel per destination pixel.
		val dv = (spriteHeight shl 16) / h
		var dstIndex = 0
		// Skips the destination columns that fall in the left margin, ceil(offsetX / step) of
		// them, and leaves u at the fraction past the margin edge. With du = 32768 and offsetX = 3
		// it skips (32768 + 196608 - 1) / 32768 = 6 columns, and u ends at 6 * 32768 - 196608 = 0.
		if (offsetX > 0) {
			dstIndex = (du + (offsetX shl 16) - 1) / du
			drawX += dstIndex
			u += dstIndex * du - (offsetX shl 16)
		}
		// Same skip for the top margin, counted in rows and dv.
		if (offsetY > 0) {
			dstIndex = (dv + (offsetY shl 16) - 1) / dv
			drawY += dstIndex
			v += dstIndex * dv - (offsetY shl 16)
		}
		// When the image is narrower than the full sprite, w shrinks to the columns whose u stays
		// inside the image, rounded up. With imageWidth 14, u 0 and du 32768 this is (917504 +
		// 32767) / 32768 = 28.
		if (imageWidth < spriteWidth) {
			w = ((imageWidth shl 16) - u + du - 1) / du
		}
		if (imageHeight < spriteHeight) {
			h = ((imageHeight shl 16) - v + dv - 1) / dv
		}
		// Start offset in the row-major colour buffer. dstStep is added after a row of w pixels to
		// reach the next row's first column, so it grows whenever clipping shortens w.
		dstIndex = viewportWidth * drawY + drawX
		var dstStep = viewportWidth - w
		// Clipping runs after the margin pass, so drawX and drawY are already the first covered
		// pixel here.
		if (drawY + h > toolkit.clipBottom) {
			h -= drawY + h - toolkit.clipBottom
		}
		// Cutting rows off the top moves the destination start and v by the same count, so the
		// first drawn row samples the source row it would have sampled unclipped.
		if (drawY < toolkit.clipTop) {
			t1 = toolkit.clipTop - drawY
			h -= t1
			dstIndex += t1 * viewportWidth
			v += dv * t1
		}
		// A right cut only shortens the row, so dstStep grows by the same count; u needs no change
		// because rows start on the left.
		if (w + drawX > toolkit.clipRight) {
			t1 = w + drawX - toolkit.clipRight
			w -= t1
			dstStep += t1
		}
		// A left cut moves the start and u together. u is then saved before the row loop and
		// restored after each row, so every row restarts from this clipped column.
		if (drawX < toolkit.clipLeft) {
			t1 = toolkit.clipLeft - drawX
			w -= t1
			dstIndex += t1
			u += du * t1
			dstStep += t1
		}
		// blendMode 0 writes every covered pixel, index 0 included. If clipping left w or h at
		// zero or below, the negative-count loops below make no writes.
		if (blendMode == 0) {
			var paletteIndex: Byte
			when (combineMode) {
				0 -> {
					// Tint: each channel of the palette colour is multiplied by the matching
					// channel of color, then divided by 256 through the masks and the final ushr
					// 8. Palette 0x804020 under color 0xFF8040 gives red 0x80 * 0xFF >> 8 = 0x7F,
					// green 0x40 * 0x80 >> 8 = 0x20 and blue 0x20 * 0x40 >> 8 = 0x08, so the
					// result is 0x7F2008.
					t1 = (color and 0xff0000) shr 16
					t2 = (color and 0xff00) shr 8
					t3 = color and 0xff
					t4 = u
					t5 = -h
					while (t5 < 0) {
						// Source row start. v >> 16 is the integer source row and u >> 16 the
						// column, so each destination pixel takes the nearest source pixel to its
						// left and above.
						t6 = imageWidth * (v shr 16)
						t7 = -w
						while (t7 < 0) {
							// The byte is masked to 0..255, so indices above 127 still read the
							// palette instead of going negative.
							t8 = spritePalette[spritePixels[t6 + (u shr 16)].toInt() and 0xff]
							t9 = t1 * (t8 and 0xff0000) and 0xffffff.inv()
							t10 = t2 * (t8 and 0xff00) and 0xff0000
							t11 = (t8 and 0xff) * t3 and 0xff00
							screenPixels[dstIndex++] = (t9 or t10 or t11) ushr 8
							u += du
							t7++
						}
						v += dv
						u = t4
						dstIndex += dstStep
						t5++
					}
				}
				// Plain copy of the palette colour, with no transparency.
				1 -> {
					t1 = u
					t2 = -h
					while (t2 < 0) {
						t3 = imageWidth * (v shr 16)
						t4 = -w
						while (t4 < 0) {
							screenPixels[dstIndex++] = spritePalette[spritePixels[t3 + (u shr 16)].toInt() and 0xff]
							u += du
							t4++
						}
						v += dv
						u = t1
						dstIndex += dstStep
						t2++
					}
				}
				// Saturating add of color to the palette colour. Only indices 1 to 127 read the
				// palette, because the signed byte must be above 0; index 0 and bytes 128 to 255
				// add color to 0.
				3 -> {
					t1 = u
					t2 = -h
					while (t2 < 0) {
						t3 = imageWidth * (v shr 16)
						t4 = -w
						while (t4 < 0) {
							paletteIndex = spritePixels[t3 + (u shr 16)]
							t6 = if (paletteIndex > 0) spritePalette[paletteIndex.toInt()] else 0
							// Per-channel add clamped at 0xFF: t8 sums red and blue apart from
							// green, and t9 collects the carry bit out of each channel.
							// Subtracting t9 drops the overflow, and t9 - (t9 >>> 8) turns each
							// carry into a full 0xFF channel. For 0x00F000 plus 0x002000: t7 =
							// 0x011000, t9 = 0x10000, t7 - t9 = 0x1000, and the or with 0xFF00
							// gives 0x00FF00.
							t7 = t6 + color
							t8 = (t6 and 0xff00ff) + (color and 0xff00ff)
							t9 = (t8 and 0x1000100) + (t7 - t8 and 0x10000)
							screenPixels[dstIndex++] = (t7 - t9) or (t9 - (t9 ushr 8))
							u += du
							t4++
						}
						v += dv
						u = t1
						dstIndex += dstStep
						t2++
					}
				}
				// Mix by alpha: color is premultiplied once by 256 - a, and each pixel adds the
				// palette colour weighted by a, so each channel becomes (palette * a + color *
				// (256 - a)) / 256. With a = 0x40 the palette gets a quarter of the weight.
				2 -> {
					t1 = color ushr 24
					t2 = 256 - t1
					t3 = (color and 0xff00ff) * t2 and 0xff00ff.inv()
					t4 = t2 * (color and 0xff00) and 0xff0000
					// From here on color holds the premultiplied form, which every row loop adds
					// as is.
					color = (t3 or t4) ushr 8
					t5 = u
					t6 = -h
					while (t6 < 0) {
						t7 = imageWidth * (v shr 16)
						t8 = -w
						while (t8 < 0) {
							t9 = spritePalette[spritePixels[t7 + (u shr 16)].toInt() and 0xff]
							t3 = (t9 and 0xff00ff) * t1 and 0xff00ff.inv()
							t4 = t1 * (t9 and 0xff00) and 0xff0000
							screenPixels[dstIndex++] = color + ((t3 or t4) ushr 8)
							u += du
							t8++
						}
						v += dv
						u = t5
						dstIndex += dstStep
						t6++
					}
				}
				else -> throw IllegalArgumentException()
			}
		} else if (blendMode == 1) {
			var paletteIndex: Byte
			// combineMode 1 is handled outside the when, as a copy that treats index 0 as
			// transparent.
			if (combineMode == 1) {
				t1 = u
				t2 = -h
				while (t2 < 0) {
					t3 = imageWidth * (v shr 16)
					t4 = -w
					while (t4 < 0) {
						paletteIndex = spritePixels[t3 + (u shr 16)]
						if (paletteIndex != 0.toByte()) {
							screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
						} else {
							++dstIndex
						}
						u += du
						t4++
					}
					v += dv
					u = t1
					dstIndex += dstStep
					t2++
				}
			} else {
				when (combineMode) {
					0 -> {
						t1 = u
						// A white color means no tint, so each pixel is only alpha blended: (src *
						// a + dst * (256 - a)) >> 8 per channel, with red and blue computed
						// together and green apart. With a = 128, source red 0xFF over destination
						// red 0 gives 0x7F.
						if (color and 0xffffff == 16777215) {
							t2 = color ushr 24
							t3 = 256 - t2
							t4 = -h
							while (t4 < 0) {
								t5 = imageWidth * (v shr 16)
								t6 = -w
								while (t6 < 0) {
									paletteIndex = spritePixels[t5 + (u shr 16)]
									if (paletteIndex != 0.toByte()) {
										t8 = spritePalette[paletteIndex.toInt() and 0xff]
										t9 = screenPixels[dstIndex]
										screenPixels[dstIndex++] = ((t8 and 0xff00ff) * t2 + (t9 and 0xff00ff) * t3 and 0xff00ff.inv()) + (t2 * (t8 and 0xff00) + t3 * (t9 and 0xff00) and 0xff0000) shr 8
									} else {
										++dstIndex
									}
									u += du
									t6++
								}
								v += dv
								u = t1
								dstIndex += dstStep
								t4++
							}
						} else {
							// Any other colour first tints the palette colour channel by channel,
							// then blends the result by color's alpha byte.
							t2 = (color and 0xff0000) shr 16
							t3 = (color and 0xff00) shr 8
							t4 = color and 0xff
							t5 = color ushr 24
							t6 = 256 - t5
							t7 = -h
							while (t7 < 0) {
								t8 = imageWidth * (v shr 16)
								t9 = -w
								while (t9 < 0) {
									val paletteIndex4 = spritePixels[t8 + (u shr 16)]
									if (paletteIndex4 != 0.toByte()) {
										t11 = spritePalette[paletteIndex4.toInt() and 0xff]
										// Full alpha skips the blend and writes the tinted colour
										// directly.
										if (t5 != 255) {
											t12 = t2 * (t11 and 0xff0000) and 0xffffff.inv()
											t13 = t3 * (t11 and 0xff00) and 0xff0000
											t14 = (t11 and 0xff) * t4 and 0xff00
											t11 = (t12 or t13 or t14) ushr 8
											t15 = screenPixels[dstIndex]
											screenPixels[dstIndex++] = ((t11 and 0xff00ff) * t5 + (t15 and 0xff00ff) * t6 and 0xff00ff.inv()) + (t5 * (t11 and 0xff00) + t6 * (t15 and 0xff00) and 0xff0000) shr 8
										} else {
											t12 = t2 * (t11 and 0xff0000) and 0xffffff.inv()
											t13 = t3 * (t11 and 0xff00) and 0xff0000
											t14 = (t11 and 0xff) * t4 and 0xff00
											screenPixels[dstIndex++] = (t12 or t13 or t14) ushr 8
										}
									} else {
										++dstIndex
									}
									u += du
									t9++
								}
								v += dv
								u = t1
								dstIndex += dstStep
								t7++
							}
						}
					}
					// Saturating add as in blendMode 0. When the palette colour is 0 (index 0, a
					// byte of 128 or above, or a zero entry) and alpha is below 255, the sum is
					// alpha blended over the screen instead of written outright.
					3 -> {
						t1 = u
						t2 = color ushr 24
						t3 = 256 - t2
						t4 = -h
						while (t4 < 0) {
							t5 = imageWidth * (v shr 16)
							t6 = -w
							while (t6 < 0) {
								paletteIndex = spritePixels[t5 + (u shr 16)]
								t8 = if (paletteIndex > 0) spritePalette[paletteIndex.toInt()] else 0
								t9 = t8 + color
								t10 = (t8 and 0xff00ff) + (color and 0xff00ff)
								t11 = (t10 and 0x1000100) + (t9 - t10 and 0x10000)
								t11 = t9 - t11 or (t11 - (t11 ushr 8))
								if (t8 == 0 && t2 != 255) {
									t8 = t11
									t11 = screenPixels[dstIndex]
									t11 = ((t8 and 0xff00ff) * t2 + (t11 and 0xff00ff) * t3 and 0xff00ff.inv()) + (t2 * (t8 and 0xff00) + t3 * (t11 and 0xff00) and 0xff0000) shr 8
								}
								screenPixels[dstIndex++] = t11
								u += du
								t6++
							}
							v += dv
							u = t1
							dstIndex += dstStep
							t4++
						}
					}
					// Same premultiplied mix as under blendMode 0, but index 0 is skipped.
					2 -> {
						t1 = color ushr 24
						t2 = 256 - t1
						t3 = (color and 0xff00ff) * t2 and 0xff00ff.inv()
						t4 = (color and 0xff00) * t2 and 0xff0000
						color = (t3 or t4) ushr 8
						t5 = u
						t6 = -h
						while (t6 < 0) {
							t7 = imageWidth * (v shr 16)
							t8 = -w
							while (t8 < 0) {
								paletteIndex = spritePixels[t7 + (u shr 16)]
								if (paletteIndex != 0.toByte()) {
									t10 = spritePalette[paletteIndex.toInt() and 0xff]
									t3 = (t10 and 0xff00ff) * t1 and 0xff00ff.inv()
									t4 = t1 * (t10 and 0xff00) and 0xff0000
									screenPixels[dstIndex++] = color + ((t3 or t4) ushr 8)
								} else {
									++dstIndex
								}
								u += du
								t8++
							}
							v += dv
							u = t5
							dstIndex += dstStep
							t6++
						}
					}
					else -> throw IllegalArgumentException()
				}
			}
		} else if (blendMode == 2) {
			when (combineMode) {
				// Tint first, then a clamped add onto the screen pixel.
				0 -> {
					var paletteIndex: Byte
					t1 = u
					t2 = (color and 0xff0000) shr 16
					t3 = (color and 0xff00) shr 8
					t4 = color and 0xff
					t5 = -h
					while (t5 < 0) {
						t6 = imageWidth * (v shr 16)
						t7 = -w
						while (t7 < 0) {
							paletteIndex = spritePixels[t6 + (u shr 16)]
							if (paletteIndex != 0.toByte()) {
								t9 = spritePalette[paletteIndex.toInt() and 0xff]
								t10 = t2 * (t9 and 0xff0000) and 0xffffff.inv()
								t11 = t3 * (t9 and 0xff00) and 0xff0000
								t12 = (t9 and 0xff) * t4 and 0xff00
								t9 = (t10 or t11 or t12) ushr 8
								t13 = screenPixels[dstIndex]
								t14 = t9 + t13
								t15 = (t9 and 0xff00ff) + (t13 and 0xff00ff)
								t13 = (t15 and 0x1000100) + (t14 - t15 and 0x10000)
								screenPixels[dstIndex++] = t14 - t13 or (t13 - (t13 ushr 8))
							} else {
								++dstIndex
							}
							u += du
							t7++
						}
						v += dv
						u = t1
						dstIndex += dstStep
						t5++
					}
				}
				// The palette colour itself is added onto the screen, with every channel clamped
				// at 0xFF.
				1 -> {
					t1 = u
					t2 = -h
					while (t2 < 0) {
						t3 = imageWidth * (v shr 16)
						t4 = -w
						while (t4 < 0) {
							var paletteIndex: Byte
							paletteIndex = spritePixels[t3 + (u shr 16)]
							if (paletteIndex != 0.toByte()) {
								t6 = spritePalette[paletteIndex.toInt() and 0xff]
								t7 = screenPixels[dstIndex]
								t8 = t6 + t7
								t9 = (t6 and 0xff00ff) + (t7 and 0xff00ff)
								t7 = (t9 and 0x1000100) + (t8 - t9 and 0x10000)
								screenPixels[dstIndex++] = t8 - t7 or (t7 - (t7 ushr 8))
							} else {
								++dstIndex
							}
							u += du
							t4++
						}
						v += dv
						u = t1
						dstIndex += dstStep
						t2++
					}
				}
				// Two clamped adds: color onto the palette colour, then that sum onto the screen.
				// No index is transparent here.
				3 -> {
					var paletteIndex: Byte
					t1 = u
					t2 = -h
					while (t2 < 0) {
						t3 = imageWidth * (v shr 16)
						t4 = -w
						while (t4 < 0) {
							paletteIndex = spritePixels[t3 + (u shr 16)]
							t6 = if (paletteIndex > 0) spritePalette[paletteIndex.toInt()] else 0
							t7 = t6 + color
							t8 = (t6 and 0xff00ff) + (color and 0xff00ff)
							t9 = (t8 and 0x1000100) + (t7 - t8 and 0x10000)
							t6 = t7 - t9 or (t9 - (t9 ushr 8))
							t9 = screenPixels[dstIndex]
							t7 = t6 + t9
							t8 = (t6 and 0xff00ff) + (t9 and 0xff00ff)
							t9 = (t8 and 0x1000100) + (t7 - t8 and 0x10000)
							screenPixels[dstIndex++] = t7 - t9 or (t9 - (t9 ushr 8))
							u += du
							t4++
						}
						v += dv
						u = t1
						dstIndex += dstStep
						t2++
					}
				}
				// The premultiplied mix is built per pixel, then added onto the screen with
				// clamping.
				2 -> {
					t1 = color ushr 24
					t2 = 256 - t1
					t3 = (color and 0xff00ff) * t2 and 0xff00ff.inv()
					t4 = (color and 0xff00) * t2 and 0xff0000
					color = (t3 or t4) ushr 8
					t5 = u
					t6 = -h
					while (t6 < 0) {
						t7 = imageWidth * (v shr 16)
						t8 = -w
						while (t8 < 0) {
							var paletteIndex: Byte
							paletteIndex = spritePixels[t7 + (u shr 16)]
							if (paletteIndex != 0.toByte()) {
								t10 = spritePalette[paletteIndex.toInt() and 0xff]
								t3 = (t10 and 0xff00ff) * t1 and 0xff00ff.inv()
								t4 = t1 * (t10 and 0xff00) and 0xff0000
								t10 = ((t3 or t4) ushr 8) + color
								t11 = screenPixels[dstIndex]
								t12 = t10 + t11
								t13 = (t10 and 0xff00ff) + (t11 and 0xff00ff)
								t11 = (t13 and 0x1000100) + (t12 - t13 and 0x10000)
								screenPixels[dstIndex++] = t12 - t11 or (t11 - (t11 ushr 8))
							} else {
								++dstIndex
							}
							u += du
							t8++
						}
						v += dv
						u = t5
						dstIndex += dstStep
						t6++
					}
				}
				else -> throw IllegalArgumentException()
			}
		} else {
			// An unknown blendMode is rejected only after clipping, but nothing has been written
			// by then.
			throw IllegalArgumentException()
		}
	}

	/**
	 * Draws the sprite at its natural size, with its top left at x + offsetX, y + offsetY, walking
	 * source and destination with one index each instead of fixed-point steps. The modes follow
	 * the scaled draw above, except that combineMode 3 with blendMode 0 reads every index through
	 * the 0xff mask. Shutdown throws IllegalStateException, a missing colour buffer returns
	 * quietly, and unknown modes throw IllegalArgumentException.
	 */
	override fun draw(
		x: Int,
		y: Int,
		combineMode: Int,
		colorArgb: Int,
		blendMode: Int,
	) {
		var drawY = y
		var drawX = x
		var color = colorArgb
		if (toolkit.hasBeenShutdown()) {
			throw IllegalStateException()
		}
		val colourBuffer = toolkit.colourBuffer
		if (colourBuffer == null) {
			return
		}
		val screenPixels = colourBuffer
		var t1: Int
		var t2: Int
		var t3: Int
		var t4: Int
		var t5: Int
		var t6: Int
		var t7: Int
		var t8: Int
		var t9: Int
		var t10: Int
		var t11: Int
		var t12: Int
		var t13: Int
		val viewportWidth = toolkit.viewportWidth
		// offsetX and offsetY place the stored image inside the full sprite area.
		drawX += offsetX
		drawY += offsetY
		var dstIndex = viewportWidth * drawY + drawX
		var srcIndex = 0
		var h = imageHeight
		var w = imageWidth
		// srcStep counts the source pixels skipped at each row end. It starts at 0 because an
		// unclipped row consumes the whole imageWidth.
		var dstStep = viewportWidth - w
		var srcStep = 0
		// Cutting t1 rows off the top skips t1 full source rows of w. Here w still equals
		// imageWidth, because no column clip has run yet.
		if (drawY < toolkit.clipTop) {
			t1 = toolkit.clipTop - drawY
			h -= t1
			drawY = toolkit.clipTop
			srcIndex += t1 * w
			dstIndex += t1 * viewportWidth
		}
		if (h + drawY > toolkit.clipBottom) {
			h -= h + drawY - toolkit.clipBottom
		}
		// Left and right cuts each add to both steps, so every row still advances a whole
		// imageWidth in the source and viewportWidth in the destination.
		if (drawX < toolkit.clipLeft) {
			t1 = toolkit.clipLeft - drawX
			w -= t1
			drawX = toolkit.clipLeft
			srcIndex += t1
			dstIndex += t1
			dstStep += t1
			srcStep += t1
		}
		if (w + drawX > toolkit.clipRight) {
			t1 = w + drawX - toolkit.clipRight
			w -= t1
			dstStep += t1
			srcStep += t1
		}
		// The size test follows clipping, because a sprite wholly outside the clip rectangle ends
		// with w or h at zero or below.
		if (w <= 0 || h <= 0) {
			return
		}
		// Unlike the scaled draw, no division by the size happens here, so the empty case is
		// checked only once, after clipping.
		if (blendMode == 0) {
			when (combineMode) {
				0 -> {
					t1 = (color and 0xff0000) shr 16
					t2 = (color and 0xff00) shr 8
					t3 = color and 0xff
					t4 = -h
					while (t4 < 0) {
						t5 = -w
						while (t5 < 0) {
							t6 = spritePalette[spritePixels[srcIndex++].toInt() and 0xff]
							t7 = t1 * (t6 and 0xff0000) and 0xffffff.inv()
							t8 = t2 * (t6 and 0xff00) and 0xff0000
							t9 = (t6 and 0xff) * t3 and 0xff00
							screenPixels[dstIndex++] = (t7 or t8 or t9) ushr 8
							t5++
						}
						dstIndex += dstStep
						srcIndex += srcStep
						t4++
					}
				}
				1 -> {
					t1 = -h
					while (t1 < 0) {
						// Copy four pixels at a time, then the remainder
						t2 = dstIndex + w - 3
						while (dstIndex < t2) {
							screenPixels[dstIndex++] = spritePalette[spritePixels[srcIndex++].toInt() and 0xff]
							screenPixels[dstIndex++] = spritePalette[spritePixels[srcIndex++].toInt() and 0xff]
							screenPixels[dstIndex++] = spritePalette[spritePixels[srcIndex++].toInt() and 0xff]
							screenPixels[dstIndex++] = spritePalette[spritePixels[srcIndex++].toInt() and 0xff]
						}
						t2 += 3
						while (dstIndex < t2) {
							screenPixels[dstIndex++] = spritePalette[spritePixels[srcIndex++].toInt() and 0xff]
						}
						dstIndex += dstStep
						srcIndex += srcStep
						t1++
					}
				}
				// Here the byte is masked, so every index reads the palette before color is added
				// with clamping.
				3 -> {
					t1 = -h
					while (t1 < 0) {
						t2 = -w
						while (t2 < 0) {
							t3 = spritePalette[spritePixels[srcIndex++].toInt() and 0xff]
							t4 = t3 + color
							t5 = (t3 and 0xff00ff) + (color and 0xff00ff)
							t6 = (t5 and 0x1000100) + (t4 - t5 and 0x10000)
							screenPixels[dstIndex++] = t4 - t6 or (t6 - (t6 ushr 8))
							t2++
						}
						dstIndex += dstStep
						srcIndex += srcStep
						t1++
					}
				}
				// Same premultiply-then-add mix as the scaled draw; color is overwritten with its
				// premultiplied form before the loops.
				2 -> {
					t1 = color ushr 24
					t2 = 256 - t1
					t3 = t2 * (color and 0xff00ff) and 0xff00ff.inv()
					t4 = t2 * (color and 0xff00) and 0xff0000
					color = (t3 or t4) ushr 8
					t5 = -h
					while (t5 < 0) {
						t6 = -w
						while (t6 < 0) {
							t7 = spritePalette[spritePixels[srcIndex++].toInt() and 0xff]
							t3 = (t7 and 0xff00ff) * t1 and 0xff00ff.inv()
							t4 = t1 * (t7 and 0xff00) and 0xff0000
							screenPixels[dstIndex++] = color + ((t3 or t4) ushr 8)
							t6++
						}
						dstIndex += dstStep
						srcIndex += srcStep
						t5++
					}
				}
				else -> throw IllegalArgumentException()
			}
		} else if (blendMode == 1) {
			var paletteIndex: Byte
			var paletteIndex2: Byte
			// With alpha fixed at 256 and its inverse at 0, the screen term contributes nothing.
			// The written value therefore depends only on the palette colour, taken with its top
			// byte forced to 0xFF, and index 0 leaves the screen pixel alone.
			if (combineMode == 1) {
				t1 = -h
				while (t1 < 0) {
					t2 = -w
					while (t2 < 0) {
						paletteIndex = spritePixels[srcIndex++]
						if (paletteIndex != 0.toByte()) {
							t4 = spritePalette[paletteIndex.toInt() and 0xff] or 0xff000000.toInt()
							val alpha = 256
							val invAlpha = 0
							t7 = screenPixels[dstIndex]
							screenPixels[dstIndex++] = ((t4 and 0xff00ff.inv() ushr 8) * alpha + (t7 and 0xff00ff.inv() ushr 8) * invAlpha and 0xff00ff.inv()) + ((t4 and 0xff00ff) * alpha + (t7 and 0xff00ff) * invAlpha and 0xff00ff.inv() shr 8)
						} else {
							++dstIndex
						}
						t2++
					}
					dstIndex += dstStep
					srcIndex += srcStep
					t1++
				}
			} else {
				when (combineMode) {
					0 -> {
						// Same choice as the scaled draw: a white color only blends by its alpha
						// byte, while any other colour tints and then blends, or just tints at
						// full alpha.
						if (color and 0xffffff == 16777215) {
							t1 = color ushr 24
							t2 = 256 - t1
							t3 = -h
							while (t3 < 0) {
								t4 = -w
								while (t4 < 0) {
									paletteIndex = spritePixels[srcIndex++]
									if (paletteIndex != 0.toByte()) {
										t6 = spritePalette[paletteIndex.toInt() and 0xff]
										t7 = screenPixels[dstIndex]
										screenPixels[dstIndex++] = ((t6 and 0xff00ff) * t1 + (t7 and 0xff00ff) * t2 and 0xff00ff.inv()) + (t1 * (t6 and 0xff00) + t2 * (t7 and 0xff00) and 0xff0000) shr 8
									} else {
										++dstIndex
									}
									t4++
								}
								dstIndex += dstStep
								srcIndex += srcStep
								t3++
							}
						} else {
							// Channel factors and alpha are pulled out of color once, so the inner
							// loop only multiplies.
							t1 = (color and 0xff0000) shr 16
							t2 = (color and 0xff00) shr 8
							t3 = color and 0xff
							t4 = color ushr 24
							t5 = 256 - t4
							t6 = -h
							while (t6 < 0) {
								t7 = -w
								while (t7 < 0) {
									val paletteIndex4 = spritePixels[srcIndex++]
									if (paletteIndex4 != 0.toByte()) {
										t9 = spritePalette[paletteIndex4.toInt() and 0xff]
										if (t4 != 255) {
											t10 = t1 * (t9 and 0xff0000) and 0xffffff.inv()
											t11 = t2 * (t9 and 0xff00) and 0xff0000
											t12 = (t9 and 0xff) * t3 and 0xff00
											t9 = (t10 or t11 or t12) ushr 8
											t13 = screenPixels[dstIndex]
											screenPixels[dstIndex++] = ((t9 and 0xff00ff) * t4 + (t13 and 0xff00ff) * t5 and 0xff00ff.inv()) + (t4 * (t9 and 0xff00) + t5 * (t13 and 0xff00) and 0xff0000) shr 8
										} else {
											t10 = t1 * (t9 and 0xff0000) and 0xffffff.inv()
											t11 = t2 * (t9 and 0xff00) and 0xff0000
											t12 = (t9 and 0xff) * t3 and 0xff00
											screenPixels[dstIndex++] = (t10 or t11 or t12) ushr 8
										}
									} else {
										++dstIndex
									}
									t7++
								}
								dstIndex += dstStep
								srcIndex += srcStep
								t6++
							}
						}
					}
					// Signed test again: bytes of 128 and up count as a zero source. A zero source
					// below full alpha is blended with the screen rather than written.
					3 -> {
						t1 = color ushr 24
						t2 = 256 - t1
						t3 = -h
						while (t3 < 0) {
							t4 = -w
							while (t4 < 0) {
								paletteIndex = spritePixels[srcIndex++]
								t6 = if (paletteIndex > 0) spritePalette[paletteIndex.toInt()] else 0
								t7 = t6 + color
								t8 = (t6 and 0xff00ff) + (color and 0xff00ff)
								t9 = (t8 and 0x1000100) + (t7 - t8 and 0x10000)
								t9 = t7 - t9 or (t9 - (t9 ushr 8))
								if (t6 == 0 && t1 != 255) {
									t6 = t9
									t9 = screenPixels[dstIndex]
									t9 = ((t6 and 0xff00ff) * t1 + (t9 and 0xff00ff) * t2 and 0xff00ff.inv()) + (t1 * (t6 and 0xff00) + t2 * (t9 and 0xff00) and 0xff0000) shr 8
								}
								screenPixels[dstIndex++] = t9
								t4++
							}
							dstIndex += dstStep
							srcIndex += srcStep
							t3++
						}
					}
					// Premultiplied mix with index 0 skipped.
					2 -> {
						t1 = color ushr 24
						t2 = 256 - t1
						t3 = t2 * (color and 0xff00ff) and 0xff00ff.inv()
						t4 = t2 * (color and 0xff00) and 0xff0000
						color = (t3 or t4) ushr 8
						t5 = -h
						while (t5 < 0) {
							t6 = -w
							while (t6 < 0) {
								paletteIndex2 = spritePixels[srcIndex++]
								if (paletteIndex2 != 0.toByte()) {
									t8 = spritePalette[paletteIndex2.toInt() and 0xff]
									t3 = (t8 and 0xff00ff) * t1 and 0xff00ff.inv()
									t4 = t1 * (t8 and 0xff00) and 0xff0000
									screenPixels[dstIndex++] = color + ((t3 or t4) ushr 8)
								} else {
									++dstIndex
								}
								t6++
							}
							dstIndex += dstStep
							srcIndex += srcStep
							t5++
						}
					}
					else -> throw IllegalArgumentException()
				}
			}
		} else if (blendMode == 2) {
			var paletteIndex: Byte
			var paletteIndex2: Byte
			when (combineMode) {
				// Additive blendMode: tint, then a clamped add onto the screen, skipping index 0.
				0 -> {
					t1 = (color and 0xff0000) shr 16
					t2 = (color and 0xff00) shr 8
					t3 = color and 0xff
					t4 = -h
					while (t4 < 0) {
						t5 = -w
						while (t5 < 0) {
							paletteIndex = spritePixels[srcIndex++]
							if (paletteIndex != 0.toByte()) {
								t7 = spritePalette[paletteIndex.toInt() and 0xff]
								t8 = t1 * (t7 and 0xff0000) and 0xffffff.inv()
								t9 = t2 * (t7 and 0xff00) and 0xff0000
								t10 = (t7 and 0xff) * t3 and 0xff00
								t7 = (t8 or t9 or t10) ushr 8
								t11 = screenPixels[dstIndex]
								t12 = t7 + t11
								t13 = (t7 and 0xff00ff) + (t11 and 0xff00ff)
								t11 = (t13 and 0x1000100) + (t12 - t13 and 0x10000)
								screenPixels[dstIndex++] = t12 - t11 or (t11 - (t11 ushr 8))
							} else {
								++dstIndex
							}
							t5++
						}
						dstIndex += dstStep
						srcIndex += srcStep
						t4++
					}
				}
				// The palette colour is added onto the screen with clamping, skipping index 0.
				1 -> {
					t1 = -h
					while (t1 < 0) {
						t2 = -w
						while (t2 < 0) {
							paletteIndex = spritePixels[srcIndex++]
							if (paletteIndex != 0.toByte()) {
								t4 = spritePalette[paletteIndex.toInt() and 0xff]
								t5 = screenPixels[dstIndex]
								t6 = t4 + t5
								t7 = (t4 and 0xff00ff) + (t5 and 0xff00ff)
								t5 = (t7 and 0x1000100) + (t6 - t7 and 0x10000)
								screenPixels[dstIndex++] = t6 - t5 or (t5 - (t5 ushr 8))
							} else {
								++dstIndex
							}
							t2++
						}
						dstIndex += dstStep
						srcIndex += srcStep
						t1++
					}
				}
				// Two clamped adds, color then the screen; every index is written, and bytes of
				// 128 and up count as a zero source.
				3 -> {
					t1 = -h
					while (t1 < 0) {
						t2 = -w
						while (t2 < 0) {
							paletteIndex = spritePixels[srcIndex++]
							t4 = if (paletteIndex > 0) spritePalette[paletteIndex.toInt()] else 0
							t5 = t4 + color
							t6 = (t4 and 0xff00ff) + (color and 0xff00ff)
							t7 = (t6 and 0x1000100) + (t5 - t6 and 0x10000)
							t4 = t5 - t7 or (t7 - (t7 ushr 8))
							t7 = screenPixels[dstIndex]
							t5 = t4 + t7
							t6 = (t4 and 0xff00ff) + (t7 and 0xff00ff)
							t7 = (t6 and 0x1000100) + (t5 - t6 and 0x10000)
							screenPixels[dstIndex++] = t5 - t7 or (t7 - (t7 ushr 8))
							t2++
						}
						dstIndex += dstStep
						srcIndex += srcStep
						t1++
					}
				}
				// Premultiplied mix, then a clamped add onto the screen, skipping index 0.
				2 -> {
					t1 = color ushr 24
					t2 = 256 - t1
					t3 = t2 * (color and 0xff00ff) and 0xff00ff.inv()
					t4 = t2 * (color and 0xff00) and 0xff0000
					color = (t3 or t4) ushr 8
					t5 = -h
					while (t5 < 0) {
						t6 = -w
						while (t6 < 0) {
							paletteIndex2 = spritePixels[srcIndex++]
							if (paletteIndex2 != 0.toByte()) {
								t8 = spritePalette[paletteIndex2.toInt() and 0xff]
								t3 = (t8 and 0xff00ff) * t1 and 0xff00ff.inv()
								t4 = t1 * (t8 and 0xff00) and 0xff0000
								t8 = color + ((t3 or t4) ushr 8)
								t9 = screenPixels[dstIndex]
								t10 = t8 + t9
								t11 = (t8 and 0xff00ff) + (t9 and 0xff00ff)
								t9 = (t11 and 0x1000100) + (t10 - t11 and 0x10000)
								screenPixels[dstIndex++] = t10 - t9 or (t9 - (t9 ushr 8))
							} else {
								++dstIndex
							}
							t6++
						}
						dstIndex += dstStep
						srcIndex += srcStep
						t5++
					}
				}
				else -> throw IllegalArgumentException()
			}
		} else {
			throw IllegalArgumentException()
		}
	}

	/**
	 * Scaled draw like the box draw above, plus a per-pixel depth test against toolkit.depthBuffer
	 * using one depth for the whole sprite. A pixel passes when depthTest is off or depth is
	 * smaller than the stored value. Passing pixels get colour only if colorWrite is set, and
	 * store depth only if both depthTest and depthWrite are set. The depth buffer is read only
	 * with depthTest on and the colour buffer only with colorWrite on, so either may be null when
	 * its flag is off. No shutdown check is made here.
	 */
	override fun drawParticle(
		colorWrite: Boolean,
		depthTest: Boolean,
		transparent: Boolean,
		x: Int,
		y: Int,
		depth: Float,
		width: Int,
		height: Int,
		combineMode: Int,
		colorArgb: Int,
		blendMode: Int,
		depthWrite: Boolean,
	) {
		var drawX = x
		var drawY = y
		var w = width
		var h = height
		var color = colorArgb
		// With neither colour writes nor a depth test there is nothing to do; depth writes also
		// need the test on.
		if (w <= 0 || h <= 0 || !colorWrite && !depthTest) {
			return
		}
		var t1: Int
		var t2: Int
		var t3: Int
		var t4: Int
		var t5: Int
		var t6: Int
		var t7: Int
		var t8: Int
		var t9: Int
		var t10: Int
		var t11: Int
		var t12: Int
		var t13: Int
		var t14: Int
		var t15: Int
		var paletteIndex: Byte
		var u = 0
		var v = 0
		// Margin skipping and clipping below match the box draw step for step, so the same worked
		// numbers apply.
		val spriteWidth = offsetX + imageWidth + trimRight
		val spriteHeight = offsetY + imageHeight + trimBottom
		val du = (spriteWidth shl 16) / w
		val dv = (spriteHeight shl 16) / h
		var dstIndex = 0
		if (offsetX > 0) {
			dstIndex = (du + (offsetX shl 16) - 1) / du
			drawX += dstIndex
			u += dstIndex * du - (offsetX shl 16)
		}
		if (offsetY > 0) {
			dstIndex = (dv + (offsetY shl 16) - 1) / dv
			drawY += dstIndex
			v += dstIndex * dv - (offsetY shl 16)
		}
		if (imageWidth < spriteWidth) {
			w = ((imageWidth shl 16) - u + du - 1) / du
		}
		if (imageHeight < spriteHeight) {
			h = ((imageHeight shl 16) - v + dv - 1) / dv
		}
		dstIndex = drawY * toolkit.viewportWidth + drawX
		var dstStep = toolkit.viewportWidth - w
		if (drawY + h > toolkit.clipBottom) {
			h -= drawY + h - toolkit.clipBottom
		}
		if (drawY < toolkit.clipTop) {
			t1 = toolkit.clipTop - drawY
			h -= t1
			dstIndex += toolkit.viewportWidth * t1
			v += dv * t1
		}
		if (drawX + w > toolkit.clipRight) {
			t1 = drawX + w - toolkit.clipRight
			w -= t1
			dstStep += t1
		}
		if (drawX < toolkit.clipLeft) {
			t1 = toolkit.clipLeft - drawX
			w -= t1
			dstIndex += t1
			u += du * t1
			dstStep += t1
		}
		// Both buffers are fetched only after clipping, and neither is checked for null at this
		// point.
		val depthBuffer = toolkit.depthBuffer
		val screenPixels = toolkit.colourBuffer
		if (blendMode == 0) {
			when (combineMode) {
				0 -> {
					t1 = (color and 0xff0000) shr 16
					t2 = (color and 0xff00) shr 8
					t3 = color and 0xff
					t4 = u
					t5 = -h
					while (t5 < 0) {
						t6 = imageWidth * (v shr 16)
						t7 = -w
						while (t7 < 0) {
							// Under blendMode 0, passing pixels store depth whatever their index.
							// Under blendMode 1 and 2, only non-zero indices store depth, except
							// with combineMode 3.
							if (!depthTest || depth < depthBuffer!![dstIndex]) {
								if (colorWrite) {
									t8 = spritePalette[spritePixels[t6 + (u shr 16)].toInt() and 0xff]
									t9 = t1 * (t8 and 0xff0000) and 0xffffff.inv()
									t10 = t2 * (t8 and 0xff00) and 0xff0000
									t11 = (t8 and 0xff) * t3 and 0xff00
									screenPixels!![dstIndex] = (t9 or t10 or t11) ushr 8
								}
								if (depthTest && depthWrite) {
									depthBuffer!![dstIndex] = depth
								}
							}
							u += du
							++dstIndex
							t7++
						}
						v += dv
						u = t4
						dstIndex += dstStep
						t5++
					}
				}
				// Copy with depth: u still advances for pixels that fail the test, so later
				// columns keep their source positions.
				1 -> {
					t1 = u
					t2 = -h
					while (t2 < 0) {
						t3 = imageWidth * (v shr 16)
						t4 = -w
						while (t4 < 0) {
							if (!depthTest || depth < depthBuffer!![dstIndex]) {
								if (colorWrite) {
									screenPixels!![dstIndex] = spritePalette[spritePixels[t3 + (u shr 16)].toInt() and 0xff]
								}
								if (depthTest && depthWrite) {
									depthBuffer!![dstIndex] = depth
								}
							}
							u += du
							++dstIndex
							t4++
						}
						v += dv
						u = t1
						dstIndex += dstStep
						t2++
					}
				}
				3 -> {
					t1 = u
					t2 = -h
					while (t2 < 0) {
						t3 = imageWidth * (v shr 16)
						t4 = -w
						while (t4 < 0) {
							if (!depthTest || depth < depthBuffer!![dstIndex]) {
								if (colorWrite) {
									paletteIndex = spritePixels[t3 + (u shr 16)]
									t6 = if (paletteIndex > 0) spritePalette[paletteIndex.toInt()] else 0
									t7 = color + t6
									t8 = (t6 and 0xff00ff) + (color and 0xff00ff)
									t9 = (t8 and 0x1000100) + (t7 - t8 and 0x10000)
									screenPixels!![dstIndex] = t7 - t9 or (t9 - (t9 ushr 8))
								}
								if (depthTest && depthWrite) {
									depthBuffer!![dstIndex] = depth
								}
							}
							u += du
							++dstIndex
							t4++
						}
						v += dv
						u = t1
						dstIndex += dstStep
						t2++
					}
				}
				// Premultiplied mix; color is replaced by its premultiplied form before the loops,
				// as in the box draw.
				2 -> {
					t1 = color ushr 24
					t2 = 256 - t1
					t3 = (color and 0xff00ff) * t2 and 0xff00ff.inv()
					t4 = (color and 0xff00) * t2 and 0xff0000
					color = (t3 or t4) ushr 8
					t5 = u
					t6 = -h
					while (t6 < 0) {
						t7 = imageWidth * (v shr 16)
						t8 = -w
						while (t8 < 0) {
							if (!depthTest || depth < depthBuffer!![dstIndex]) {
								if (colorWrite) {
									t9 = spritePalette[spritePixels[t7 + (u shr 16)].toInt() and 0xff]
									t3 = (t9 and 0xff00ff) * t1 and 0xff00ff.inv()
									t4 = t1 * (t9 and 0xff00) and 0xff0000
									screenPixels!![dstIndex] = color + ((t3 or t4) ushr 8)
								}
								if (depthTest && depthWrite) {
									depthBuffer!![dstIndex] = depth
								}
							}
							u += du
							++dstIndex
							t8++
						}
						v += dv
						u = t5
						dstIndex += dstStep
						t6++
					}
				}
				else -> throw IllegalArgumentException()
			}
		} else if (blendMode == 1) {
			// Transparent copy: index 0 writes neither colour nor depth.
			if (combineMode == 1) {
				t1 = u
				t2 = -h
				while (t2 < 0) {
					t3 = imageWidth * (v shr 16)
					t4 = -w
					while (t4 < 0) {
						if (!depthTest || depth < depthBuffer!![dstIndex]) {
							// The index is read only after the depth test passes, so failed pixels
							// cost no source lookup.
							paletteIndex = spritePixels[t3 + (u shr 16)]
							if (paletteIndex != 0.toByte()) {
								if (colorWrite) {
									screenPixels!![dstIndex] = spritePalette[paletteIndex.toInt() and 0xff]
								}
								if (depthTest && depthWrite) {
									depthBuffer!![dstIndex] = depth
								}
							}
						}
						u += du
						++dstIndex
						t4++
					}
					v += dv
					u = t1
					dstIndex += dstStep
					t2++
				}
			} else {
				when (combineMode) {
					0 -> {
						t1 = u
						// White colour: pure alpha blend by color's top byte, with index 0 skipped
						// for both colour and depth.
						if (color and 0xffffff == 16777215) {
							t2 = color ushr 24
							t3 = 256 - t2
							t4 = -h
							while (t4 < 0) {
								t5 = imageWidth * (v shr 16)
								t6 = -w
								while (t6 < 0) {
									if (!depthTest || depth < depthBuffer!![dstIndex]) {
										paletteIndex = spritePixels[t5 + (u shr 16)]
										if (paletteIndex != 0.toByte()) {
											if (colorWrite) {
												t8 = spritePalette[paletteIndex.toInt() and 0xff]
												t9 = screenPixels!![dstIndex]
												screenPixels!![dstIndex] = ((t8 and 0xff00ff) * t2 + (t9 and 0xff00ff) * t3 and 0xff00ff.inv()) + (t2 * (t8 and 0xff00) + t3 * (t9 and 0xff00) and 0xff0000) shr 8
											}
											if (depthTest && depthWrite) {
												depthBuffer!![dstIndex] = depth
											}
										}
									}
									u += du
									++dstIndex
									t6++
								}
								v += dv
								u = t1
								dstIndex += dstStep
								t4++
							}
						} else {
							t2 = (color and 0xff0000) shr 16
							t3 = (color and 0xff00) shr 8
							t4 = color and 0xff
							t5 = color ushr 24
							t6 = 256 - t5
							t7 = -h
							while (t7 < 0) {
								t8 = imageWidth * (v shr 16)
								t9 = -w
								while (t9 < 0) {
									if (!depthTest || depth < depthBuffer!![dstIndex]) {
										val paletteIndex4 = spritePixels[t8 + (u shr 16)]
										if (paletteIndex4 != 0.toByte()) {
											t11 = spritePalette[paletteIndex4.toInt() and 0xff]
											// Below full alpha the tinted colour is blended with
											// the screen; at full alpha it is written directly.
											if (t5 != 255) {
												if (colorWrite) {
													t12 = t2 * (t11 and 0xff0000) and 0xffffff.inv()
													t13 = t3 * (t11 and 0xff00) and 0xff0000
													t14 = (t11 and 0xff) * t4 and 0xff00
													t11 = (t12 or t13 or t14) ushr 8
													t15 = screenPixels!![dstIndex]
													screenPixels!![dstIndex] = ((t11 and 0xff00ff) * t5 + (t15 and 0xff00ff) * t6 and 0xff00ff.inv()) + (t5 * (t11 and 0xff00) + t6 * (t15 and 0xff00) and 0xff0000) shr 8
												}
											} else if (colorWrite) {
												t12 = t2 * (t11 and 0xff0000) and 0xffffff.inv()
												t13 = t3 * (t11 and 0xff00) and 0xff0000
												t14 = (t11 and 0xff) * t4 and 0xff00
												screenPixels!![dstIndex] = (t12 or t13 or t14) ushr 8
											}
											if (depthTest && depthWrite) {
												depthBuffer!![dstIndex] = depth
											}
										}
									}
									u += du
									++dstIndex
									t9++
								}
								v += dv
								u = t1
								dstIndex += dstStep
								t7++
							}
						}
					}
					// Clamped add; depth is stored for every passing pixel, because this mode has
					// no transparent index.
					3 -> {
						t1 = u
						t2 = color ushr 24
						t3 = 256 - t2
						t4 = -h
						while (t4 < 0) {
							t5 = imageWidth * (v shr 16)
							t6 = -w
							while (t6 < 0) {
								if (!depthTest || depth < depthBuffer!![dstIndex]) {
									if (colorWrite) {
										paletteIndex = spritePixels[t5 + (u shr 16)]
										t8 = if (paletteIndex > 0) spritePalette[paletteIndex.toInt()] else 0
										t9 = color + t8
										t10 = (t8 and 0xff00ff) + (color and 0xff00ff)
										t11 = (t10 and 0x1000100) + (t9 - t10 and 0x10000)
										t11 = t9 - t11 or (t11 - (t11 ushr 8))
										if (t8 == 0 && t2 != 255) {
											t8 = t11
											t11 = screenPixels!![dstIndex]
											t11 = ((t8 and 0xff00ff) * t2 + (t11 and 0xff00ff) * t3 and 0xff00ff.inv()) + (t2 * (t8 and 0xff00) + t3 * (t11 and 0xff00) and 0xff0000) shr 8
										}
										screenPixels!![dstIndex] = t11
									}
									if (depthTest && depthWrite) {
										depthBuffer!![dstIndex] = depth
									}
								}
								u += du
								++dstIndex
								t6++
							}
							v += dv
							u = t1
							dstIndex += dstStep
							t4++
						}
					}
					// Premultiplied mix with index 0 skipped for colour and depth.
					2 -> {
						t1 = color ushr 24
						t2 = 256 - t1
						t3 = (color and 0xff00ff) * t2 and 0xff00ff.inv()
						t4 = (color and 0xff00) * t2 and 0xff0000
						color = (t3 or t4) ushr 8
						t5 = u
						t6 = -h
						while (t6 < 0) {
							t7 = imageWidth * (v shr 16)
							t8 = -w
							while (t8 < 0) {
								if (!depthTest || depth < depthBuffer!![dstIndex]) {
									paletteIndex = spritePixels[t7 + (u shr 16)]
									if (paletteIndex != 0.toByte()) {
										if (colorWrite) {
											t10 = spritePalette[paletteIndex.toInt() and 0xff]
											t3 = (t10 and 0xff00ff) * t1 and 0xff00ff.inv()
											t4 = t1 * (t10 and 0xff00) and 0xff0000
											screenPixels!![dstIndex] = color + ((t3 or t4) ushr 8)
										}
										if (depthTest && depthWrite) {
											depthBuffer!![dstIndex] = depth
										}
									}
								}
								u += du
								++dstIndex
								t8++
							}
							v += dv
							u = t5
							dstIndex += dstStep
							t6++
						}
					}
					else -> throw IllegalArgumentException()
				}
			}
		} else if (blendMode == 2) {
			// Additive modes: each result is added onto the screen with per-channel clamping.
			when (combineMode) {
				0 -> {
					t1 = u
					t2 = (color and 0xff0000) shr 16
					t3 = (color and 0xff00) shr 8
					t4 = color and 0xff
					t5 = -h
					while (t5 < 0) {
						t6 = imageWidth * (v shr 16)
						t7 = -w
						while (t7 < 0) {
							if (!depthTest || depth < depthBuffer!![dstIndex]) {
								val paletteIndex5 = spritePixels[t6 + (u shr 16)]
								if (paletteIndex5 != 0.toByte()) {
									if (colorWrite) {
										t9 = spritePalette[paletteIndex5.toInt() and 0xff]
										t10 = t2 * (t9 and 0xff0000) and 0xffffff.inv()
										t11 = t3 * (t9 and 0xff00) and 0xff0000
										t12 = (t9 and 0xff) * t4 and 0xff00
										t9 = (t10 or t11 or t12) ushr 8
										t13 = screenPixels!![dstIndex]
										t14 = t9 + t13
										t15 = (t9 and 0xff00ff) + (t13 and 0xff00ff)
										t13 = (t15 and 0x1000100) + (t14 - t15 and 0x10000)
										screenPixels!![dstIndex] = t14 - t13 or (t13 - (t13 ushr 8))
									}
									if (depthTest && depthWrite) {
										depthBuffer!![dstIndex] = depth
									}
								}
							}
							u += du
							++dstIndex
							t7++
						}
						v += dv
						u = t1
						dstIndex += dstStep
						t5++
					}
				}
				1 -> {
					t1 = u
					t2 = -h
					while (t2 < 0) {
						t3 = imageWidth * (v shr 16)
						t4 = -w
						while (t4 < 0) {
							if (!depthTest || depth < depthBuffer!![dstIndex]) {
								paletteIndex = spritePixels[t3 + (u shr 16)]
								if (paletteIndex != 0.toByte()) {
									if (colorWrite) {
										t6 = spritePalette[paletteIndex.toInt() and 0xff]
										t7 = screenPixels!![dstIndex]
										t8 = t6 + t7
										t9 = (t6 and 0xff00ff) + (t7 and 0xff00ff)
										t7 = (t9 and 0x1000100) + (t8 - t9 and 0x10000)
										screenPixels!![dstIndex] = t8 - t7 or (t7 - (t7 ushr 8))
									}
									if (depthTest && depthWrite) {
										depthBuffer!![dstIndex] = depth
									}
								}
							}
							u += du
							++dstIndex
							t4++
						}
						v += dv
						u = t1
						dstIndex += dstStep
						t2++
					}
				}
				// Two clamped adds; every passing pixel writes, index 0 included.
				3 -> {
					t1 = u
					t2 = -h
					while (t2 < 0) {
						t3 = imageWidth * (v shr 16)
						t4 = -w
						while (t4 < 0) {
							if (!depthTest || depth < depthBuffer!![dstIndex]) {
								if (colorWrite) {
									paletteIndex = spritePixels[t3 + (u shr 16)]
									t6 = if (paletteIndex > 0) spritePalette[paletteIndex.toInt()] else 0
									t7 = color + t6
									t8 = (t6 and 0xff00ff) + (color and 0xff00ff)
									t9 = (t8 and 0x1000100) + (t7 - t8 and 0x10000)
									t6 = t7 - t9 or (t9 - (t9 ushr 8))
									t9 = screenPixels!![dstIndex]
									t7 = t6 + t9
									t8 = (t6 and 0xff00ff) + (t9 and 0xff00ff)
									t9 = (t8 and 0x1000100) + (t7 - t8 and 0x10000)
									screenPixels!![dstIndex] = t7 - t9 or (t9 - (t9 ushr 8))
								}
								if (depthTest && depthWrite) {
									depthBuffer!![dstIndex] = depth
								}
							}
							u += du
							++dstIndex
							t4++
						}
						v += dv
						u = t1
						dstIndex += dstStep
						t2++
					}
				}
				// Premultiplied mix followed by a clamped add onto the screen.
				2 -> {
					t1 = color ushr 24
					t2 = 256 - t1
					t3 = (color and 0xff00ff) * t2 and 0xff00ff.inv()
					t4 = (color and 0xff00) * t2 and 0xff0000
					color = (t3 or t4) ushr 8
					t5 = u
					t6 = -h
					while (t6 < 0) {
						t7 = imageWidth * (v shr 16)
						t8 = -w
						while (t8 < 0) {
							if (!depthTest || depth < depthBuffer!![dstIndex]) {
								paletteIndex = spritePixels[t7 + (u shr 16)]
								if (paletteIndex != 0.toByte()) {
									if (colorWrite) {
										t10 = spritePalette[paletteIndex.toInt() and 0xff]
										t3 = (t10 and 0xff00ff) * t1 and 0xff00ff.inv()
										t4 = t1 * (t10 and 0xff00) and 0xff0000
										t10 = color + ((t3 or t4) ushr 8)
										t11 = screenPixels!![dstIndex]
										t12 = t10 + t11
										t13 = (t10 and 0xff00ff) + (t11 and 0xff00ff)
										t11 = (t13 and 0x1000100) + (t12 - t13 and 0x10000)
										screenPixels!![dstIndex] = t12 - t11 or (t11 - (t11 ushr 8))
									}
									if (depthTest && depthWrite) {
										depthBuffer!![dstIndex] = depth
									}
								}
							}
							u += du
							++dstIndex
							t8++
						}
						v += dv
						u = t5
						dstIndex += dstStep
						t6++
					}
				}
				else -> throw IllegalArgumentException()
			}
		} else {
			throw IllegalArgumentException()
		}
	}

	/**
	 * Draws the sprite unscaled, but only inside the row spans of a ComponentDimensionSM mask
	 * whose top left sits at maskX, maskY; each mask row gives a start column (rowStartX) and a
	 * width (rowWidth). Palette index 0 is transparent, and colours are copied without blending.
	 * The surface must be a ComponentDimensionSM, or the cast throws ClassCastException.
	 */
	override fun drawWithSurface(
		x: Int,
		y: Int,
		surface: ComponentSurface,
		maskX: Int,
		maskY: Int,
	) {
		var drawY = y
		var drawX = x
		if (toolkit.hasBeenShutdown()) {
			throw IllegalStateException()
		}
		val colourBuffer = toolkit.colourBuffer
		if (colourBuffer == null) {
			return
		}
		val screenPixels = colourBuffer
		drawX += offsetX
		drawY += offsetY
		var srcIndex = 0
		val viewportWidth = toolkit.viewportWidth
		var w = imageWidth
		var h = imageHeight
		var dstStep = viewportWidth - w
		var srcStep = 0
		// Clipping below matches draw, leaving w + srcStep = imageWidth and w + dstStep =
		// viewportWidth for every row.
		var dstIndex = viewportWidth * drawY + drawX
		var t1: Int
		if (drawY < toolkit.clipTop) {
			t1 = toolkit.clipTop - drawY
			h -= t1
			drawY = toolkit.clipTop
			srcIndex += t1 * w
			dstIndex += t1 * viewportWidth
		}
		if (h + drawY > toolkit.clipBottom) {
			h -= h + drawY - toolkit.clipBottom
		}
		if (drawX < toolkit.clipLeft) {
			t1 = toolkit.clipLeft - drawX
			w -= t1
			drawX = toolkit.clipLeft
			srcIndex += t1
			dstIndex += t1
			srcStep += t1
			dstStep += t1
		}
		if (w + drawX > toolkit.clipRight) {
			t1 = w + drawX - toolkit.clipRight
			w -= t1
			srcStep += t1
			dstStep += t1
		}
		if (w <= 0 || h <= 0) {
			return
		}
		val dimensionSM = surface as ComponentDimensionSM
		val rowStartX = dimensionSM.rowStartX
		val rowWidth = dimensionSM.rowWidth
		var startY = drawY
		// Rows above the mask are skipped by moving both indices down; the source moves by whole
		// imageWidth rows, because each clipped row already spans w + srcStep.
		if (maskY > drawY) {
			startY = maskY
			dstIndex += viewportWidth * (maskY - drawY)
			srcIndex += (maskY - drawY) * imageWidth
		}
		// Stops at whichever ends first, the mask's rows or the clipped sprite.
		val endY = Math.min(rowStartX.size + maskY, h + drawY)
		var rowY = startY
		while (rowY < endY) {
			// Mask row start in screen columns.
			val maskRowX = rowStartX[rowY - maskY] + maskX
			var maskRowWidth = rowWidth[rowY - maskY]
			var spanWidth = w
			var skip = 0
			// The sprite starts right of the mask start, so the mask's leading part is unused; if
			// the sprite begins past the span's end, the whole row is skipped.
			if (drawX > maskRowX) {
				skip = drawX - maskRowX
				if (skip >= maskRowWidth) {
					srcIndex += w + srcStep
					dstIndex += w + dstStep
					rowY++
					continue
				}
				maskRowWidth -= skip
			} else {
				// The mask starts at or right of the sprite, so the first skip sprite pixels are
				// passed over, and a skip covering the whole row skips it. For drawX 10, w 20 and
				// a mask span at 15 of width 8, skip is 5 and spanWidth is 15.
				skip = maskRowX - drawX
				if (skip >= w) {
					srcIndex += w + srcStep
					dstIndex += w + dstStep
					rowY++
					continue
				}
				srcIndex += skip
				spanWidth = w - skip
				dstIndex += skip
			}
			skip = 0
			// Draws the shorter of the sprite remainder and the mask span, and skips what is left
			// of the row; in the example above 8 pixels are drawn and skip becomes 7.
			if (spanWidth < maskRowWidth) {
				maskRowWidth = spanWidth
			} else {
				skip = spanWidth - maskRowWidth
			}
			var i = -maskRowWidth
			while (i < 0) {
				val paletteIndex = spritePixels[srcIndex++]
				if (paletteIndex != 0.toByte()) {
					screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
				} else {
					++dstIndex
				}
				i++
			}
			// Adding the trailing skip and both steps puts the indices at the first clipped column
			// of the next row.
			srcIndex += skip + srcStep
			dstIndex += skip + dstStep
			rowY++
		}
	}

	/**
	 * Draws the sprite through an affine mapping held in inherited fields. uBase and vBase give a
	 * row's source position in 12-bit fixed point, dudx and dvdx its change per screen column,
	 * dudy and dvdy per row, and uOffsetX and vOffsetX a per-row start offset. drawHeight and
	 * drawWidth hold negated counts, pixelOffset the current row's first screen index and
	 * viewportStride the row stride. Branching on the signs of dudx and dvdx lets each case clip
	 * its column range once per row by division instead of testing every pixel, and each surviving
	 * pixel goes to blendPixel.
	 */
	override fun drawAffineTransformed(
		combineMode: Int,
		blendMode: Int,
	) {
		val colourBuffer = toolkit.colourBuffer
		if (colourBuffer == null) {
			return
		}
		val screenPixels = colourBuffer
		var row: Int
		var dstIndex: Int
		var u: Int
		var v: Int
		var col: Int
		var steps: Int
		var srcIndex: Int
		var writeIndex: Int
		// With dudx and dvdx both 0, every pixel of a row samples the same source pixel, so the
		// bounds test happens once per row.
		if (dudx == 0) {
			if (dvdx == 0) {
				row = drawHeight
				while (row < 0) {
					dstIndex = pixelOffset
					u = uBase
					v = vBase
					col = drawWidth
					// A row whose sample falls outside the image is left undrawn; the empty branch
					// is the skip.
					if (u < 0 || v < 0 || u - (imageWidth shl 12) >= 0 || v - (imageHeight shl 12) >= 0) {
					} else {
						while (col < 0) {
							srcIndex = (u shr 12) + (v shr 12) * imageWidth
							writeIndex = dstIndex++
							blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
							++col
						}
					}
					// pixelOffset is a field, so this advance outlasts the call; it, and uBase or
					// vBase in the other branches, must be set again before the next draw.
					pixelOffset += viewportStride
					++row
				}
			} else if (dvdx < 0) {
				// Only v moves along the row, and downward. u is tested once; the row start then
				// moves past columns where v is at or beyond the bottom edge, and col is capped at
				// the columns left before v turns negative.
				row = drawHeight
				while (row < 0) {
					dstIndex = pixelOffset
					u = uBase
					v = vBase + vOffsetX
					col = drawWidth
					if (u < 0 || u - (imageWidth shl 12) >= 0) {
					} else {
						steps = v - (imageHeight shl 12)
						if (steps >= 0) {
							// Example: imageHeight 10 gives a limit of 40960. With v = 41000 and
							// dvdx = -4096, steps = (-4096 - 40) / -4096 = 1, so one column is
							// skipped and v becomes 36904.
							steps = (dvdx - steps) / dvdx
							col += steps
							v += steps * dvdx
							dstIndex += steps
						}
						// Columns left before v drops below 0, as a negative count: (36904 + 4096)
						// / -4096 = -10, ten columns. col takes the larger value, which is the
						// shorter run.
						steps = (v - dvdx) / dvdx
						if (steps > col) {
							col = steps
						}
						while (col < 0) {
							srcIndex = (u shr 12) + (v shr 12) * imageWidth
							writeIndex = dstIndex++
							blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
							v += dvdx
							++col
						}
					}
					pixelOffset += viewportStride
					++row
					uBase += dudy
				}
			} else {
				row = drawHeight
				while (row < 0) {
					dstIndex = pixelOffset
					u = uBase
					v = vBase + vOffsetX
					col = drawWidth
					if (u < 0 || u - (imageWidth shl 12) >= 0) {
					} else {
						// With v rising, columns are skipped while v is negative, ceil(-v / dvdx)
						// of them: v = -5000 and dvdx = 4096 give 9095 / 4096 = 2, moving v to
						// 3192.
						if (v < 0) {
							steps = (dvdx - 1 - v) / dvdx
							col += steps
							v += steps * dvdx
							dstIndex += steps
						}
						// col is then capped where v reaches the bottom edge. With a limit of
						// 40960, (3192 + 1 - 40960 - 4096) / 4096 = -10, so ten columns, the last
						// at v = 40056.
						steps = (v + 1 - (imageHeight shl 12) - dvdx) / dvdx
						if (steps > col) {
							col = steps
						}
						while (col < 0) {
							srcIndex = (u shr 12) + (v shr 12) * imageWidth
							writeIndex = dstIndex++
							blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
							v += dvdx
							++col
						}
					}
					pixelOffset += viewportStride
					++row
					uBase += dudy
				}
			}
		} else if (dudx < 0) {
			// Non-zero dudx cases are handled in two helpers, split on its sign.
			drawScaledRowNegX(screenPixels, combineMode, blendMode)
		} else {
			drawScaledRowPosX(screenPixels, combineMode, blendMode)
		}
	}

	/**
	 * Affine rows for dudx below zero, branching again on the sign of dvdx. Each row starts from
	 * uBase + uOffsetX, skips columns where u is at or beyond the right edge and caps col before u
	 * turns negative, then applies the matching test for v. Every skip moves u, v and dstIndex
	 * together, so the sample stays aligned with its screen column. Shares and advances the same
	 * inherited row state as drawAffineTransformed.
	 */
	private fun drawScaledRowNegX(
		screenPixels: IntArray,
		combineMode: Int,
		blendMode: Int,
	) {
		var row: Int
		var dstIndex: Int
		var u: Int
		var v: Int
		var col: Int
		var steps: Int
		var srcIndex: Int
		var writeIndex: Int
		if (dvdx == 0) {
			row = drawHeight
			while (row < 0) {
				dstIndex = pixelOffset
				u = uBase + uOffsetX
				v = vBase
				col = drawWidth
				// With dvdx 0, v is fixed for the row and tested once.
				if (v < 0 || v - (imageHeight shl 12) >= 0) {
				} else {
					// Same arithmetic as the falling-v case in drawAffineTransformed, applied to u
					// against imageWidth.
					steps = u - (imageWidth shl 12)
					if (steps >= 0) {
						steps = (dudx - steps) / dudx
						col += steps
						u += steps * dudx
						dstIndex += steps
					}
					steps = (u - dudx) / dudx
					if (steps > col) {
						col = steps
					}
					while (col < 0) {
						srcIndex = (u shr 12) + (v shr 12) * imageWidth
						writeIndex = dstIndex++
						blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
						u += dudx
						++col
					}
				}
				pixelOffset += viewportStride
				++row
				vBase += dvdy
			}
		} else if (dvdx < 0) {
			row = drawHeight
			while (row < 0) {
				dstIndex = pixelOffset
				u = uBase + uOffsetX
				v = vBase + vOffsetX
				col = drawWidth
				steps = u - (imageWidth shl 12)
				// The u clip runs first and the v clip second, and each can only shrink the range,
				// so the result is the columns where both stay inside the image.
				if (steps >= 0) {
					steps = (dudx - steps) / dudx
					col += steps
					u += steps * dudx
					v += steps * dvdx
					dstIndex += steps
				}
				steps = (u - dudx) / dudx
				if (steps > col) {
					col = steps
				}
				steps = v - (imageHeight shl 12)
				if (steps >= 0) {
					steps = (dvdx - steps) / dvdx
					col += steps
					u += steps * dudx
					v += steps * dvdx
					dstIndex += steps
				}
				steps = (v - dvdx) / dvdx
				if (steps > col) {
					col = steps
				}
				while (col < 0) {
					srcIndex = (u shr 12) + (v shr 12) * imageWidth
					writeIndex = dstIndex++
					blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
					u += dudx
					v += dvdx
					++col
				}
				pixelOffset += viewportStride
				++row
				uBase += dudy
				vBase += dvdy
			}
		} else {
			// u falls while v rises: the right-edge skip for u is followed by the negative-v skip
			// and the bottom-edge cap for v.
			row = drawHeight
			while (row < 0) {
				dstIndex = pixelOffset
				u = uBase + uOffsetX
				v = vBase + vOffsetX
				col = drawWidth
				steps = u - (imageWidth shl 12)
				if (steps >= 0) {
					steps = (dudx - steps) / dudx
					col += steps
					u += steps * dudx
					v += steps * dvdx
					dstIndex += steps
				}
				steps = (u - dudx) / dudx
				if (steps > col) {
					col = steps
				}
				if (v < 0) {
					steps = (dvdx - 1 - v) / dvdx
					col += steps
					u += steps * dudx
					v += steps * dvdx
					dstIndex += steps
				}
				steps = (v + 1 - (imageHeight shl 12) - dvdx) / dvdx
				if (steps > col) {
					col = steps
				}
				while (col < 0) {
					srcIndex = (u shr 12) + (v shr 12) * imageWidth
					writeIndex = dstIndex++
					blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
					u += dudx
					v += dvdx
					++col
				}
				pixelOffset += viewportStride
				++row
				uBase += dudy
				vBase += dvdy
			}
		}
	}

	/**
	 * Affine rows for dudx above zero. Each row skips columns while u is negative and caps col
	 * where u reaches the right edge, then clips v by the sign of dvdx exactly as the other helper
	 * does. It advances pixelOffset, uBase and vBase in place in the same way.
	 */
	private fun drawScaledRowPosX(
		screenPixels: IntArray,
		combineMode: Int,
		blendMode: Int,
	) {
		var row: Int
		var dstIndex: Int
		var u: Int
		var v: Int
		var col: Int
		var steps: Int
		var srcIndex: Int
		var writeIndex: Int
		// v is fixed for the row and tested once; only u is clipped, by ceil(-u / dudx) at the
		// left and by the edge cap at the right.
		if (dvdx == 0) {
			row = drawHeight
			while (row < 0) {
				dstIndex = pixelOffset
				u = uBase + uOffsetX
				v = vBase
				col = drawWidth
				if (v < 0 || v - (imageHeight shl 12) >= 0) {
				} else {
					if (u < 0) {
						steps = (dudx - 1 - u) / dudx
						col += steps
						u += steps * dudx
						dstIndex += steps
					}
					steps = (u + 1 - (imageWidth shl 12) - dudx) / dudx
					if (steps > col) {
						col = steps
					}
					while (col < 0) {
						srcIndex = (u shr 12) + (v shr 12) * imageWidth
						writeIndex = dstIndex++
						blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
						u += dudx
						++col
					}
				}
				pixelOffset += viewportStride
				++row
				vBase += dvdy
			}
		} else if (dvdx < 0) {
			// u rises while v falls, so the u left skip is combined with the v bottom skip and the
			// cap before v goes negative.
			row = drawHeight
			while (row < 0) {
				dstIndex = pixelOffset
				u = uBase + uOffsetX
				v = vBase + vOffsetX
				col = drawWidth
				if (u < 0) {
					steps = (dudx - 1 - u) / dudx
					col += steps
					u += steps * dudx
					v += steps * dvdx
					dstIndex += steps
				}
				steps = (u + 1 - (imageWidth shl 12) - dudx) / dudx
				if (steps > col) {
					col = steps
				}
				steps = v - (imageHeight shl 12)
				if (steps >= 0) {
					steps = (dvdx - steps) / dvdx
					col += steps
					u += steps * dudx
					v += steps * dvdx
					dstIndex += steps
				}
				steps = (v - dvdx) / dvdx
				if (steps > col) {
					col = steps
				}
				while (col < 0) {
					srcIndex = (u shr 12) + (v shr 12) * imageWidth
					writeIndex = dstIndex++
					blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
					u += dudx
					v += dvdx
					++col
				}
				pixelOffset += viewportStride
				++row
				uBase += dudy
				vBase += dvdy
			}
		} else {
			// Both coordinates rise, so both get the negative-start skip and the far-edge cap.
			row = drawHeight
			while (row < 0) {
				dstIndex = pixelOffset
				u = uBase + uOffsetX
				v = vBase + vOffsetX
				col = drawWidth
				if (u < 0) {
					steps = (dudx - 1 - u) / dudx
					col += steps
					u += steps * dudx
					v += steps * dvdx
					dstIndex += steps
				}
				steps = (u + 1 - (imageWidth shl 12) - dudx) / dudx
				if (steps > col) {
					col = steps
				}
				if (v < 0) {
					steps = (dvdx - 1 - v) / dvdx
					col += steps
					u += steps * dudx
					v += steps * dvdx
					dstIndex += steps
				}
				steps = (v + 1 - (imageHeight shl 12) - dvdx) / dvdx
				if (steps > col) {
					col = steps
				}
				while (col < 0) {
					srcIndex = (u shr 12) + (v shr 12) * imageWidth
					writeIndex = dstIndex++
					blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
					u += dudx
					v += dvdx
					++col
				}
				pixelOffset += viewportStride
				++row
				uBase += dudy
				vBase += dvdy
			}
		}
	}

	/**
	 * Writes one affine-sampled pixel, taking its settings from inherited fields rather than
	 * arguments: colorRed, colorGreen and colorBlue for tints, colorAlpha and colorInverseAlpha
	 * for blends, blendColor for the add and the white test, and overlayPrecomputed as the
	 * premultiplied colour for combineMode 2. Those fields must hold values for the current colour
	 * before the affine draw starts. The per-channel formulas are the same ones used in the row
	 * loops above.
	 */
	private fun blendPixel(
		screenPixels: IntArray,
		dstIndex: Int,
		srcIndex: Int,
		combineMode: Int,
		blendMode: Int,
	) {
		var srcPixel = 0
		var t1 = 0
		var t2 = 0
		var t3 = 0
		var t4 = 0
		var t5 = 0
		var t6 = 0
		var t7 = 0
		val paletteIndex = spritePixels[srcIndex]
		when (blendMode) {
			0 -> when (combineMode) {
				0 -> {
					// Tint by the colour factors, as in the box draw.
					srcPixel = spritePalette[paletteIndex.toInt() and 0xff]
					t1 = colorRed * (srcPixel and 0xff0000) and 0xffffff.inv()
					t2 = (srcPixel and 0xff00) * colorGreen and 0xff0000
					t3 = (srcPixel and 0xff) * colorBlue and 0xff00
					screenPixels[dstIndex] = (t1 or t2 or t3) ushr 8
				}
				1 -> screenPixels[dstIndex] = spritePalette[paletteIndex.toInt() and 0xff]
				3 -> {
					srcPixel = spritePalette[paletteIndex.toInt() and 0xff]
					t1 = blendColor
					t2 = srcPixel + t1
					t3 = (srcPixel and 0xff00ff) + (t1 and 0xff00ff)
					t4 = (t3 and 0x1000100) + (t2 - t3 and 0x10000)
					screenPixels[dstIndex] = t2 - t4 or (t4 - (t4 ushr 8))
				}
				2 -> {
					srcPixel = spritePalette[paletteIndex.toInt() and 0xff]
					t1 = (srcPixel and 0xff00ff) * colorAlpha and 0xff00ff.inv()
					t2 = (srcPixel and 0xff00) * colorAlpha and 0xff0000
					// The palette colour weighted by colorAlpha plus overlayPrecomputed, which
					// stands for the colour side of the mix.
					screenPixels[dstIndex] = (t1 or t2 ushr 8) + overlayPrecomputed
				}
				else -> throw IllegalArgumentException()
			}
			1 -> when (combineMode) {
				// Index 0 is transparent here. A white blendColor blends by its own alpha byte;
				// any other colour tints first and then blends by colorAlpha, or only tints at
				// full alpha.
				0 -> if (paletteIndex != 0.toByte()) {
					srcPixel = spritePalette[paletteIndex.toInt() and 0xff]
					if (blendColor and 0xffffff == 16777215) {
						t1 = blendColor ushr 24
						t2 = 256 - t1
						t3 = screenPixels[dstIndex]
						screenPixels[dstIndex] = ((srcPixel and 0xff00ff) * t1 + (t3 and 0xff00ff) * t2 and 0xff00ff.inv()) + (t1 * (srcPixel and 0xff00) + t2 * (t3 and 0xff00) and 0xff0000) shr 8
					} else if (colorAlpha != 255) {
						t1 = colorRed * (srcPixel and 0xff0000) and 0xffffff.inv()
						t2 = (srcPixel and 0xff00) * colorGreen and 0xff0000
						t3 = (srcPixel and 0xff) * colorBlue and 0xff00
						srcPixel = (t1 or t2 or t3) ushr 8
						t4 = screenPixels[dstIndex]
						screenPixels[dstIndex] = ((srcPixel and 0xff00ff) * colorAlpha + (t4 and 0xff00ff) * colorInverseAlpha and 0xff00ff.inv()) + ((srcPixel and 0xff00) * colorAlpha + (t4 and 0xff00) * colorInverseAlpha and 0xff0000) shr 8
					} else {
						t1 = colorRed * (srcPixel and 0xff0000) and 0xffffff.inv()
						t2 = (srcPixel and 0xff00) * colorGreen and 0xff0000
						t3 = (srcPixel and 0xff) * colorBlue and 0xff00
						screenPixels[dstIndex] = (t1 or t2 or t3) ushr 8
					}
				}
				1 -> if (paletteIndex != 0.toByte()) {
					screenPixels[dstIndex] = spritePalette[paletteIndex.toInt() and 0xff]
				}
				3 -> {
					// combineMode 3 writes even for index 0, adding blendColor to 0 and, below
					// full alpha, blending that sum with the screen.
					srcPixel = if (paletteIndex > 0) spritePalette[paletteIndex.toInt()] else 0
					t1 = blendColor
					t2 = srcPixel + t1
					t3 = (srcPixel and 0xff00ff) + (t1 and 0xff00ff)
					t4 = (t3 and 0x1000100) + (t2 - t3 and 0x10000)
					t4 = t2 - t4 or (t4 - (t4 ushr 8))
					if (srcPixel == 0 && colorAlpha != 255) {
						srcPixel = t4
						t4 = screenPixels[dstIndex]
						t4 = ((srcPixel and 0xff00ff) * colorAlpha + (t4 and 0xff00ff) * colorInverseAlpha and 0xff00ff.inv()) + ((srcPixel and 0xff00) * colorAlpha + (t4 and 0xff00) * colorInverseAlpha and 0xff0000) shr 8
					}
					screenPixels[dstIndex] = t4
				}
				2 -> if (paletteIndex != 0.toByte()) {
					srcPixel = spritePalette[paletteIndex.toInt() and 0xff]
					t1 = (srcPixel and 0xff00ff) * colorAlpha and 0xff00ff.inv()
					t2 = (srcPixel and 0xff00) * colorAlpha and 0xff0000
					screenPixels[dstIndex] = (t1 or t2 ushr 8) + overlayPrecomputed
				}
				else -> throw IllegalArgumentException()
			}
			// The additive blendMode: each computed colour is added onto the screen with
			// per-channel clamping, and index 0 is skipped except in combineMode 3.
			2 -> when (combineMode) {
				0 -> if (paletteIndex != 0.toByte()) {
					srcPixel = spritePalette[paletteIndex.toInt() and 0xff]
					t1 = colorRed * (srcPixel and 0xff0000) and 0xffffff.inv()
					t2 = (srcPixel and 0xff00) * colorGreen and 0xff0000
					t3 = (srcPixel and 0xff) * colorBlue and 0xff00
					srcPixel = (t1 or t2 or t3) ushr 8
					t4 = screenPixels[dstIndex]
					t5 = srcPixel + t4
					t6 = (srcPixel and 0xff00ff) + (t4 and 0xff00ff)
					t4 = (t6 and 0x1000100) + (t5 - t6 and 0x10000)
					screenPixels[dstIndex] = t5 - t4 or (t4 - (t4 ushr 8))
				}
				1 -> if (paletteIndex != 0.toByte()) {
					srcPixel = spritePalette[paletteIndex.toInt() and 0xff]
					t1 = screenPixels[dstIndex]
					t2 = srcPixel + t1
					t3 = (srcPixel and 0xff00ff) + (t1 and 0xff00ff)
					t1 = (t3 and 0x1000100) + (t2 - t3 and 0x10000)
					screenPixels[dstIndex] = t2 - t1 or (t1 - (t1 ushr 8))
				}
				2 -> if (paletteIndex != 0.toByte()) {
					srcPixel = spritePalette[paletteIndex.toInt() and 0xff]
					t1 = (srcPixel and 0xff00ff) * colorAlpha and 0xff00ff.inv()
					t2 = (srcPixel and 0xff00) * colorAlpha and 0xff0000
					srcPixel = (t1 or t2 ushr 8) + overlayPrecomputed
					t3 = screenPixels[dstIndex]
					t4 = srcPixel + t3
					t5 = (srcPixel and 0xff00ff) + (t3 and 0xff00ff)
					t3 = (t5 and 0x1000100) + (t4 - t5 and 0x10000)
					screenPixels[dstIndex] = t4 - t3 or (t3 - (t3 ushr 8))
				}
				3 -> {
					srcPixel = if (paletteIndex > 0) spritePalette[paletteIndex.toInt()] else 0
					t1 = blendColor
					t2 = srcPixel + t1
					t3 = (srcPixel and 0xff00ff) + (t1 and 0xff00ff)
					t4 = (t3 and 0x1000100) + (t2 - t3 and 0x10000)
					srcPixel = t2 - t4 or (t4 - (t4 ushr 8))
					t4 = screenPixels[dstIndex]
					t2 = srcPixel + t4
					t3 = (srcPixel and 0xff00ff) + (t4 and 0xff00ff)
					t4 = (t3 and 0x1000100) + (t2 - t3 and 0x10000)
					screenPixels[dstIndex] = t2 - t4 or (t4 - (t4 ushr 8))
				}
			}
			else -> throw IllegalArgumentException()
		}
	}

	/**
	 * Affine draw as in drawAffineTransformed, cut further to per-row mask spans given by
	 * rowStartX and rowWidth. The mask row for a screen row is row + maskY, where row counts up
	 * from drawHeight; rows before mask row 0 are passed over, and the first row past the mask's
	 * end ends the draw. Mask columns are rowStartX minus maskX, measured from the row's first
	 * screen pixel. Palette colours are copied with index 0 transparent, and no combine or blend
	 * mode applies.
	 */
	override fun drawMasked(
		rowStartX: IntArray,
		rowWidth: IntArray,
		maskX: Int,
		maskY: Int,
	) {
		val colourBuffer = toolkit.colourBuffer ?: return
		val screenPixels = colourBuffer
		var row: Int
		var maskRow: Int
		var dstIndex: Int
		var u: Int
		var v: Int
		var col: Int
		var steps: Int
		var maskRowX: Int
		var maskSpan: Int
		var skip: Int
		var paletteIndex: Byte
		if (dudx == 0) {
			if (dvdx == 0) {
				row = drawHeight
				while (row < 0) {
					maskRow = row + maskY
					// Mask rows only increase, so reaching the end returns at once, leaving
					// pixelOffset and the bases at that row.
					if (maskRow >= 0) {
						if (maskRow >= rowStartX.size) {
							return
						}
						dstIndex = pixelOffset
						u = uBase
						v = vBase
						col = drawWidth
						if (u < 0 || v < 0 || u - (imageWidth shl 12) >= 0 || v - (imageHeight shl 12) >= 0) {
						} else {
							// skip compares the mask start with where edge clipping left dstIndex,
							// both relative to pixelOffset. A positive skip moves the start right
							// and steps u and v with it; otherwise the overlap shortens maskSpan.
							// Example: dstIndex at column 4 and a mask of start 2, width 10 give
							// skip = -2 and maskSpan -8, so at most 8 pixels, columns 4 to 11.
							maskRowX = rowStartX[maskRow] - maskX
							maskSpan = -rowWidth[maskRow]
							skip = maskRowX - (dstIndex - pixelOffset)
							if (skip > 0) {
								dstIndex += skip
								col += skip
								u += skip * dudx
								v += skip * dvdx
							} else {
								maskSpan -= skip
							}
							// col and maskSpan are negative counts, so the larger one is the
							// shorter run.
							if (col < maskSpan) {
								col = maskSpan
							}
							while (col < 0) {
								paletteIndex = spritePixels[(u shr 12) + (v shr 12) * imageWidth]
								if (paletteIndex != 0.toByte()) {
									screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
								} else {
									++dstIndex
								}
								++col
							}
						}
					}
					pixelOffset += viewportStride
					++row
				}
			} else if (dvdx < 0) {
				// v falls along the row: the bottom-edge skip and the cap before v goes negative
				// run before the mask cut, so the mask only trims what the image clip left.
				row = drawHeight
				while (row < 0) {
					maskRow = row + maskY
					if (maskRow >= 0) {
						if (maskRow >= rowStartX.size) {
							return
						}
						dstIndex = pixelOffset
						u = uBase
						v = vBase + vOffsetX
						col = drawWidth
						if (u < 0 || u - (imageWidth shl 12) >= 0) {
						} else {
							steps = v - (imageHeight shl 12)
							if (steps >= 0) {
								steps = (dvdx - steps) / dvdx
								col += steps
								v += steps * dvdx
								dstIndex += steps
							}
							steps = (v - dvdx) / dvdx
							if (steps > col) {
								col = steps
							}
							maskRowX = rowStartX[maskRow] - maskX
							maskSpan = -rowWidth[maskRow]
							skip = maskRowX - (dstIndex - pixelOffset)
							if (skip > 0) {
								dstIndex += skip
								col += skip
								u += skip * dudx
								v += skip * dvdx
							} else {
								maskSpan -= skip
							}
							if (col < maskSpan) {
								col = maskSpan
							}
							while (col < 0) {
								paletteIndex = spritePixels[(u shr 12) + (v shr 12) * imageWidth]
								if (paletteIndex != 0.toByte()) {
									screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
								} else {
									++dstIndex
								}
								v += dvdx
								++col
							}
						}
					}
					pixelOffset += viewportStride
					++row
					uBase += dudy
				}
			} else {
				// v rises along the row: the negative-v skip and the bottom cap come first, then
				// the mask cut.
				row = drawHeight
				while (row < 0) {
					maskRow = row + maskY
					if (maskRow >= 0) {
						if (maskRow >= rowStartX.size) {
							return
						}
						dstIndex = pixelOffset
						u = uBase
						v = vBase + vOffsetX
						col = drawWidth
						if (u < 0 || u - (imageWidth shl 12) >= 0) {
						} else {
							if (v < 0) {
								steps = (dvdx - 1 - v) / dvdx
								col += steps
								v += steps * dvdx
								dstIndex += steps
							}
							steps = (v + 1 - (imageHeight shl 12) - dvdx) / dvdx
							if (steps > col) {
								col = steps
							}
							maskRowX = rowStartX[maskRow] - maskX
							maskSpan = -rowWidth[maskRow]
							skip = maskRowX - (dstIndex - pixelOffset)
							if (skip > 0) {
								dstIndex += skip
								col += skip
								u += skip * dudx
								v += skip * dvdx
							} else {
								maskSpan -= skip
							}
							if (col < maskSpan) {
								col = maskSpan
							}
							while (col < 0) {
								paletteIndex = spritePixels[(u shr 12) + (v shr 12) * imageWidth]
								if (paletteIndex != 0.toByte()) {
									screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
								} else {
									++dstIndex
								}
								v += dvdx
								++col
							}
						}
					}
					pixelOffset += viewportStride
					++row
					uBase += dudy
				}
			}
		} else if (dudx < 0) {
			drawMaskedScaledRowNegX(screenPixels, rowStartX, rowWidth, maskX, maskY)
		} else {
			drawMaskedScaledRowPosX(screenPixels, rowStartX, rowWidth, maskX, maskY)
		}
	}

	/**
	 * Masked affine rows for dudx below zero: the same u and v edge clipping as drawScaledRowNegX,
	 * followed by the same mask span cut as drawMasked, with palette colours copied and index 0
	 * transparent.
	 */
	private fun drawMaskedScaledRowNegX(
		screenPixels: IntArray,
		rowStartX: IntArray,
		rowWidth: IntArray,
		maskX: Int,
		maskY: Int,
	) {
		var row: Int
		var maskRow: Int
		var dstIndex: Int
		var u: Int
		var v: Int
		var col: Int
		var steps: Int
		var maskRowX: Int
		var maskSpan: Int
		var skip: Int
		var paletteIndex: Byte
		if (dvdx == 0) {
			row = drawHeight
			while (row < 0) {
				maskRow = row + maskY
				if (maskRow >= 0) {
					if (maskRow >= rowStartX.size) {
						return
					}
					dstIndex = pixelOffset
					u = uBase + uOffsetX
					v = vBase
					col = drawWidth
					// v is fixed for the row; u is clipped from the right edge, then the mask span
					// is applied.
					if (v < 0 || v - (imageHeight shl 12) >= 0) {
					} else {
						steps = u - (imageWidth shl 12)
						if (steps >= 0) {
							steps = (dudx - steps) / dudx
							col += steps
							u += steps * dudx
							dstIndex += steps
						}
						steps = (u - dudx) / dudx
						if (steps > col) {
							col = steps
						}
						maskRowX = rowStartX[maskRow] - maskX
						maskSpan = -rowWidth[maskRow]
						skip = maskRowX - (dstIndex - pixelOffset)
						if (skip > 0) {
							dstIndex += skip
							col += skip
							u += skip * dudx
							v += skip * dvdx
						} else {
							maskSpan -= skip
						}
						if (col < maskSpan) {
							col = maskSpan
						}
						while (col < 0) {
							paletteIndex = spritePixels[(u shr 12) + (v shr 12) * imageWidth]
							if (paletteIndex != 0.toByte()) {
								screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
							} else {
								++dstIndex
							}
							u += dudx
							++col
						}
					}
				}
				pixelOffset += viewportStride
				++row
				vBase += dvdy
			}
		} else if (dvdx < 0) {
			row = drawHeight
			while (row < 0) {
				maskRow = row + maskY
				if (maskRow >= 0) {
					if (maskRow >= rowStartX.size) {
						return
					}
					dstIndex = pixelOffset
					u = uBase + uOffsetX
					v = vBase + vOffsetX
					col = drawWidth
					// Image clipping for u, then for v, then the mask: each stage can only shorten
					// col or move the start right.
					steps = u - (imageWidth shl 12)
					if (steps >= 0) {
						steps = (dudx - steps) / dudx
						col += steps
						u += steps * dudx
						v += steps * dvdx
						dstIndex += steps
					}
					steps = (u - dudx) / dudx
					if (steps > col) {
						col = steps
					}
					steps = v - (imageHeight shl 12)
					if (steps >= 0) {
						steps = (dvdx - steps) / dvdx
						col += steps
						u += steps * dudx
						v += steps * dvdx
						dstIndex += steps
					}
					steps = (v - dvdx) / dvdx
					if (steps > col) {
						col = steps
					}
					maskRowX = rowStartX[maskRow] - maskX
					maskSpan = -rowWidth[maskRow]
					skip = maskRowX - (dstIndex - pixelOffset)
					if (skip > 0) {
						dstIndex += skip
						col += skip
						u += skip * dudx
						v += skip * dvdx
					} else {
						maskSpan -= skip
					}
					if (col < maskSpan) {
						col = maskSpan
					}
					while (col < 0) {
						paletteIndex = spritePixels[(u shr 12) + (v shr 12) * imageWidth]
						if (paletteIndex != 0.toByte()) {
							screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
						} else {
							++dstIndex
						}
						u += dudx
						v += dvdx
						++col
					}
				}
				pixelOffset += viewportStride
				++row
				uBase += dudy
				vBase += dvdy
			}
		} else {
			row = drawHeight
			while (row < 0) {
				maskRow = row + maskY
				if (maskRow >= 0) {
					if (maskRow >= rowStartX.size) {
						return
					}
					dstIndex = pixelOffset
					u = uBase + uOffsetX
					v = vBase + vOffsetX
					col = drawWidth
					// u falls and v rises; the image clips run in the same order as in
					// drawScaledRowNegX.
					steps = u - (imageWidth shl 12)
					if (steps >= 0) {
						steps = (dudx - steps) / dudx
						col += steps
						u += steps * dudx
						v += steps * dvdx
						dstIndex += steps
					}
					steps = (u - dudx) / dudx
					if (steps > col) {
						col = steps
					}
					if (v < 0) {
						steps = (dvdx - 1 - v) / dvdx
						col += steps
						u += steps * dudx
						v += steps * dvdx
						dstIndex += steps
					}
					steps = (v + 1 - (imageHeight shl 12) - dvdx) / dvdx
					if (steps > col) {
						col = steps
					}
					maskRowX = rowStartX[maskRow] - maskX
					maskSpan = -rowWidth[maskRow]
					skip = maskRowX - (dstIndex - pixelOffset)
					if (skip > 0) {
						dstIndex += skip
						col += skip
						u += skip * dudx
						v += skip * dvdx
					} else {
						maskSpan -= skip
					}
					if (col < maskSpan) {
						col = maskSpan
					}
					while (col < 0) {
						paletteIndex = spritePixels[(u shr 12) + (v shr 12) * imageWidth]
						if (paletteIndex != 0.toByte()) {
							screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
						} else {
							++dstIndex
						}
						u += dudx
						v += dvdx
						++col
					}
				}
				pixelOffset += viewportStride
				++row
				uBase += dudy
				vBase += dvdy
			}
		}
	}

	/**
	 * Masked affine rows for dudx above zero: the edge clipping of drawScaledRowPosX followed by
	 * the mask span cut of drawMasked. It ends early, like drawMasked, once the mask rows run out.
	 */
	private fun drawMaskedScaledRowPosX(
		screenPixels: IntArray,
		rowStartX: IntArray,
		rowWidth: IntArray,
		maskX: Int,
		maskY: Int,
	) {
		var row: Int
		var maskRow: Int
		var dstIndex: Int
		var u: Int
		var v: Int
		var col: Int
		var steps: Int
		var maskRowX: Int
		var maskSpan: Int
		var skip: Int
		var paletteIndex: Byte
		if (dvdx == 0) {
			row = drawHeight
			while (row < 0) {
				maskRow = row + maskY
				if (maskRow >= 0) {
					if (maskRow >= rowStartX.size) {
						return
					}
					dstIndex = pixelOffset
					u = uBase + uOffsetX
					v = vBase
					col = drawWidth
					if (v < 0 || v - (imageHeight shl 12) >= 0) {
					} else {
						// ceil(-u / dudx) columns are skipped so the first sample lies at u >= 0;
						// the right-edge cap follows before the mask is applied.
						if (u < 0) {
							steps = (dudx - 1 - u) / dudx
							col += steps
							u += steps * dudx
							dstIndex += steps
						}
						steps = (u + 1 - (imageWidth shl 12) - dudx) / dudx
						if (steps > col) {
							col = steps
						}
						maskRowX = rowStartX[maskRow] - maskX
						maskSpan = -rowWidth[maskRow]
						skip = maskRowX - (dstIndex - pixelOffset)
						if (skip > 0) {
							dstIndex += skip
							col += skip
							u += skip * dudx
							v += skip * dvdx
						} else {
							maskSpan -= skip
						}
						if (col < maskSpan) {
							col = maskSpan
						}
						while (col < 0) {
							paletteIndex = spritePixels[(u shr 12) + (v shr 12) * imageWidth]
							if (paletteIndex != 0.toByte()) {
								screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
							} else {
								++dstIndex
							}
							u += dudx
							++col
						}
					}
				}
				pixelOffset += viewportStride
				++row
				uBase += dudy
				vBase += dvdy
			}
		} else if (dvdx < 0) {
			row = drawHeight
			while (row < 0) {
				maskRow = row + maskY
				if (maskRow >= 0) {
					if (maskRow >= rowStartX.size) {
						return
					}
					dstIndex = pixelOffset
					u = uBase + uOffsetX
					v = vBase + vOffsetX
					col = drawWidth
					// u rises and v falls: the left skip and right cap for u come first, then the
					// bottom skip and the cap before v turns negative.
					if (u < 0) {
						steps = (dudx - 1 - u) / dudx
						col += steps
						u += steps * dudx
						v += steps * dvdx
						dstIndex += steps
					}
					steps = (u + 1 - (imageWidth shl 12) - dudx) / dudx
					if (steps > col) {
						col = steps
					}
					steps = v - (imageHeight shl 12)
					if (steps >= 0) {
						steps = (dvdx - steps) / dvdx
						col += steps
						u += steps * dudx
						v += steps * dvdx
						dstIndex += steps
					}
					steps = (v - dvdx) / dvdx
					if (steps > col) {
						col = steps
					}
					maskRowX = rowStartX[maskRow] - maskX
					maskSpan = -rowWidth[maskRow]
					skip = maskRowX - (dstIndex - pixelOffset)
					if (skip > 0) {
						dstIndex += skip
						col += skip
						u += skip * dudx
						v += skip * dvdx
					} else {
						maskSpan -= skip
					}
					if (col < maskSpan) {
						col = maskSpan
					}
					while (col < 0) {
						paletteIndex = spritePixels[(u shr 12) + (v shr 12) * imageWidth]
						if (paletteIndex != 0.toByte()) {
							screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
						} else {
							++dstIndex
						}
						u += dudx
						v += dvdx
						++col
					}
				}
				pixelOffset += viewportStride
				++row
				uBase += dudy
				vBase += dvdy
			}
		} else {
			row = drawHeight
			while (row < 0) {
				maskRow = row + maskY
				if (maskRow >= 0) {
					if (maskRow >= rowStartX.size) {
						return
					}
					dstIndex = pixelOffset
					u = uBase + uOffsetX
					v = vBase + vOffsetX
					col = drawWidth
					// Both coordinates rise, so each gets its negative-start skip and far-edge cap
					// before the mask span is applied.
					if (u < 0) {
						steps = (dudx - 1 - u) / dudx
						col += steps
						u += steps * dudx
						v += steps * dvdx
						dstIndex += steps
					}
					steps = (u + 1 - (imageWidth shl 12) - dudx) / dudx
					if (steps > col) {
						col = steps
					}
					if (v < 0) {
						steps = (dvdx - 1 - v) / dvdx
						col += steps
						u += steps * dudx
						v += steps * dvdx
						dstIndex += steps
					}
					steps = (v + 1 - (imageHeight shl 12) - dvdx) / dvdx
					if (steps > col) {
						col = steps
					}
					maskRowX = rowStartX[maskRow] - maskX
					maskSpan = -rowWidth[maskRow]
					skip = maskRowX - (dstIndex - pixelOffset)
					if (skip > 0) {
						dstIndex += skip
						col += skip
						u += skip * dudx
						v += skip * dvdx
					} else {
						maskSpan -= skip
					}
					if (col < maskSpan) {
						col = maskSpan
					}
					while (col < 0) {
						paletteIndex = spritePixels[(u shr 12) + (v shr 12) * imageWidth]
						if (paletteIndex != 0.toByte()) {
							screenPixels[dstIndex++] = spritePalette[paletteIndex.toInt() and 0xff]
						} else {
							++dstIndex
						}
						u += dudx
						v += dvdx
						++col
					}
				}
				pixelOffset += viewportStride
				++row
				uBase += dudy
				vBase += dvdy
			}
		}
	}
}
