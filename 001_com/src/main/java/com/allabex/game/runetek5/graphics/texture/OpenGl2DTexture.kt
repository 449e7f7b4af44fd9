package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import prinevio.OpenGL
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Represents a 2D [OpenGlTexture].
 */
public open class OpenGl2DTexture : OpenGlTexture {

	/* Instance variables */

	@JvmField
	public val width: Int
	/**
	 * Holds the height; the super call receives width * height as the pixel count.
	 */
	@JvmField
	public val length: Int

	/* Constructors */

	constructor(toolkit: OpenGlToolkit, textureTarget: Int, width: Int, height: Int, mipmapping: Boolean, pixels: IntArray, rowLength: Int, size: Int, flipVertical: Boolean)
		: super(toolkit, textureTarget, GLFormat.RGBA, GLActionFormat.PIXEL_FORMAT, width * height, mipmapping) {
		this.width = width
		this.length = height
		val pixelsToUse: IntArray
		if (flipVertical) {
			val modifiedPixels = IntArray(pixels.size)
			// Row r of the output takes row height - 1 - r of the input, so the top row becomes
			// the bottom, matching OpenGL's bottom-up rows. Example: height 4, row 0 copies from
			// source offset width * 3.
			for (row in 0..height - 1) {
				var dst = width * row
				var src = width * (height - row - 1)
				for (col in 0..width - 1) {
					modifiedPixels[dst++] = pixels[src++]
				}
			}
			pixelsToUse = modifiedPixels
		} else {
			pixelsToUse = pixels
		}
		// The texture must be bound before any upload or parameter call, since those act on the
		// currently bound texture.
		activeToolkit.bindTextureForMutation(this)
		// 34037 = GL_TEXTURE_RECTANGLE, which has no mipmaps
		if (textureTarget != 34037 && mipmapping && rowLength == 0 && size == 0) {
			// The mipmapped path only runs when the source is tightly packed (rowLength and size
			// both 0); any row stride or explicit size sends the upload down the single-level
			// path.
			createMipmappedCubeTexture(textureTarget, OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat), width, height, activeToolkit.pixelType, pixelsToUse)
			setMipmapping(true)
		} else {
			// 3314 = GL_UNPACK_ROW_LENGTH, 32993 = GL_BGRA
			OpenGL.glPixelStorei(3314, rowLength)
			// size is the offset of the first pixel, counted in ints as glTexImage2Di reads it.
			OpenGL.glTexImage2Di(textureTarget, 0, OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat), width, height, 0, 32993, activeToolkit.pixelType, pixelsToUse, size)
			// Unpack row length is global GL state, so it is reset to 0 here, or later uploads
			// would read with this stride.
			OpenGL.glPixelStorei(3314, 0)
			setMipmapping(false)
		}
		setLinearTextureFilter(true)
	}

	/**
	 * Create a new Byte texture, optionally mipmapped, with linear filtering.
	 *
	 * @param toolkit The active opengl toolkit
	 * @param textureTarget The target of the texture
	 * @param internalFormat The format of this texture
	 * @param actionFormat What information the texture contains, RGBA only or indirect lighting etc
	 * @param width Width of the texture
	 * @param height Height of the texture
	 * @param mipmapping Whether to use mip mapping
	 * @param pixels The pixel data for the texture.
	 * @param pixelFormat The pixel format of the input data
	 * @param flipVertical Whether to flip the rows of the input data
	 */
	constructor(toolkit: OpenGlToolkit, textureTarget: Int, internalFormat: GLFormat, actionFormat: GLActionFormat, width: Int, height: Int, mipmapping: Boolean, pixels: ByteArray, pixelFormat: GLFormat, flipVertical: Boolean)
		: super(toolkit, textureTarget, internalFormat, actionFormat, width * height, mipmapping) {
		this.width = width
		this.length = height
		val pixelsToUse: ByteArray
		if (flipVertical) {
			val modifiedPixels = ByteArray(pixels.size)
			// Same row flip as the int constructor, with one byte per texel, so pixelFormat is
			// expected to be a single-byte format for the flip to line up.
			for (row in 0..height - 1) {
				var src = width * row
				var dst = width * (height - row - 1)
				for (col in 0..width - 1) {
					modifiedPixels[src++] = pixels[dst++]
				}
			}
			pixelsToUse = modifiedPixels
		} else {
			pixelsToUse = pixels
		}
		activeToolkit.bindTextureForMutation(this)
		// 3317 = GL_UNPACK_ALIGNMENT
		OpenGL.glPixelStorei(3317, 1)
		if (mipmapping && textureTarget != 34037) {
			uploadMipmappedByteTexture(textureTarget, OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat), width, height, pixelFormat, pixelsToUse)
			setMipmapping(true)
		} else {
			// 5121 = GL_UNSIGNED_BYTE
			OpenGL.glTexImage2Dub(textureTarget, 0, OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat), width, height, 0, OpenGlToolkit.format(pixelFormat), 5121, pixelsToUse, 0)
			setMipmapping(false)
		}
		OpenGL.glPixelStorei(3317, 4)
		setLinearTextureFilter(true)
	}

	/**
	 * Creates a texture from a region of the display.
	 */
	constructor(toolkit: OpenGlToolkit, textureTarget: Int, x: Int, y: Int, width: Int, length: Int) :
		super(toolkit, textureTarget, GLFormat.RGB, GLActionFormat.PIXEL_FORMAT, width * length, false) {
		this.width = width
		this.length = length
		activeToolkit.bindTextureForMutation(this)
		val display = activeToolkit.getDisplay()
		if (display != null) {
			// Display y is measured from the top and GL window y from the bottom; e.g. display
			// height 600, y 100, length 50 gives 450.
			val adjustedY = display.getHeight() - (y + length)
			val internalFormat = OpenGlToolkit.getInternalTextureFormat(this.internalFormat, actionFormat)
			// Without a display no pixels are copied, but the texture object and its filter
			// settings still get set up.
			OpenGL.glCopyTexImage2D(textureTarget, 0, internalFormat, x, adjustedY, width, length, 0)
		}
		setLinearTextureFilter(true)
	}

	/**
	 * Create texture of floats
	 *
	 * @param toolkit The active opengl toolkit
	 * @param internalFormat The internalFormat
	 * @param actionFormat The format
	 * @param width The width
	 * @param height The height
	 * @param mipmapping Whether to use mip mapping
	 * @param pixels The tex information
	 * @param pixelFormat The pixel format
	 */
	constructor(toolkit: OpenGlToolkit, internalFormat: GLFormat, actionFormat: GLActionFormat, width: Int, height: Int, mipmapping: Boolean, pixels: FloatArray, pixelFormat: GLFormat)
		: super(toolkit, 3553 /* GL_TEXTURE_2D */, internalFormat, actionFormat, width * height, mipmapping) {
		this.width = width
		this.length = height
		activeToolkit.bindTextureForMutation(this)
		if (mipmapping && textureTarget != 34037) {
			generateMipmaps(OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat), width, height, pixelFormat, pixels)
			setMipmapping(true)
		} else {
			// 5126 = GL_FLOAT
			OpenGL.glTexImage2Df(textureTarget, 0, OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat), width, height, 0, OpenGlToolkit.format(pixelFormat), 5126, pixels, 0)
			setMipmapping(false)
		}
		setLinearTextureFilter(true)
	}

	/**
	 * Creates a new, empty texture without mipmapping, with linear filtering.
	 *
	 * @param textureTarget The target of the texture
	 * @param format The format of this texture
	 * @param action What information the texture contains, RGBA only or indirect lighting etc
	 * @param width Width of the texture
	 * @param length Height of the texture
	 */
	constructor(toolkit: OpenGlToolkit, textureTarget: Int, format: GLFormat, action: GLActionFormat, width: Int, length: Int)
		: super(toolkit, textureTarget, format, action, width * length, false) {
		this.width = width
		this.length = length
		activeToolkit.bindTextureForMutation(this)
		val textureFormat = OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat)
		// A null data pointer allocates storage of this size with undefined contents.
		OpenGL.glTexImage2Dub(textureTarget, 0, textureFormat, width, length, 0, OpenGlToolkit.format(internalFormat), 5121, null, 0)
		setLinearTextureFilter(true)
	}

	/**
	 * Copies data from the framebuffer into this texture.
	 */
	public /* final */ fun copyTextureSubImage(offsetX: Int, offsetY: Int, width: Int, height: Int, x: Int, y: Int) {
		val display = activeToolkit.getDisplay()
		if (display != null) {
			// Converts the source rectangle's top-down y into GL's bottom-up window y, as the
			// region constructor does.
			val adjustedY = display.getHeight() - (height + y)
			activeToolkit.bindTextureForMutation(this)
			// The destination offset is flipped against this texture's own height (length), not
			// the display height.
			val glRowY = glRowFromTop(offsetY, height, length)
			// Transfer data
			OpenGL.glCopyTexSubImage2D(textureTarget, 0, offsetX, glRowY, x, adjustedY, width, height)
			// Flushes so the copy is submitted before the framebuffer contents are overwritten.
			OpenGL.glFlush()
		}
	}

	/**
	 * Creates a render buffer attached to this texture.
	 */
	public fun createRenderBuffer(): RenderBuffer {
		return FramebufferTexture2DEXT(this)
	}

	/**
	 * Creates a frame buffer attached to this texture.
	 */
	public fun createFrameBuffer(): FrameBuffer {
		return FramebufferTexture2DEXT(this)
	}

	/**
	 * Allows this texture to be repeated in the S or T directions. Only applies to GL_TEXTURE_2D textures.
	 *
	 * @param repeatS The 'S' direction (x-axis) should repeat
	 * @param repeatT The 'T' direction (y-axis) should repeat
	 */
	public /* final */ fun setRepeat(repeatS: Boolean, repeatT: Boolean) {
		// Wrap modes are only set on GL_TEXTURE_2D; rectangle textures and other targets are left
		// as they are.
		if (textureTarget == 3553) {
			activeToolkit.bindTextureForMutation(this)
			// 10242/10243 = GL_TEXTURE_WRAP_S/T, 10497 = GL_REPEAT, 33071 = GL_CLAMP_TO_EDGE
			OpenGL.glTexParameteri(textureTarget, 10242, if (repeatS) 10497 else 33071)
			OpenGL.glTexParameteri(textureTarget, 10243, if (repeatT) 10497 else 33071)
		}
	}

	/**
	 * Updates a section of the specified texture.
	 *
	 * @param x Offset along the x-axis to place the new graphic
	 * @param y Offset along the y-axis to place the new graphic
	 * @param width Width of the texture
	 * @param height Length of the texture
	 * @param originalPixels Array of colours for this texture
	 * @param rowLength The length of each row of the source data, or 0 to use the width.
	 */
	public /* final */ fun updateTextureRegion(x: Int, y: Int, width: Int, height: Int, originalPixels: IntArray, rowLength: Int) {
		var rowLength = rowLength
		// A rowLength of 0 means the source rows are packed at exactly width texels.
		if (rowLength == 0) {
			rowLength = width
		}
		val modifiedColors = IntArray(width * height)
		run {
			var row = 0
			while (row < height) {
				var dst = width * row
				// Source rows are read bottom-up with a stride of rowLength, so the result is
				// flipped and packed to width; e.g. width 2, rowLength 5, height 3 reads row 0
				// from offset 10.
				var src = (height - row - 1) * rowLength
				var col = 0
				while (col < width) {
					modifiedColors[dst++] = originalPixels[src++]
					col++
				}
				row++
			}
		}
		activeToolkit.bindTextureForMutation(this)
		// The reversed copy in modifiedColors is already packed to width, so the unpack row
		// length is set to width to match it.
		if (width != rowLength) {
			OpenGL.glPixelStorei(3314, width)
		}
		OpenGL.glTexSubImage2Di(textureTarget, 0, x, glRowFromTop(y, height, length), width, height, 32993, activeToolkit.pixelType, modifiedColors, 0)
		if (width != rowLength) {
			OpenGL.glPixelStorei(3314, 0)
		}
	}

	/**
	 * Uploads a section of texture data to the texture.
	 *
	 * @param offsetX Offset along the x-axis to place the new graphic
	 * @param offsetY Offset along the y-axis to place the new graphic
	 * @param width Width of the texture
	 * @param data Array of colour bytes for this texture
	 * @param format The format of the data provided
	 * @param flipVertical Whether to flip the rows of the data
	 */
	public /* final */ fun uploadTextureData(offsetX: Int, offsetY: Int, width: Int, data: ByteArray, format: GLFormat, flipVertical: Boolean) {
		val pixels: ByteArray
		if (flipVertical) {
			val bytesPerPixel = format.bytesPerPixel
			// rowSize and flippedRowSize are computed identically, both bytesPerPixel * offsetY.
			val rowSize = offsetY * bytesPerPixel
			val flippedRowSize = bytesPerPixel * offsetY
			val modifiedPixels = ByteArray(rowSize * width)
			for (row in 0..width - 1) {
				var originalRowIndex = row * rowSize
				var flippedRowIndex = flippedRowSize * (width - row - 1)
				var col = 0
				while (col < rowSize) {
					modifiedPixels[originalRowIndex++] = data[flippedRowIndex++]
					col++
				}
			}
			pixels = modifiedPixels
		} else {
			pixels = data
		}
		activeToolkit.bindTextureForMutation(this)
		OpenGL.glPixelStorei(3317, 1)
		// The offsets passed here follow the parameters as written: x is 0, y is length - offsetX
		// - width, and the region size is offsetY by width.
		OpenGL.glTexSubImage2Dub(textureTarget, 0, 0, length - offsetX - width, offsetY, width, OpenGlToolkit.format(format), 5121, pixels, 0)
		OpenGL.glPixelStorei(3317, 4)
	}

	companion object {

		/* Static methods */

		/**
		 * In our rows and graphics system, y=0 starts at the top. However in OpenGL y=0 starts at the bottom. This
		 * function converts between the two.
		 */
		@JvmStatic
		public /* final */ fun glRowFromTop(topRow: Int, rows: Int, textureRows: Int): Int {
			// rawY = 0 means top row
			// glY = 0       means bottom row
			// glRowsFromTop = 0 means bottom row
			val glY = textureRows - (topRow + rows)
			return glY
		}

	}

}
