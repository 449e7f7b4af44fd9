/*
 * A two-dimensional texture on GL_TEXTURE_2D, built from packed Int, byte (including DXT1 and DXT5
 * compressed), float or no initial data; each constructor makes the texture current before
 * uploading. Once built, it supports sub-region uploads, wrap-mode changes, reading level 0 back
 * into an Int array, and converting pixel positions to normalized coordinates. Unpack row length
 * and alignment are set around each upload and put back to 0 and 4 afterwards.
 */
package com.allabex.game.runetek5.graphics.texture.sampler

import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.graphics.texture.FrameBufferTexture2D
import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import prinevio.OpenGL

public class MipmapTextureSampler2D : MipmapTextureSampler, RectangleTextureSampler {
    @JvmField
    public val width: Int

    @JvmField
    public val height: Int

    // 3553 = GL_TEXTURE_2D
    public constructor(
        toolkit: OpenGLNativeToolkit,
        width: Int,
        height: Int,
        mipmapsGenerated: Boolean,
        pixels: IntArray,
        offset: Int,
        rowLength: Int,
    ) : super(toolkit, 3553, GLFormat.RGBA, GLActionFormat.PIXEL_FORMAT, height * width, mipmapsGenerated) {
        this.width = width
        this.height = height
        // Upload calls act on the bound texture, so this sampler is made current first.
        activeToolkit.setTextureSampler(this)
        // generateMipmaps reads from index 0 and assumes rows exactly width texels long, so any
        // offset or row length falls back to a single level 0 upload that honours them.
        if (mipmapsGenerated && rowLength == 0 && offset == 0) {
            generateMipmaps(textureTarget, width, height, pixels)
        } else {
            // 3314 = GL_UNPACK_ROW_LENGTH, 6408 = GL_RGBA, 32993 = GL_BGRA
            OpenGL.glPixelStorei(3314, rowLength)
            OpenGL.glTexImage2Di(textureTarget, 0, 6408, width, height, 0, 32993, activeToolkit.pixelType, pixels, offset)
            OpenGL.glPixelStorei(3314, 0)
        }
    }

    public override fun bindTexture() {
        // The qualifier selects the MipmapTextureSampler implementation; this override and the
        // ones below add nothing else.
        super<MipmapTextureSampler>.bindTexture()
    }

    /**
     * Lets callers use setRepeat to choose GL_REPEAT on either axis.
     */
    public override fun supportsTextureRepeat(): Boolean {
        return true
    }

    public override fun getTextureWidth(): Int {
        return width
    }

    public override fun getTextureHeight(): Int {
        return height
    }

    public override fun setRepeat(repeatS: Boolean, repeatT: Boolean) {
        activeToolkit.setTextureSampler(this)
        // 10242/10243 = GL_TEXTURE_WRAP_S/T, 10497 = GL_REPEAT, 33071 = GL_CLAMP_TO_EDGE
        OpenGL.glTexParameteri(textureTarget, 10242, if (repeatS) 10497 else 33071)
        OpenGL.glTexParameteri(textureTarget, 10243, if (repeatT) 10497 else 33071)
    }

    public override fun updateSubImageByte(offsetX: Int, offsetY: Int, regionWidth: Int, regionHeight: Int, data: ByteArray, format: GLFormat, offset: Int, rowLength: Int) {
        activeToolkit.setTextureSampler(this)
        // 3317 = GL_UNPACK_ALIGNMENT, 3314 = GL_UNPACK_ROW_LENGTH, 5121 = GL_UNSIGNED_BYTE
        OpenGL.glPixelStorei(3317, 1)
        OpenGL.glPixelStorei(3314, rowLength)
        OpenGL.glTexSubImage2Dub(textureTarget, 0, offsetX, offsetY, regionWidth, regionHeight, OpenGLNativeToolkit.texture2dFormat(format), 5121, data, offset)
        OpenGL.glPixelStorei(3314, 0)
        OpenGL.glPixelStorei(3317, 4)
    }

    public constructor(toolkit: OpenGLNativeToolkit, format: GLFormat, width: Int, height: Int, mipmapped: Boolean, pixels: ByteArray) : super(toolkit, 3553, format, GLActionFormat.PIXEL_FORMAT, width * height, mipmapped) {
        this.width = width
        this.height = height
        activeToolkit.setTextureSampler(this)
        OpenGL.glPixelStorei(3317, 1)
        if (mipmapped) {
            generateMipmaps(textureTarget, width, height, pixels)
        } else {
            OpenGL.glPixelStorei(3314, 0)
            // DXT1 stores 4 bits per texel and DXT5 stores 8, so the image sizes are
            // width*height/2 and width*height bytes; a 64x64 image takes 2048 or 4096.
            if (format === GLFormat.COMPRESSED_DXT1) {
                // 33777 = GL_COMPRESSED_RGBA_S3TC_DXT1_EXT
                OpenGL.glCompressedTexImage2Dub(textureTarget, 0, 33777, width, height, 0, width * height / 2, pixels, 0)
            } else if (format === GLFormat.COMPRESSED_DXT5) {
                // 33779 = GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
                OpenGL.glCompressedTexImage2Dub(textureTarget, 0, 33779, width, height, 0, width * height, pixels, 0)
            } else {
                OpenGL.glTexImage2Dub(textureTarget, 0, OpenGLNativeToolkit.texture2dInternalFormat(pixelFormat, pixelActionFormat), width, height, 0, OpenGLNativeToolkit.texture2dFormat(pixelFormat), 5121, pixels, 0)
            }
            OpenGL.glPixelStorei(3314, 0)
        }
        OpenGL.glPixelStorei(3317, 4)
    }

