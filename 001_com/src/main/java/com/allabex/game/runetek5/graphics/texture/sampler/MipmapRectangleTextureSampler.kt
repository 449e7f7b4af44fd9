package com.allabex.game.runetek5.graphics.texture.sampler

import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import prinevio.OpenGL

/**
 * A 2D dynamic texture.
 *
 */
class MipmapRectangleTextureSampler : MipmapTextureSampler, RectangleTextureSampler {

    /**
     * Float data is uploaded as GL_FLOAT; the row length is reset to 0 both before and after, so
     * the upload reads tightly packed rows.
     */
    constructor(
        toolkit: OpenGLNativeToolkit,
        format: GLFormat,
        width: Int,
        height: Int,
        pixels: FloatArray
    ) : super(toolkit, OpenGL.GL_TEXTURE_RECTANGLE_NV, format, GLActionFormat.FLOAT_32_ARB, width * height, false) {
        this.width = width
        this.height = height

        // The texture must be bound before glTexImage2D, which acts on the currently bound
        // texture.
        activeToolkit.setTextureSampler(this as TextureSampler)

        OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ROW_LENGTH, 0)

        OpenGL.glTexImage2Df(
            textureTarget,
            0,
            OpenGLNativeToolkit.texture2dInternalFormat(this.pixelFormat, this.pixelActionFormat),
            width,
            height,
            0,
            OpenGLNativeToolkit.texture2dFormat(this.pixelFormat),
            OpenGL.GL_FLOAT,
            pixels,
            0
        )

        OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ROW_LENGTH, 0)
    }

    constructor(
        toolkit: OpenGLNativeToolkit, format: GLFormat,
        actionFormat: GLActionFormat, width: Int, height: Int
    ) : super(toolkit, OpenGL.GL_TEXTURE_RECTANGLE_NV, format, actionFormat, height * width, false) {
        this.width = width
        this.height = height

        activeToolkit.setTextureSampler(this as TextureSampler)

        // Null data allocates storage of width by height without initialising the texels.
        OpenGL.glTexImage2Dub(
            textureTarget,
            0,
            OpenGLNativeToolkit.texture2dInternalFormat(this.pixelFormat, this.pixelActionFormat),
            width,
            height,
            0,
            OpenGLNativeToolkit.texture2dFormat(this.pixelFormat),
            OpenGLNativeToolkit.actionFormatDataType(this.pixelActionFormat),
            null,
            0
        )
    }

    constructor(toolkit: OpenGLNativeToolkit, width: Int, height: Int, pixels: IntArray, offset: Int, rowLength: Int) : super(
        toolkit,
        OpenGL.GL_TEXTURE_RECTANGLE_NV,
        GLFormat.RGBA,
        GLActionFormat.PIXEL_FORMAT,
        height * width,
        false
    ) {
        this.width = width
        this.height = height

        activeToolkit.setTextureSampler(this as TextureSampler)

        // Lets the texture be cut from a wider source image; the row length is restored to 0 so
        // later uploads are not skewed.
        OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ROW_LENGTH, rowLength)
        // The offset counts ints, as OpenGL.glTexImage2Di reads it; for example, offset 10 starts
        // at pixels[10].
        OpenGL.glTexImage2Di(
            textureTarget,
            0,
            OpenGL.GL_RGBA,
            width,
            height,
            0,
            OpenGL.GL_BGRA,
            activeToolkit.pixelType,
            pixels,
            offset
        )
        OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ROW_LENGTH, 0)
    }

    constructor(
        toolkit: OpenGLNativeToolkit,
        format: GLFormat,
        width: Int,
        height: Int,
        data: ByteArray
    ) : super(
        toolkit,
        OpenGL.GL_TEXTURE_RECTANGLE_NV,
        format,
        GLActionFormat.PIXEL_FORMAT,
        width * height,
        false
    ) {
        this.width = width
        this.height = height

        activeToolkit.setTextureSampler(this as TextureSampler)

        // Byte rows need not be 4-byte aligned; for example, a 3-wide RGB row is 9 bytes.
        // Alignment returns to 4 after the upload.
        OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ALIGNMENT, 1)
        OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ROW_LENGTH, 0)
        OpenGL.glTexImage2Dub(
            textureTarget,
            0,
            OpenGLNativeToolkit.texture2dInternalFormat(this.pixelFormat, this.pixelActionFormat),
            width,
            height,
            0,
            OpenGLNativeToolkit.texture2dFormat(this.pixelFormat),
            OpenGL.GL_UNSIGNED_BYTE,
            data,
            0
        )

        OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ROW_LENGTH, 0)
        OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ALIGNMENT, 4)
    }

    /**
     * Converts the x component of a pixel location to a texture coordinate.
     *
     * @param x the x pixel
     * @return the horizontal texture coordinate
     */
    override fun toTextureCoordS(x: Float): Float {
        // Rectangle textures take unnormalised texel coordinates, so a pixel position is already
        // the texture coordinate.
        return x
    }

    /**
     * Converts the y component of a pixel location to a texture coordinate.
     *
     * @param y the y pixel
     * @return the vertical texture coordinate
     */
    override fun toTextureCoordT(y: Float): Float {
        return y
    }

    public override fun updateTextureRegion(
        offsetX: Int,
        offsetY: Int,
        regionWidth: Int,
        regionHeight: Int,
        pixels: IntArray,
        offset: Int,
        rowLength: Int
    ) {
        var rowLength = rowLength
        // A row length of 0 means the source rows are exactly as wide as the region.
        if (rowLength == 0) {
            rowLength = regionWidth
        }

        activeToolkit.setTextureSampler(this as TextureSampler)

        // The row length is set only when it differs from the region width, and is reset to 0
        // afterwards.
        if (regionWidth != rowLength) {
            OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ROW_LENGTH, rowLength)
        }
        OpenGL.glTexSubImage2Di(
            textureTarget,
            0,
            offsetX,
            offsetY,
            regionWidth,
            regionHeight,
            OpenGL.GL_BGRA,
            activeToolkit.pixelType,
            pixels,
            offset
        )
        if (regionWidth != rowLength) {
            OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ROW_LENGTH, 0)
        }
    }

    /**
     * Toggles repeat mode of texels outside the 0-1 UV range. (Currently unsupported)
     *
     * @param repeatS If texels outside the 0-1 U range should repeat
     * @param repeatT If texels outside the 0-1 V range should repeat
     */
    override fun setRepeat(repeatS: Boolean, repeatT: Boolean) {
    }

    /**
     * Updates a sub region of the texture with a set of bytes.
     *
     * @param offsetX      the offset from the x origin
     * @param offsetY      the offset from the y origin
     * @param regionWidth  the width of the region
     * @param regionHeight the height of the region
     * @param data         the pixel data
     * @param format       the format of the pixel data
     * @param offset       the offset
     * @param rowLength    the row length of the pixel data, or 0 to use the region width
     */
    public override fun updateSubImageByte(
        offsetX: Int,
        offsetY: Int,
        regionWidth: Int,
        regionHeight: Int,
        data: ByteArray,
        format: GLFormat,
        offset: Int,
        rowLength: Int
    ) {
        var rowLength = rowLength
        if (rowLength == 0) {
            rowLength = regionWidth
        }

        activeToolkit.setTextureSampler(this as TextureSampler)

        // Alignment is forced to 1 for byte rows of any width and restored to 4 at the end, so
        // other uploads see the usual default.
        OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ALIGNMENT, 1)
        if (regionWidth != rowLength) {
            OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ROW_LENGTH, rowLength)
        }
        OpenGL.glTexSubImage2Dub(
            textureTarget,
            0,
            offsetX,
            offsetY,
            regionWidth,
            regionHeight,
            OpenGLNativeToolkit.texture2dFormat(format),
            OpenGL.GL_UNSIGNED_BYTE,
            data,
            offset
        )

        if (regionWidth != rowLength) {
            OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ROW_LENGTH, 0)
        }
        OpenGL.glPixelStorei(OpenGL.GL_UNPACK_ALIGNMENT, 4)
    }

    /**
     * {@inheritDoc}
     */
    override fun enableMipmapping(): Boolean {
        return super.enableMipmapping()
    }

    override fun getTextureWidth(): Int = width

    override fun getTextureHeight(): Int = height

    /**
     * A new attachment to mipmap level 0 is made on each access.
     */
    override val framebuffer: FrameBuffer
        get() = FrameBufferRectangleTexture(this, 0) as FrameBuffer

    /**
     * Rectangle textures do not support repeat wrapping, so setRepeat has no effect.
     */
    override fun supportsTextureRepeat(): Boolean {
        return false
    }

    /**
     * {@inheritDoc}
     */
    override fun setSamplerMode(mode: SampleMode) {
        super.setSamplerMode(mode)
    }

    override fun deallocate() {
        super.deallocate();
    }

    override fun readPixels(destWidth: Int, destHeight: Int, dest: IntArray) {
        // Reads the whole level-0 image, since glGetTexImage cannot read a sub region; the scratch
        // buffer holds width times height ints.
        val scratch = IntArray(this.getTextureWidth() * this.getTextureHeight())

        val textureWidth: Int = this.getTextureWidth()
        activeToolkit.setTextureSampler(this as TextureSampler)
        OpenGL.glGetTexImagei(textureTarget, 0, OpenGL.GL_BGRA, OpenGL.GL_UNSIGNED_BYTE, scratch, 0)

        // Copy rows in reverse order to flip the image vertically
        var row = 0
        while (row < destHeight) {
            // Source rows are taken bottom-up with the texture's own stride, and each destination
            // row has destWidth ints. For example, with destHeight 4, row 0 reads source row 3.
            // destWidth and destHeight must not exceed the texture's size.
            val y_o: Int = (destHeight - 1 - row) * textureWidth
            val y_i: Int = row * destWidth
            System.arraycopy(scratch, y_o, dest, y_i, destWidth)
            row++
        }
    }

    override fun bindTexture() {
        super.bindTexture()
    }

    @JvmField
    val width: Int;
    @JvmField
    val height: Int;
}
