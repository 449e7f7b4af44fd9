/*
 * Wraps one GL texture handle created through an OpenGlToolkit and keeps the toolkit's
 * textureBuffersSize total matched to this texture's estimated memory use. The constructor
 * allocates the handle and adds its size. setMipmapping and generateMipmaps record the old size,
 * change mipmappingEnabled, reapply filters through prepareTextureRendering, then pass the old
 * size to updateOccupiedSize. delete frees the handle here while dispose passes it to the toolkit.
 * The companion helpers upload full mip chains from byte, float or packed-int pixels, building
 * each smaller level by 2x2 averaging.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import prinevio.OpenGL

abstract class OpenGlTexture(@JvmField val activeToolkit: OpenGlToolkit, @JvmField val textureTarget: Int, @JvmField val internalFormat: GLFormat, @JvmField val actionFormat: GLActionFormat, @JvmField val pixelCount: Int, mipmapping: Boolean) : AutoCloseable {

	/**
	 * GL texture name; every release path tests it for a positive value and then sets it to 0, so
	 * a second release does nothing.
	 */
	@JvmField
	var activeHandle: Int

	@JvmField
	var linearTextureFilter = false

	@JvmField
	var mipmappingEnabled: Boolean

	init {
		mipmappingEnabled = mipmapping
		OpenGL.glGenTextures(1, HANDLE_ALLOCATE, 0)
		activeHandle = HANDLE_ALLOCATE[0]
		// With a previous size of 0 this simply adds the texture's full size to the toolkit total.
		updateOccupiedSize(0)
	}

	open fun setLinearTextureFilter(linear: Boolean) {
		if (linearTextureFilter != linear) {
			linearTextureFilter = linear
			prepareTextureRendering()
		}
	}

	fun prepareTextureRendering() {
		// glTexParameteri acts on the bound texture, so this texture is bound before either
		// parameter is set.
		activeToolkit.bindTextureForMutation(this)
		if (linearTextureFilter) {
			// The first parameter's value depends on mipmappingEnabled; the second is the same
			// either way.
			OpenGL.glTexParameteri(textureTarget, 10241, if (mipmappingEnabled) 9987 else 9729)
			OpenGL.glTexParameteri(textureTarget, 10240, 9729)
		} else {
			OpenGL.glTexParameteri(textureTarget, 10241, if (mipmappingEnabled) 9984 else 9728)
			OpenGL.glTexParameteri(textureTarget, 10240, 9728)
		}
	}

	fun generateMipmaps(): Boolean {
		// Only acts when the toolkit reports intelGpu; otherwise it returns false and changes no
		// state or size accounting.
		if (activeToolkit.intelGpu) {
			// Size is read before mipmappingEnabled flips so updateOccupiedSize can swap the old
			// figure for the larger mipmapped one.
			val sizeBefore = getBufferSizeRequirement()
			activeToolkit.bindTextureForMutation(this)
			OpenGL.glGenerateMipmapEXT(textureTarget)
			mipmappingEnabled = true
			prepareTextureRendering()
			updateOccupiedSize(sizeBefore)
			return true
		}
		return false
	}

	fun setMipmapping(mipmapping: Boolean) {
		if (mipmappingEnabled != mipmapping) {
			val sizeBefore = getBufferSizeRequirement()
			mipmappingEnabled = mipmapping
			prepareTextureRendering()
			updateOccupiedSize(sizeBefore)
		}
	}

	fun delete() {
		if (activeHandle > 0) {
			// Removes this texture's share from the toolkit total here, whereas dispose hands the
			// size to requestTextureCleanup instead.
			activeToolkit.textureBuffersSize -= getBufferSizeRequirement()
			val handleToDelete = intArrayOf(activeHandle)
			activeToolkit.onTextureDeleted(activeHandle)
			OpenGL.glDeleteTextures(1, handleToDelete, 0)
			activeHandle = 0
		}
	}

	fun updateOccupiedSize(sizeBefore: Int) {
		// Drops the caller's earlier estimate and adds the current one, so the caller must pass
		// the size read before its change or the total drifts.
		activeToolkit.textureBuffersSize -= sizeBefore
		activeToolkit.textureBuffersSize += getBufferSizeRequirement()
	}

	fun getBufferSizeRequirement(): Int {
		// Example: 256x256 pixels with bytesPerPixel 4 and bytesPerEntry 1 gives 262144;
		// mipmapped, 262144 * 4 / 3 = 349525.
		val size = internalFormat.bytesPerPixel * actionFormat.bytesPerEntry * pixelCount
		return if (mipmappingEnabled) {
			size * 4 / 3
		} else size
	}

	override fun close() {
		dispose()
	}

	fun dispose() {
		if (activeHandle > 0) {
			activeToolkit.requestTextureCleanup(activeHandle, getBufferSizeRequirement())
			activeHandle = 0
		}
	}

	companion object {

		/**
		 * Shared single-slot array, used only to receive the name from glGenTextures in the
		 * constructor.
		 */
		@JvmField
		val HANDLE_ALLOCATE = IntArray(1)

		@JvmStatic
		fun isPowerOfTwo(value: Int): Boolean {
			// value and -value keeps only the lowest set bit: 8 gives 8 (true), 12 gives 4
			// (false); 0 also returns true.
			return value == (value and -value)
		}

		@JvmStatic
		fun uploadMipmappedByteTexture(target: Int, glInternalFormat: Int, width: Int, height: Int, pixelFormat: GLFormat, data: ByteArray) {
			var levelWidth = width
			var levelHeight = height
			var level = 0
			// Positive sizes must be powers of two; zero or negative sizes pass these checks.
			require(!(levelWidth > 0 && !isPowerOfTwo(levelWidth))) { "" }
			require(!(levelHeight > 0 && !isPowerOfTwo(levelHeight))) { "" }
			val bytesPerPixel = pixelFormat.bytesPerPixel
			var minSize = Math.min(levelWidth, levelHeight)
			var halfWidth = levelWidth shr 1
			var halfHeight = levelHeight shr 1
			var pixels = data
			// Sized for the first halved level; every later level is smaller, so the swapped
			// buffers always fit.
			var scaledPixels = ByteArray(halfWidth * halfHeight * bytesPerPixel)
			while (true) {
				OpenGL.glTexImage2Dub(target, level, glInternalFormat, levelWidth, levelHeight, 0, OpenGlToolkit.format(pixelFormat), 5121, pixels, 0)
				// Stops when the smaller side reaches 1, so a 4x2 image uploads only levels 4x2
				// and 2x1.
				if (minSize <= 1) {
					break
				}
				val rowStride = levelWidth * bytesPerPixel
				// average each 2x2 block per channel into the next level
				for (offset in 0 until bytesPerPixel) {
					var destOffset = offset
					var sourceOffset1 = offset
					var sourceOffset2 = offset + rowStride
					var y = 0
					while (y < halfHeight) {
						var x = 0
						while (x < halfWidth) {
							// Byte values are signed, so each one is masked to 0..255 before
							// summing.
							var sample0 = pixels[sourceOffset1].toInt() and 255
							sourceOffset1 += bytesPerPixel
							sample0 += pixels[sourceOffset1].toInt() and 255
							sourceOffset1 += bytesPerPixel
							sample0 += pixels[sourceOffset2].toInt() and 255
							sourceOffset2 += bytesPerPixel
							sample0 += pixels[sourceOffset2].toInt() and 255
							sourceOffset2 += bytesPerPixel
							// Example: samples 10, 20, 30 and 41 sum to 101, and 101 shr 2 stores
							// 25; the remainder is dropped.
							scaledPixels[destOffset] = (sample0 shr 2).toByte()
							destOffset += bytesPerPixel
							x++
						}
						// A finished row has moved each offset one full row, so adding rowStride
						// skips the row the other offset read and moves the pair down two rows.
						sourceOffset1 += rowStride
						sourceOffset2 += rowStride
						y++
					}
				}
				// After the first swap the caller's data array becomes scratch, so with three or
				// more levels its contents are overwritten.
				val temp = scaledPixels
				scaledPixels = pixels
				pixels = temp
				levelWidth = halfWidth
				levelHeight = halfHeight
				halfWidth = halfWidth shr 1
				halfHeight = halfHeight shr 1
				minSize = minSize shr 1
				level++
			}
		}

		@JvmStatic
		fun generateMipmaps(internalFormat: Int, width: Int, height: Int, format: GLFormat, data: FloatArray) {
			var levelWidth = width
			var levelHeight = height
			var level = 0
			require(!(levelWidth > 0 && !isPowerOfTwo(levelWidth))) { "" }
			require(!(levelHeight > 0 && !isPowerOfTwo(levelHeight))) { "" }
			val bytesPerPixel = format.bytesPerPixel
			var minSize = Math.min(levelWidth, levelHeight)
			var halfWidth = levelWidth shr 1
			var halfHeight = levelHeight shr 1
			var scaledPixels = FloatArray(halfWidth * halfHeight * bytesPerPixel)
			var imagePixels = data
			while (true) {
				OpenGL.glTexImage2Df(3553, level, internalFormat, levelWidth, levelHeight, 0, OpenGlToolkit.format(format), 5126, imagePixels, 0)
				if (minSize <= 1) {
					break
				}
				val rowStride = levelWidth * bytesPerPixel
				// average each 2x2 block per channel into the next level
				for (offset in 0 until bytesPerPixel) {
					var destOffset = offset
					var sourceOffset1 = offset
					var sourceOffset2 = offset + rowStride
					var y = 0
					while (y < halfHeight) {
						var x = 0
						while (x < halfWidth) {
							var sample = imagePixels[sourceOffset1]
							sample += imagePixels[sourceOffset1 + bytesPerPixel]
							sample += imagePixels[sourceOffset2]
							sample += imagePixels[sourceOffset2 + bytesPerPixel]
							scaledPixels[destOffset] = sample * 0.25f
							destOffset += bytesPerPixel
							sourceOffset1 += bytesPerPixel * 2
							sourceOffset2 += bytesPerPixel * 2
							x++
						}
						sourceOffset1 += rowStride
						sourceOffset2 += rowStride
						y++
					}
				}
				val temp = scaledPixels
				scaledPixels = imagePixels
				imagePixels = temp
				levelWidth = halfWidth
				levelHeight = halfHeight
				halfWidth = halfWidth shr 1
				halfHeight = halfHeight shr 1
				minSize = minSize shr 1
				level++
			}
		}

		@JvmStatic
		fun createMipmappedCubeTexture(target: Int, glInternalFormat: Int, width: Int, height: Int, pixelType: Int, pixels: IntArray) {
			var levelWidth = width
			var levelHeight = height
			var level = 0
			require(!(levelWidth > 0 && !OpenGlTexture.isPowerOfTwo(levelWidth))) { "" }
			require(!(levelHeight > 0 && !OpenGlTexture.isPowerOfTwo(levelHeight))) { "" }
			var minSize = Math.min(levelWidth, levelHeight)
			var halfWidth = levelWidth shr 1
			var halfHeight = levelHeight shr 1
			var sourcePixels = pixels
			var destPixels = IntArray(halfWidth * halfHeight)
			while (true) {
				OpenGL.glTexImage2Di(target, level, glInternalFormat, levelWidth, levelHeight, 0, 32993, pixelType, sourcePixels, 0)
				if (minSize <= 1) {
					break
				}
				var destIndex = 0
				var upperIndex = 0
				var lowerIndex = upperIndex + levelWidth
				var y = 0
				while (y < halfHeight) {
					var x = 0
					while (x < halfWidth) {
						val topLeft = sourcePixels[upperIndex++]
						val topRight = sourcePixels[upperIndex++]
						val bottomLeft = sourcePixels[lowerIndex++]
						val bottomRight = sourcePixels[lowerIndex++]
						var channel3 = topLeft shr 24 and 255
						var channel2 = topLeft shr 16 and 255
						var channel1 = topLeft shr 8 and 255
						var channel0 = topLeft and 255
						channel3 += topRight shr 24 and 255
						channel2 += topRight shr 16 and 255
						channel1 += topRight shr 8 and 255
						channel0 += topRight and 255
						channel3 += bottomLeft shr 24 and 255
						channel2 += bottomLeft shr 16 and 255
						channel1 += bottomLeft shr 8 and 255
						channel0 += bottomLeft and 255
						channel3 += bottomRight shr 24 and 255
						channel2 += bottomRight shr 16 and 255
						channel1 += bottomRight shr 8 and 255
						channel0 += bottomRight and 255
						// divide each four-sample sum by four while moving it into place
						channel3 = channel3 and 1020 shl 22
						channel2 = channel2 and 1020 shl 14
						channel1 = channel1 and 1020 shl 6
						channel0 = channel0 and 1020 shr 2
						destPixels[destIndex++] = channel3 or channel2 or channel1 or channel0
						x++
					}
					upperIndex += levelWidth
					lowerIndex += levelWidth
					y++
				}
				val pixelRef = destPixels
				destPixels = sourcePixels
				sourcePixels = pixelRef
				levelWidth = halfWidth
				levelHeight = halfHeight
				halfWidth = halfWidth shr 1
				halfHeight = halfHeight shr 1
				minSize = minSize shr 1
				level++
			}
		}
	}

}
