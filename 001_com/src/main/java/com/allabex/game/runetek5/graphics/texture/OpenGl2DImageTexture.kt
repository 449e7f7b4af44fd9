/*
 * Creates OpenGL textures for images of any size, picking one of three layouts from what the
 * toolkit supports. The four factories share one decision: a GL_TEXTURE_2D of the exact size when
 * framebuffer objects are supported or both sides are powers of two, otherwise a rectangle
 * texture, otherwise a power-of-two 2D texture with the image in part of it. Each constructor
 * records the image size and the texture coordinate extents `s` and `t` that reach the image's
 * edges, so callers can draw it the same way whatever the layout. Padded textures also turn off
 * repeat and pin nearest filtering through the `setLinearTextureFilter` override.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.utils.MathUtils

class OpenGl2DImageTexture : OpenGl2DTexture {
    /**
     * Size of the image itself, before any padding; it differs from the texture size only in the
     * padded constructors.
     */
    @JvmField
    val singleWidth: Int
    @JvmField
    val singleLength: Int
    /**
     * Largest texture coordinates that still land on the image, along length (`t`) and width
     * (`s`): 1.0 for an exact 2D texture, the texel count for a rectangle texture, and a fraction
     * for a padded one, e.g. image width 100 in a texture 128 wide gives s = 100 / 128 = 0.78125.
     */
    @JvmField
    val t: Float
    @JvmField
    val s: Float
    /**
     * True only for an exact-size 2D texture, where the image fills the whole texture; the
     * rectangle and padded layouts set it false.
     */
    @JvmField
    val tiled: Boolean
    /**
     * Set true only by the padded constructors; read by setLinearTextureFilter to refuse linear
     * filtering.
     */
    @JvmField
    val forceNearestFilter: Boolean

    companion object {
        @JvmStatic
        fun paddedRow(spriteY: Int, imageLength: Int, totalLength: Int) = spriteY + totalLength - imageLength

        // Targets: 3553 = GL_TEXTURE_2D, 34037 = GL_TEXTURE_RECTANGLE_ARB. Non power-of-two sizes fall back to a
        // rectangle texture when supported, otherwise to a padded power-of-two 2D texture.
        @JvmStatic
        fun createFromScreenCapture(toolkit: OpenGlToolkit, x: Int, y: Int, width: Int, length: Int): OpenGl2DImageTexture {
            // With framebuffer objects supported, any size takes the exact 2D path, even when it
            // is not a power of two; the rectangle path is tried only after that.
            return if (toolkit.framebufferObjectSupported || (OpenGlTexture.isPowerOfTwo(width) && OpenGlTexture.isPowerOfTwo(length))) {
                OpenGl2DImageTexture(toolkit, 3553, x, y, width, length)
            } else if (toolkit.arbRectangleTexturesSupported) {
                OpenGl2DImageTexture(toolkit, 34037, x, y, width, length)
            } else {
                OpenGl2DImageTexture(toolkit, x, y, width, length, MathUtils.nextPowerOfTwo(width), MathUtils.nextPowerOfTwo(length))
            }
        }

        @JvmStatic
        fun createFromPixels(toolkit: OpenGlToolkit, width: Int, length: Int, pixels: IntArray, rowLength: Int, pixelOffset: Int): OpenGl2DImageTexture {
            return if (toolkit.framebufferObjectSupported || (OpenGlTexture.isPowerOfTwo(width) && OpenGlTexture.isPowerOfTwo(length))) {
                OpenGl2DImageTexture(toolkit, 3553, width, length, pixels, rowLength, pixelOffset)
            } else if (toolkit.arbRectangleTexturesSupported) {
                OpenGl2DImageTexture(toolkit, 34037, width, length, pixels, rowLength, pixelOffset)
            } else {
                // The padded constructor takes pixels with no row stride or offset, so the rows
                // are copied tightly first, e.g. width 3, rowLength 5, offset 2: source row 1
                // starts at index 7 and goes to packed index 3.
                val packed = IntArray(width * length)
                for (row in 0 until length) {
                    System.arraycopy(pixels, pixelOffset + row * rowLength, packed, row * width, width)
                }
                OpenGl2DImageTexture(toolkit, width, length, MathUtils.nextPowerOfTwo(width), MathUtils.nextPowerOfTwo(length), packed)
            }
        }

        @JvmStatic
        fun createSurface(toolkit: OpenGlToolkit, format: GLFormat, actionFormat: GLActionFormat, width: Int, length: Int, pixels: ByteArray, pixelFormat: GLFormat): OpenGl2DImageTexture {
            return if (toolkit.framebufferObjectSupported || (OpenGlTexture.isPowerOfTwo(width) && OpenGlTexture.isPowerOfTwo(length))) {
                OpenGl2DImageTexture(toolkit, 3553, format, actionFormat, width, length, pixels, pixelFormat)
            } else if (toolkit.arbRectangleTexturesSupported) {
                OpenGl2DImageTexture(toolkit, 34037, format, actionFormat, width, length, pixels, pixelFormat)
            } else {
                OpenGl2DImageTexture(toolkit, format, actionFormat, width, length, MathUtils.nextPowerOfTwo(width), MathUtils.nextPowerOfTwo(length), pixels, pixelFormat)
            }
        }

        @JvmStatic
        fun createEmpty(toolkit: OpenGlToolkit, format: GLFormat, actionFormat: GLActionFormat, width: Int, length: Int): OpenGl2DImageTexture {
            return if (toolkit.framebufferObjectSupported || (OpenGlTexture.isPowerOfTwo(width) && OpenGlTexture.isPowerOfTwo(length))) {
                OpenGl2DImageTexture(toolkit, 3553, format, actionFormat, width, length)
            } else if (toolkit.arbRectangleTexturesSupported) {
                OpenGl2DImageTexture(toolkit, 34037, format, actionFormat, width, length)
            } else {
                OpenGl2DImageTexture(toolkit, format, actionFormat, width, length, MathUtils.nextPowerOfTwo(width), MathUtils.nextPowerOfTwo(length))
            }
        }
    }

    /**
     * Padded layout from packed ARGB ints: the texture is allocated at the total size and then
     * only the image's rows are filled.
     */
    constructor(toolkit: OpenGlToolkit, imageWidth: Int, imageLength: Int, totalWidth: Int, totalLength: Int, pixels: IntArray) : super(toolkit,
            3553, GLFormat.RGBA, GLActionFormat.PIXEL_FORMAT, totalWidth, totalLength) {
        singleWidth = imageWidth
        singleLength = imageLength
        // Writes the image at column 0, starting at the row from paddedRow, so it ends on the
        // texture's last row; the padding rows above it are left as allocated.
        updateTextureRegion(0, paddedRow(0, imageLength, totalLength), imageWidth, imageLength, pixels, 0)
        t = imageLength.toFloat() / totalLength
        s = imageWidth.toFloat() / totalWidth
        tiled = false
        forceNearestFilter = true
        // Repeat is turned off on both axes so coordinates are not wrapped into the padding.
        setRepeat(false, false)
    }

    /**
     * Padded screen-capture variant: the base receives the total power-of-two size for x, y, and
     * no separate upload is made here.
     */
    constructor(toolkit: OpenGlToolkit, x: Int, y: Int, imageWidth: Int, imageLength: Int, totalWidth: Int, totalLength: Int) : super(toolkit, 3553, x, y, totalWidth, totalLength) {
        singleWidth = imageWidth
        singleLength = imageLength
        t = imageLength.toFloat() / totalLength
        s = imageWidth.toFloat() / totalWidth
        tiled = false
        forceNearestFilter = true
        setRepeat(false, false)
    }

    /**
     * Exact-size or rectangle texture from an int array; rowLength and pixelOffset go straight to
     * the base, so no repacking is needed on this path.
     */
    constructor(toolkit: OpenGlToolkit,
                target: Int,
                width: Int,
                length: Int,
                pixels: IntArray,
                rowLength: Int,
                pixelOffset: Int
    ) : super(toolkit, target, width, length, false, pixels, rowLength, pixelOffset, true) {
        singleWidth = width
        singleLength = length

        // A rectangle texture is addressed in texels, not 0..1, so the extents are the pixel size
        // itself, e.g. 300 by 200 gives s = 300, t = 200.
        if (textureTarget == 34037) {
            t = length.toFloat()
            s = width.toFloat()
            tiled = false
        } else {
            t = 1.0f
            s = 1.0f
            tiled = true
        }

        forceNearestFilter = false
    }

    /**
     * Same layout choice as the int-array constructor, with raw bytes whose layout is described by
     * pixelFormat.
     */
    constructor(toolkit: OpenGlToolkit,
                target: Int,
                format: GLFormat,
                actionFormat: GLActionFormat,
                width: Int,
                length: Int,
                pixels: ByteArray,
                pixelFormat: GLFormat
    ) : super(toolkit, target, format, actionFormat, width, length, false, pixels, pixelFormat, true) {
        singleWidth = width
        singleLength = length

        if (textureTarget == 34037) {
            t = length.toFloat()
            s = width.toFloat()
            tiled = false
        } else {
            t = 1.0f
            s = 1.0f
            tiled = true
        }

        forceNearestFilter = false
    }

    /**
     * Exact-size or rectangle texture whose contents come from the screen area at x, y, passed to
     * the base.
     */
    constructor(
            toolkit: OpenGlToolkit,
            target: Int,
            x: Int,
            y: Int,
            width: Int,
            length: Int
    ) : super(toolkit, target, x, y, width, length) {
        singleWidth = width
        singleLength = length

        if (textureTarget == 34037) {
            t = length.toFloat()
            s = width.toFloat()
            tiled = false
        } else {
            t = 1.0f
            s = 1.0f
            tiled = true
        }

        forceNearestFilter = false
    }

    /**
     * Exact-size or rectangle texture with no initial pixel data.
     */
    constructor(toolkit: OpenGlToolkit,
                target: Int,
                format: GLFormat,
                actionFormat: GLActionFormat,
                width: Int,
                length: Int
    ) : super(toolkit, target, format, actionFormat, width, length) {
        singleWidth = width
        singleLength = length

        if (textureTarget == 34037) {
            t = length.toFloat()
            s = width.toFloat()
            tiled = false
        } else {
            t = 1.0f
            s = 1.0f
            tiled = true
        }

        forceNearestFilter = false
    }

    /**
     * Padded texture with no initial data; s and t are still the image fraction, so later writes
     * must use the paddedRow offset to match.
     */
    constructor(toolkit: OpenGlToolkit,
                format: GLFormat,
                actionFormat: GLActionFormat,
                imageWidth: Int,
                imageLength: Int,
                totalWidth: Int,
                totalLength: Int
    ) : super(toolkit, 3553, format, actionFormat, totalWidth, totalLength) {
        singleWidth = imageWidth
        singleLength = imageLength
        t = imageLength.toFloat() / totalLength
        s = imageWidth.toFloat() / totalWidth
        tiled = false
        forceNearestFilter = true
        setRepeat(false, false)
    }

    constructor(toolkit: OpenGlToolkit,
                format: GLFormat,
                actionFormat: GLActionFormat,
                imageWidth: Int,
                imageLength: Int,
                totalWidth: Int,
                totalLength: Int,
                pixels: ByteArray,
                pixelFormat: GLFormat
    ) : super(toolkit, 3553, format, actionFormat, totalWidth, totalLength) {
        singleWidth = imageWidth
        singleLength = imageLength
        // Byte-array counterpart of the padded upload: the image starts at the paddedRow row and
        // is imageWidth by imageLength.
        uploadTextureData(paddedRow(0, imageLength, totalLength), imageWidth, imageLength, pixels, pixelFormat, true)
        t = imageLength.toFloat() / totalLength
        s = imageWidth.toFloat() / totalWidth
        tiled = false
        forceNearestFilter = true
        setRepeat(false, false)
    }

    override fun setLinearTextureFilter(linear: Boolean) {
        // Linear filtering is passed to the base only when requested and the texture is not
        // padded; a padded texture always gets false, that is nearest filtering.
        super.setLinearTextureFilter(linear and !forceNearestFilter)
    }
}
