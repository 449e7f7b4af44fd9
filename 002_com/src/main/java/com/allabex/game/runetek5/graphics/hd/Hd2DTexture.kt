package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.lwjgl.opengl.GL11.GL_ALPHA
import org.lwjgl.opengl.ARBTextureFloat.GL_RGBA16F_ARB
import org.lwjgl.opengl.EXTBGRA.GL_BGRA_EXT
import org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL11.GL_LUMINANCE
import org.lwjgl.opengl.GL11.GL_LUMINANCE_ALPHA
import org.lwjgl.opengl.GL11.GL_REPEAT
import org.lwjgl.opengl.GL11.GL_RGB
import org.lwjgl.opengl.GL11.GL_RGBA
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S
import org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T
import org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT
import org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH
import org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE
import org.lwjgl.opengl.GL31.GL_TEXTURE_RECTANGLE as GL_TEXTURE_RECTANGLE_EXT

/**
 * A 2D or rectangle texture of width x length pixels, filled from int, byte or float pixels or
 * from the framebuffer, and attachable to a framebuffer. The pixel count given to the base class
 * is always width * length.
 */
@ObfGetter
public open class Hd2DTexture : HdTexture {
    /**
     * The width of the texture image in pixels.
     */
    @Obfuscated("aw")
    @ObfGetter("getWidth")
    @JvmField
    public val width: Int

    /**
     * The height of the texture image in pixels.
     */
    @Obfuscated("aa")
    @ObfGetter("getHeight")
    @JvmField
    public val length: Int

    /**
     * GL framebuffer object (FBO) target type when attached.
     */
    @Obfuscated("ax")
    private var framebufferTarget: Int = -1

    /**
     * GL framebuffer attachment point identifier for the texture.
     */
    @Obfuscated("ay")
    private var framebufferAttachment: Int = -1

    /**
     * Creates and initialises an empty texture without mipmaps.
     *
     * @param glToolkit The toolkit instance to register the texture with.
     * @param target The target texture type (e.g. `GL_TEXTURE_2D`, `GL_TEXTURE_RECTANGLE_EXT`).
     * @param internalFormat The internal format of the texture (e.g. `GL_RGBA8`, `GL_RGB8`).
     * @param textureWidth The width of the texture image in pixels.
     * @param textureHeight The height of the texture image in pixels.
     */
    public constructor(glToolkit: HdToolkit?, target: Int, internalFormat: Int, textureWidth: Int, textureHeight: Int) : super(glToolkit, target, internalFormat, textureWidth * textureHeight, false) {
        this.width = textureWidth
        this.length = textureHeight

        // GL texture calls act on the currently bound texture, so this texture must be made active
        // before any upload.
        this.glToolkit!!.setActiveTexture(this)
        // With null data, GL allocates storage for the level but leaves its contents undefined.
        HdGl.glTexImage2Dub(this.target, 0, this.internalFormat, textureWidth, textureHeight, 0, HdTexture.getBaseFormat(this.internalFormat), GL_UNSIGNED_BYTE, null, 0)
        this.setLinearFilter(true)
    }