    /**
     * Float data always takes the mipmap path, so true is passed up and the size is counted with
     * the 4/3 factor.
     */
    public constructor(toolkit: OpenGLNativeToolkit, format: GLFormat, width: Int, height: Int, pixels: FloatArray) : super(toolkit, 3553, format, GLActionFormat.FLOAT_32_ARB, width * height, true) {
        this.width = width
        this.height = height
        activeToolkit.setTextureSampler(this)
        generateMipmaps(textureTarget, width, height, pixels)
    }

    public constructor(toolkit: OpenGLNativeToolkit, format: GLFormat, actionFormat: GLActionFormat, width: Int, height: Int) : super(toolkit, 3553, format, actionFormat, height * width, false) {
        this.width = width
        this.height = height
        activeToolkit.setTextureSampler(this)
        // Null data allocates level 0 storage with no initial contents; the data type comes from
        // the action format.
        OpenGL.glTexImage2Dub(textureTarget, 0, OpenGLNativeToolkit.texture2dInternalFormat(pixelFormat, pixelActionFormat), width, height, 0, OpenGLNativeToolkit.texture2dFormat(pixelFormat), OpenGLNativeToolkit.actionFormatDataType(pixelActionFormat), null, 0)
    }

    /**
     * Each read builds a new FrameBufferTexture2D wrapping this sampler.
     */
    public override val framebuffer: FrameBuffer
        get() = FrameBufferTexture2D(this, 0)

    /**
     * Divides by the full width, so 128 on a 256-wide texture gives 0.5.
     */
    public override fun toTextureCoordS(pixelS: Float): Float {
        return pixelS / width
    }

    public override fun toTextureCoordT(pixelT: Float): Float {
        return pixelT / height
    }

    public override fun updateTextureRegion(offsetX: Int, offsetY: Int, regionWidth: Int, regionHeight: Int, pixels: IntArray, offset: Int, rowLength: Int) {
        activeToolkit.setTextureSampler(this)
        OpenGL.glPixelStorei(3314, rowLength)
        OpenGL.glTexSubImage2Di(textureTarget, 0, offsetX, offsetY, regionWidth, regionHeight, 32993, activeToolkit.pixelType, pixels, offset)
        OpenGL.glPixelStorei(3314, 0)
    }

    public override fun readPixels(destWidth: Int, destHeight: Int, dest: IntArray) {
        val pixels = IntArray(width * height)
        activeToolkit.setTextureSampler(this)
        // Reads the whole of level 0 as GL_BGRA bytes into a full-size buffer, whatever the
        // destination size.
        OpenGL.glGetTexImagei(textureTarget, 0, 32993, 5121, pixels, 0)
        // copy rows bottom-up to flip the image vertically
        for (y in 0..<destHeight) {
            // Destination row y comes from source row destHeight-1-y; with destHeight 3, dest row
            // 0 comes from source row 2. Only the first destWidth texels of each row are copied,
            // and source rows are width apart.
            System.arraycopy(pixels, width * (destHeight - 1 - y), dest, destWidth * y, destWidth)
        }
    }

    /**
     * Always writes level 0 starting at 0,0; row length is 0, so pixels must be tightly packed.
     */
    public fun updateSubImageFloat(regionWidth: Int, regionHeight: Int, pixels: FloatArray, format: GLFormat) {
        activeToolkit.setTextureSampler(this)
        OpenGL.glPixelStorei(3314, 0)
        // 5126 = GL_FLOAT
        OpenGL.glTexSubImage2Df(textureTarget, 0, 0, 0, regionWidth, regionHeight, OpenGLNativeToolkit.texture2dFormat(format), 5126, pixels, 0)
        OpenGL.glPixelStorei(3314, 0)
    }

    public override fun setSamplerMode(mode: SampleMode) {
        super<MipmapTextureSampler>.setSamplerMode(mode)
    }

    public override fun deallocate() {
        super<MipmapTextureSampler>.deallocate()
    }

    /**
     * The base version generates the levels on the GPU and always returns true.
     */
    public override fun enableMipmapping(): Boolean {
        return super<MipmapTextureSampler>.enableMipmapping()
    }
}
