package com.allabex.game.runetek5.graphics.hd

/**
 * A 2D texture holding one image (sprite, font sheet, clipping mask). s and t are the texture
 * coordinates of the image's far corner: 1.0 for GL_TEXTURE_2D, the pixel size for rectangle
 * textures (GL_TEXTURE_RECTANGLE, 34037), whose coordinates are not normalised.
 */
public class Hd2DImageTexture : Hd2DTexture {

    @JvmField
    public val singleWidth: Int

    @JvmField
    public val singleLength: Int

    @JvmField
    public val s: Float

    @JvmField
    public val t: Float

    /** True when the texture may repeat (normalised GL_TEXTURE_2D), so tiling can use wrapping. */
    @JvmField
    public val tiled: Boolean

    private constructor(glToolkit: HdToolkit?, target: Int, internalFormat: Int, width: Int, height: Int) : super(glToolkit, target, internalFormat, width, height) {
        singleWidth = width
        singleLength = height
        // Only rectangle textures are untiled, and their coordinates count pixels; for example, a
        // 100x50 rectangle texture gets s=100 and t=50.
        tiled = target != 34037
        s = if (tiled) 1.0f else width.toFloat()
        t = if (tiled) 1.0f else height.toFloat()
    }

    private constructor(glToolkit: HdToolkit?, target: Int, width: Int, height: Int, pixels: IntArray?, rowLength: Int, offset: Int) : super(glToolkit, target, 6408, width, height, false, pixels, rowLength, offset, true) {
        singleWidth = width
        singleLength = height
        tiled = target != 34037
        s = if (tiled) 1.0f else width.toFloat()
        t = if (tiled) 1.0f else height.toFloat()
    }

    private constructor(glToolkit: HdToolkit?, target: Int, internalFormat: Int, width: Int, height: Int, data: ByteArray?, format: Int) : super(glToolkit, target, internalFormat, width, height, false, data, format, true) {
        singleWidth = width
        singleLength = height
        tiled = target != 34037
        s = if (tiled) 1.0f else width.toFloat()
        t = if (tiled) 1.0f else height.toFloat()
    }

    private constructor(glToolkit: HdToolkit?, target: Int, x: Int, y: Int, width: Int, height: Int, capture: Boolean) : super(glToolkit, target, x, y, width, height) {
        singleWidth = width
        singleLength = height
        // A capture is never marked tiled, even as GL_TEXTURE_2D, so s and t depend only on the
        // target.
        tiled = false
        s = if (target == 34037) width.toFloat() else 1.0f
        t = if (target == 34037) height.toFloat() else 1.0f
    }

    public companion object {

        /** GL_TEXTURE_2D when framebuffer objects (and so NPOT textures) are there or the size is a power of two, else a rectangle texture when supported. */
        private fun targetFor(glToolkit: HdToolkit?, width: Int, height: Int): Int {
            // The factories pass glToolkit straight through, so a null toolkit throws here.
            val toolkit = glToolkit!!
            // For example, 64x64 always gets GL_TEXTURE_2D. 100x50 gets a rectangle texture only
            // when framebuffer objects are absent and rectangles are supported; otherwise it also
            // gets GL_TEXTURE_2D.
            return if (toolkit.extFramebufferObject || (isPowerOfTwo(width) && isPowerOfTwo(height)) || !toolkit.arbRectangleTexturesSupported) 3553 else 34037
        }

        @JvmStatic
        public fun createEmpty(glToolkit: HdToolkit?, internalFormat: Int, width: Int, height: Int): Hd2DImageTexture =
            Hd2DImageTexture(glToolkit, targetFor(glToolkit, width, height), internalFormat, width, height)

        /**
         * Takes x, width, y, height, in a different order from the constructor's x, y, width,
         * height.
         */
        @JvmStatic
        public fun createFromScreenCapture(glToolkit: HdToolkit?, x: Int, width: Int, y: Int, height: Int): Hd2DImageTexture =
            Hd2DImageTexture(glToolkit, targetFor(glToolkit, width, height), x, y, width, height, true)

        /**
         * Takes height before width; callers must keep this order.
         */
        @JvmStatic
        public fun createFromPixels(pixels: IntArray?, offset: Int, rowLength: Int, height: Int, width: Int, glToolkit: HdToolkit?): Hd2DImageTexture =
            Hd2DImageTexture(glToolkit, targetFor(glToolkit, width, height), width, height, pixels, rowLength, offset)

        /** An alpha-only texture (font sheets, clipping masks) from one byte per pixel. */
        @JvmStatic
        public fun createSurface(data: ByteArray?, height: Int, glToolkit: HdToolkit?, width: Int): Hd2DImageTexture =
            Hd2DImageTexture(glToolkit, targetFor(glToolkit, width, height), 6406, width, height, data, 6406)
    }
}