    /**
     * Creates and initialises a texture, optionally mipmapped.
     *
     * @param glToolkit The toolkit instance to register the texture with.
     * @param target The target texture type (e.g. `GL_TEXTURE_2D`, `GL_TEXTURE_RECTANGLE_EXT`).
     * @param internalFormat The internal format of the texture (e.g. `GL_RGBA8`, `GL_RGB8`).
     * @param textureWidth The width of the texture image in pixels.
     * @param textureHeight The height of the texture image in pixels.
     * @param mipmapped Generates mipmap levels for this texture, if `true`.
     * @param pixels The image data to upload as the initial texture content.
     * @param format The pixel channel layout and order of `pixels` (e.g. `GL_RGBA`).
     */
    @Obfuscated("p")
    public constructor(glToolkit: HdToolkit?, target: Int, internalFormat: Int, textureWidth: Int, textureHeight: Int, mipmapped: Boolean, pixels: FloatArray?, format: Int) : super(glToolkit, target, internalFormat, textureHeight * textureWidth, mipmapped) {
        this.width = textureWidth
        this.length = textureHeight

        this.glToolkit!!.setActiveTexture(this)
        // Rectangle textures cannot have mipmaps, so a mipmapped request on
        // GL_TEXTURE_RECTANGLE_EXT falls back to a single level and is marked as not mipmapped.
        if (mipmapped && this.target != GL_TEXTURE_RECTANGLE_EXT) {
            uploadMipmaps(textureWidth, format, target, pixels, textureHeight, internalFormat)
            this.setMipmapped(true)
        } else {
            HdGl.glTexImage2Df(this.target, 0, this.internalFormat, this.width, this.length, 0, format, GL_FLOAT, pixels, 0)
            this.setMipmapped(false)
        }
        this.setLinearFilter(true)
    }

    /**
     * Creates and initialises a texture, optionally mipmapped.
     *
     * @param glToolkit The toolkit instance to register the texture with.
     * @param target The target texture type (e.g. `GL_TEXTURE_2D`, `GL_TEXTURE_RECTANGLE_EXT`).
     * @param internalFormat The internal format of the texture (e.g. `GL_RGBA8`, `GL_RGB8`).
     * @param textureWidth The width of the texture image in pixels.
     * @param textureHeight The height of the texture image in pixels.
     * @param mipmapped Generates mipmap levels for this texture, if `true` and `rowLength` is `0`.
     * @param pixels The image data to upload as the initial texture content.
     * @param rowLength The number of pixels stored per row in the source image, or `0` for tightly packed rows.
     * @param offset The index of the first pixel to upload from `pixels`.
     * @param flipVertical Vertically flips the image data top-to-bottom when `true`.
     */
    @Obfuscated("d")
    public constructor(glToolkit: HdToolkit?, target: Int, internalFormat: Int, textureWidth: Int, textureHeight: Int, mipmapped: Boolean, pixels: IntArray?, rowLength: Int, offset: Int, flipVertical: Boolean) : super(glToolkit, target, internalFormat, textureHeight * textureWidth, mipmapped) {
        var pixelData = pixels

        this.width = textureWidth
        this.length = textureHeight

        // Row y of the result is copied from row textureHeight - 1 - y. For example, with height
        // 4, output rows 0..3 come from source rows 3..0. The source must hold at least
        // textureWidth * textureHeight ints.
        if (flipVertical) {
            val flippedPixels = IntArray(pixelData!!.size)

            for (y in 0 until textureHeight) {
                var flippedIndex = y * textureWidth
                var sourceIndex = textureWidth * (textureHeight - y - 1)

                for (x in 0 until textureWidth) {
                    flippedPixels[flippedIndex++] = pixelData[sourceIndex++]
                }
            }

            pixelData = flippedPixels
        }

        this.glToolkit!!.setActiveTexture(this)
        // Mipmaps are built only from tightly packed rows (rowLength 0). A custom row length
        // always takes the single-level path.
        if (this.target != GL_TEXTURE_RECTANGLE_EXT && mipmapped && rowLength == 0) {
            uploadMipmapped(this.target, this.internalFormat, textureHeight, this.glToolkit!!.pixelType, width, pixelData)
            this.setMipmapped(true)
        } else {
            // GL_UNPACK_ROW_LENGTH is global pixel-store state. It is reset to 0 straight after
            // the upload, so later uploads again assume tightly packed rows.
            HdGl.glPixelStorei(GL_UNPACK_ROW_LENGTH, rowLength)
            // offset counts int pixels, as glTexImage2Di reads it.
            HdGl.glTexImage2Di(this.target, 0, this.internalFormat, this.width, this.length, 0, GL_BGRA_EXT, this.glToolkit!!.pixelType, pixelData, offset)
            HdGl.glPixelStorei(GL_UNPACK_ROW_LENGTH, 0)
            this.setMipmapped(false)
        }
        this.setLinearFilter(true)
    }

    /**
     * Creates and initialises a texture, optionally mipmapped.
     *
     * @param glToolkit The toolkit instance to register the texture with.
     * @param target The target texture type (e.g. `GL_TEXTURE_2D`, `GL_TEXTURE_RECTANGLE_EXT`).
     * @param internalFormat The internal format of the texture (e.g. `GL_RGBA8`, `GL_RGB8`).
     * @param textureWidth The width of the texture image in pixels.
     * @param textureHeight The height of the texture image in pixels.
     * @param mipmapped Generates mipmap levels for this texture, if `true`.
     * @param pixels The image data to upload as the initial texture content.
     * @param format The pixel channel layout and order of `pixels` (e.g. `GL_RGBA`).
     * @param flipVertical Vertically flips the image data top-to-bottom when `true`.
     */
    @Obfuscated("y")
    public constructor(glToolkit: HdToolkit?, target: Int, internalFormat: Int, textureWidth: Int, textureHeight: Int, mipmapped: Boolean, pixels: ByteArray?, format: Int, flipVertical: Boolean) : super(glToolkit, target, internalFormat, textureWidth * textureHeight, mipmapped) {
        var pixelData = pixels

        this.width = textureWidth
        this.length = textureHeight

        // The flip takes each row as textureWidth bytes, so it matches formats with one byte per
        // pixel.
        if (flipVertical) {
            val flippedPixels = ByteArray(pixelData!!.size)

            for (y in 0 until textureHeight) {
                var flippedIndex = y * textureWidth
                var sourceIndex = textureWidth * (textureHeight - y - 1)

                for (x in 0 until textureWidth) {
                    flippedPixels[flippedIndex++] = pixelData[sourceIndex++]
                }
            }

            pixelData = flippedPixels
        }

        this.glToolkit!!.setActiveTexture(this)
        // Byte rows need not be a multiple of 4 bytes; for example, a GL_RGB row 5 pixels wide is
        // 15 bytes. Alignment 1 keeps GL from expecting padding. Both branches are followed by the
        // reset to 4, the GL default.
        HdGl.glPixelStorei(GL_UNPACK_ALIGNMENT, 1)
        if (mipmapped && this.target != GL_TEXTURE_RECTANGLE_EXT) {
            uploadMipmaps(textureHeight, textureWidth, pixelData, format, target, internalFormat)

            this.setMipmapped(true)
        } else {
            HdGl.glTexImage2Dub(this.target, 0, this.internalFormat, this.width, this.length, 0, format, GL_UNSIGNED_BYTE, pixelData, 0)
            this.setMipmapped(false)
        }
        HdGl.glPixelStorei(GL_UNPACK_ALIGNMENT, 4)
        this.setLinearFilter(true)
    }

    /**
     * Creates and initialises a texture.
     *
     * @param glToolkit The toolkit instance to register the texture with.
     * @param target The target texture type (e.g. `GL_TEXTURE_2D`, `GL_TEXTURE_RECTANGLE_EXT`).
     * @param destX The pixel location to start reading along the x-axis.
     * @param destY The pixel location to start reading along the y-axis.
     * @param width The width of the texture image in pixels.
     * @param height The height of the texture image in pixels.
     */
    @Obfuscated("f")
    public constructor(glToolkit: HdToolkit?, target: Int, destX: Int, destY: Int, width: Int, height: Int) : super(glToolkit, target, 6407, height * width, false) {
        this.width = width
        this.length = height

        // GL window coordinates start at the bottom-left, while destY is measured from the top.
        // For example, viewportHeight 600, destY 100 and height 50 give yOffset 450.
        val yOffset = this.glToolkit!!.viewportHeight - destY - this.length

        this.glToolkit!!.setActiveTexture(this)
        // The framebuffer copy must stay between beginReadFrame and endReadFrame.
        this.glToolkit!!.beginReadFrame(destX, yOffset, width, this.length)
        HdGl.glCopyTexImage2D(this.target, 0, internalFormat, destX, yOffset, width, this.length, 0)
        this.glToolkit!!.endReadFrame()

        this.setLinearFilter(true)
    }

    /**
     * Attaches this texture to a framebuffer target.
     *
     * @param framebufferTarget The framebuffer acting as the binding target (e.g. `GL_FRAMEBUFFER_EXT`).
     * @param attachment The framebuffer attachment point (e.g. `GL_COLOR_ATTACHMENT0_EXT`).
     */
    @Obfuscated("as")
    public fun attachToFramebuffer(framebufferTarget: Int, attachment: Int) {
        // The target and attachment point are kept so that detach can clear the same attachment.
        HdGl.glFramebufferTexture2DEXT(framebufferTarget, attachment, this.target, this.id, 0)
        this.framebufferTarget = framebufferTarget
        this.framebufferAttachment = attachment
    }

    /**
     * Updates a subregion of the texture.
     *
     * @param textureHeight The height of the source pixel buffer in pixels.
     * @param pixels The pixel data for the region to upload.
     * @param width The width of the source pixel buffer in pixels.
     */
    @Obfuscated("al")
    public fun updateTextureRegion(textureHeight: Int, pixels: IntArray?, width: Int) {
        val sourceHeight = textureHeight
        val sourceWidth = width

        // The whole region starting at (0, 0) is replaced with the rows flipped top-to-bottom.
        // pixels must hold at least width * textureHeight ints.
        val flippedPixels = IntArray(sourceHeight * sourceWidth)

        for (y in 0 until sourceHeight) {
            var targetIndex = y * sourceWidth
            var sourceIndex = (sourceHeight - y - 1) * sourceWidth

            for (x in 0 until sourceWidth) {
                flippedPixels[targetIndex++] = pixels!![sourceIndex++]
            }
        }

        this.glToolkit!!.setActiveTexture(this)
        if (sourceWidth != width) {
            HdGl.glPixelStorei(GL_UNPACK_ROW_LENGTH, sourceWidth)
        }

        HdGl.glTexSubImage2Di(this.target, 0, 0, 0, sourceWidth, sourceHeight, GL_BGRA_EXT, this.glToolkit!!.pixelType, flippedPixels, 0)
        if (sourceWidth != width) {
            HdGl.glPixelStorei(GL_UNPACK_ROW_LENGTH, 0)
        }
    }

    /**
     * Configures repeat behavior for texture coordinates.
     *
     * @param repeatT Enables repeating along the texture's T coordinate (vertical) when `true`.
     * @param repeatS Enables repeating along the texture's S coordinate (horizontal) when `true`.
     */
    @Obfuscated("fo")
    public fun setRepeat(repeatT: Boolean, repeatS: Boolean): Unit {
        // Rectangle textures do not allow GL_REPEAT, so wrap modes are set only for GL_TEXTURE_2D.
        // For any other target this call does nothing.
        if (this.target == GL_TEXTURE_2D) {
            this.glToolkit!!.setActiveTexture(this)
            HdGl.glTexParameteri(this.target, GL_TEXTURE_WRAP_S, if (repeatS) GL_REPEAT else GL_CLAMP_TO_EDGE)
            HdGl.glTexParameteri(this.target, GL_TEXTURE_WRAP_T, if (repeatT) GL_REPEAT else GL_CLAMP_TO_EDGE)
        }
    }

    /**
     * Copies pixel data from the framebuffer into the texture.
     *
     * @param offsetX The starting horizontal pixel position in the texture to write to.
     * @param height The height of the region to copy in pixels.
     * @param y The top pixel coordinate in the source framebuffer (origin at top-left).
     * @param offsetY The starting vertical pixel position in the texture to write to.
     * @param x The left pixel coordinate in the source framebuffer (origin at top-left).
     * @param width The width of the region to copy in pixels.
     */
    @Obfuscated("at")
    public fun copyTextureSubImage(offsetX: Int, height: Int, y: Int, offsetY: Int, x: Int, width: Int) {
        // Both the framebuffer source and the texture destination are converted from top-left to
        // GL's bottom-left origin.
        val flippedY = this.glToolkit!!.viewportHeight - y - height
        this.glToolkit!!.setActiveTexture(this)
        this.glToolkit!!.beginReadFrame(x, flippedY, width, height)
        // The destination row is measured from the texture's bottom. For example, length 256,
        // height 32 and offsetY 0 write starting at texture row 224.
        HdGl.glCopyTexSubImage2D(this.target, 0, offsetX, this.length - height - offsetY, x, flippedY, width, height)
        this.glToolkit!!.endReadFrame()
        HdGl.glFlush()
    }

    /**
     * Detaches this texture from the framebuffer and clears its attachment bindings.
     */
    @Obfuscated("bc")
    final override fun detach() {
        // Binding texture 0 at the stored attachment point removes this texture from the
        // framebuffer. The fields then return to -1, their never-attached value.
        HdGl.glFramebufferTexture2DEXT(this.framebufferTarget, this.framebufferAttachment, this.target, 0, 0)
        this.framebufferAttachment = -1
        this.framebufferTarget = -1
    }

    /**
     * Uploads raw pixel data in alpha format to the texture.
     *
     * @param width The width of the texture image in pixels.
     * @param flipVertical Vertically flips the image data top-to-bottom when `true`.
     * @param height The height of the texture image in pixels.
     * @param format Unused; the data is always uploaded as `GL_ALPHA`.
     * @param data The raw alpha-channel data to upload.
     */
    @Obfuscated("az")
    public fun uploadTextureData(width: Int, flipVertical: Boolean, height: Int, format: Int, data: ByteArray?) {
        // The data is always handled as GL_ALPHA, one byte per pixel, whatever format says.
        var newdata = data

        if(flipVertical) {
            val bytesPerPixel: Int = getBytesPerPixel(GL_ALPHA)
            val bytesPerRow: Int = bytesPerPixel * width
            val oldRowWidth: Int = bytesPerPixel * width

            val flippedPixels = ByteArray(bytesPerRow * height)

            for(y: Int in 0 until height) {
                var targetIndex: Int = bytesPerRow * y
                var sourceIndex: Int = oldRowWidth * (height - y - 1)
                for(x: Int in 0 until bytesPerRow) {
                    flippedPixels[targetIndex++] = newdata!![sourceIndex++]
                }
            }
            newdata = flippedPixels
        }

        this.glToolkit!!.setActiveTexture(this)
        // Rows of width single bytes are often not 4-byte aligned, so alignment is set to 1 for
        // this upload and restored to 4 afterwards.
        HdGl.glPixelStorei(GL_UNPACK_ALIGNMENT, 1)
        if (width != width) {
            HdGl.glPixelStorei(GL_UNPACK_ROW_LENGTH, width)
        }
        HdGl.glTexSubImage2Dub(this.target, 0, 0, 0, width, height, GL_ALPHA, GL_UNSIGNED_BYTE, newdata, 0)
        if (width != width) {
            HdGl.glPixelStorei(GL_UNPACK_ROW_LENGTH, 0)
        }
        HdGl.glPixelStorei(GL_UNPACK_ALIGNMENT, 4)
    }

    @ObfWrapper
    public companion object {
        /**
         * Generates and uploads mipmap levels for the given image data.
         *
         * @param height The height of the source pixel buffer in pixels.
         * @param width The number of pixels stored per row in the source image.
         * @param data The pixel data for the image.
         * @param format The pixel channel layout and order of `data` (e.g. `GL_RGBA`).
         * @param target The texture target to which uploaded mip levels will be bound (e.g. `GL_TEXTURE_2D`).
         * @param internalFormat The internal texture format for storing each mip level (e.g. `GL_RGBA8`).
         */
        @Obfuscated("ab")
        @ObfGetter
        @JvmStatic
        public fun uploadMipmaps(height: Int, width: Int, data: ByteArray?, format: Int, target: Int, internalFormat: Int) {
            var sourceHeight = height
            var sourceWidth = width

            // Each level halves both sides, so non-zero sizes must be powers of two. A size of 0
            // passes these checks.
            if (sourceWidth > 0 && !HdTexture.isPowerOfTwo(sourceWidth)) {
                throw IllegalArgumentException("")
            }

            if (sourceHeight > 0 && !HdTexture.isPowerOfTwo(sourceHeight)) {
                throw IllegalArgumentException("")
            }

            val bytesPerPixel = getBytesPerPixel(format)

            var level = 0
            // The loop stops once the shorter side reaches 1. For example, a 4x4 image uploads
            // levels 4x4, 2x2 and 1x1.
            var shortestSide = if (sourceWidth < sourceHeight) sourceWidth else sourceHeight

            var bufferWidth = sourceWidth shr 1
            var bufferHeight = sourceHeight shr 1

            var sourceBuffer = data
            // This buffer is sized for level 1. Later levels are smaller and reuse the swapped
            // buffers.
            var targetBuffer: ByteArray? = ByteArray(bytesPerPixel * bufferWidth * bufferHeight)

            while(true) {
                // Each level is uploaded before the next one is computed, so level 0 is always the
                // data passed in.
                HdGl.glTexImage2Dub(target, level, internalFormat, sourceWidth, sourceHeight, 0, format, GL_UNSIGNED_BYTE, sourceBuffer, 0)

                if (shortestSide <= 1) {
                    return
                }

                val sourcePitch = sourceWidth * bytesPerPixel
                val mipBuffer = targetBuffer

                // Each channel is averaged in its own pass, starting at index channel and stepping
                // by bytesPerPixel.
                for (channel in 0 until bytesPerPixel) {
                    var targetIndex = channel
                    var firstRowIndex = channel
                    var secondRowIndex = sourcePitch + channel

                    for (y in 0 until bufferHeight) {
                        for (x in 0 until bufferWidth) {
                            // Average each 2x2 block of the current level into one sample of the next level
                            val sampleSum = (sourceBuffer!![firstRowIndex].toInt() and 0xff) + (sourceBuffer[firstRowIndex + bytesPerPixel].toInt() and 0xff) +
                                (sourceBuffer[secondRowIndex].toInt() and 0xff) + (sourceBuffer[secondRowIndex + bytesPerPixel].toInt() and 0xff)
                            // A shift by 2 divides by 4. For example, samples 10, 20, 30 and 40
                            // sum to 100 and give 25.
                            mipBuffer!![targetIndex] = (sampleSum shr 2).toByte()
                            firstRowIndex += bytesPerPixel * 2
                            secondRowIndex += bytesPerPixel * 2
                            targetIndex += bytesPerPixel
                        }

                        // After one output row the indices have already moved one source row
                        // (bufferWidth * 2 pixels). Adding sourcePitch skips the second row of the
                        // pair.
                        firstRowIndex += sourcePitch
                        secondRowIndex += sourcePitch
                    }
                }

                // The buffers swap after each level. From the second computed level on, the array
                // passed in as data is written over.
                val previousSource = sourceBuffer
                sourceBuffer = targetBuffer
                targetBuffer = previousSource
                ++level
                sourceHeight = bufferHeight
                sourceWidth = bufferWidth
                shortestSide = shortestSide shr 1
                bufferHeight = bufferHeight shr 1
                bufferWidth = bufferWidth shr 1
            }
        }

        /**
         * Returns the number of bytes per pixel for a given pixel format.
         *
         * @param format The pixel channel layout and order (e.g. `GL_RGBA`, `GL_RGB`, `GL_ALPHA`).
         * @return the number of bytes per pixel for the specified format
         */
        @Obfuscated("g")
        @ObfGetter
        @JvmStatic
        public fun getBytesPerPixel(format: Int): Int {
            return when (format) {
                GL_RGB -> 3
                GL_RGBA -> 4
                GL_ALPHA -> 1
                GL_LUMINANCE -> 1
                GL_LUMINANCE_ALPHA -> 2
                // 32841 maps to one byte per pixel.
                32841 -> 1 // GL_INTENSITY
                else -> throw IllegalArgumentException("")
            }
        }

        /**
         * Generates and uploads mipmap levels for the given image data.
         *
         * Levels are always uploaded to `GL_TEXTURE_2D` as `GL_RGBA` floats with a `GL_RGBA16F_ARB`
         * internal format; `format`, `target` and `internalFormat` are not used.
         *
         * @param width The width of the source pixel buffer in pixels.
         * @param format The pixel channel layout and order of `pixels` (e.g. `GL_RGBA`).
         * @param target The texture target the texture is bound to.
         * @param pixels The pixel data for each channel.
         * @param height The height of the source pixel buffer in pixels.
         * @param internalFormat The internal texture format requested by the caller.
         */
        @Obfuscated("bk")
        @ObfGetter
        @JvmStatic
        public fun uploadMipmaps(width: Int, format: Int, target: Int, pixels: FloatArray?, height: Int, internalFormat: Int) {
            var sourceWidth = width
            var imageHeight = height

            if (sourceWidth > 0 && !HdTexture.isPowerOfTwo(sourceWidth)) {
                throw IllegalArgumentException("")
            }

            if (imageHeight > 0 && !HdTexture.isPowerOfTwo(imageHeight)) {
                throw IllegalArgumentException("")
            }

            // GL_RGBA gives 4. Here it counts floats per pixel, not bytes.
            val bytesPerPixel: Int = getBytesPerPixel(GL_RGBA)

            var level = 0
            var shortestSide = if (sourceWidth < imageHeight) sourceWidth else imageHeight
            var bufferWidth = sourceWidth shr 1
            var bufferHeight = imageHeight shr 1

            var sourceBuffer = pixels
            var targetBuffer: FloatArray? = FloatArray(bytesPerPixel * bufferWidth * bufferHeight)
            while(true) {
                HdGl.glTexImage2Df(GL_TEXTURE_2D, level, GL_RGBA16F_ARB, sourceWidth, imageHeight, 0, GL_RGBA, GL_FLOAT, sourceBuffer, 0)

                if (shortestSide <= 1) {
                    return
                }

                val srcStride = sourceWidth * bytesPerPixel
                val mipBuffer = targetBuffer

                for (channel in 0 until bytesPerPixel) {
                    var targetIndex = channel
                    var firstRowIndex = channel
                    var secondRowIndex = srcStride + channel

                    for (y in 0 until bufferHeight) {
                        for (x in 0 until bufferWidth) {
                            // Average each 2x2 block of the current level into one sample of the next level
                            val sum = sourceBuffer!![firstRowIndex] + sourceBuffer[firstRowIndex + bytesPerPixel] +
                                sourceBuffer[secondRowIndex] + sourceBuffer[secondRowIndex + bytesPerPixel]
                            // Multiplying by 0.25f averages the four samples of the 2x2 block.
                            mipBuffer!![targetIndex] = 0.25f * sum
                            firstRowIndex += bytesPerPixel * 2
                            secondRowIndex += bytesPerPixel * 2
                            targetIndex += bytesPerPixel
                        }
                        firstRowIndex += srcStride
                        secondRowIndex += srcStride
                    }
                }

                // As in the byte version, the array passed in as pixels becomes scratch space once
                // the buffers swap.
                val previousSource = sourceBuffer
                sourceBuffer = targetBuffer
                targetBuffer = previousSource
                imageHeight = bufferHeight
                sourceWidth = bufferWidth
                level++
                shortestSide = shortestSide shr 1
                bufferWidth = bufferWidth shr 1
                bufferHeight = bufferHeight shr 1
            }
        }
    }
}
