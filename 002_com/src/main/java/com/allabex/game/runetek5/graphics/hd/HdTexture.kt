package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.toolkit.companion.Binding

/**
 * One GL texture name of the HD toolkit. It tracks its filter and mipmap state and keeps the
 * toolkit's textureBuffersSize total in step with its estimated footprint.
 */
public abstract class HdTexture(
    @JvmField public val glToolkit: HdToolkit?,
    @JvmField public val target: Int,
    @JvmField public val internalFormat: Int,
    private val pixelCount: Int,
    mipmapped: Boolean
) : Binding {

    @JvmField
    public var id: Int

    private var linearFilter: Boolean = false

    private var mipmapped: Boolean = mipmapped

    /**
     * This block runs after the properties above, so sizeBytes sees the constructor's mipmapped
     * value. The starting footprint is added to the toolkit total.
     */
    init {
        HdGl.glGenTextures(1, GEN_IDS, 0)
        id = GEN_IDS[0]
        updateSize(0)
    }

    /** Detaches this texture from the framebuffer it is attached to. */
    public abstract override fun detach()

    public fun setLinearFilter(linear: Boolean) {
        if (linearFilter != linear) {
            linearFilter = linear
            applyFilter()
        }
    }

    public fun setMipmapped(mipmapped: Boolean) {
        if (this.mipmapped != mipmapped) {
            // Measured before the flag flips, so updateSize swaps the old footprint for the new
            // one.
            val before = sizeBytes()
            this.mipmapped = mipmapped
            applyFilter()
            updateSize(before)
        }
    }

    private fun applyFilter() {
        glToolkit!!.setActiveTexture(this)
        if (linearFilter) {
            // 10241 is GL_TEXTURE_MIN_FILTER and 10240 GL_TEXTURE_MAG_FILTER. 9987 is
            // GL_LINEAR_MIPMAP_LINEAR and 9729 GL_LINEAR.
            HdGl.glTexParameteri(target, 10241, if (mipmapped) 9987 else 9729)
            HdGl.glTexParameteri(target, 10240, 9729)
        } else {
            // 9984 is GL_NEAREST_MIPMAP_NEAREST and 9728 GL_NEAREST. Magnification never uses
            // mipmaps.
            HdGl.glTexParameteri(target, 10241, if (mipmapped) 9984 else 9728)
            HdGl.glTexParameteri(target, 10240, 9728)
        }
    }

    private fun sizeBytes(): Int {
        val size = getBytesPerPixel(internalFormat) * pixelCount
        // A full mip chain adds about a third. Example: 65536 RGBA8 texels give 262144 bytes, or
        // 349525 when mipmapped.
        return if (mipmapped) size * 4 / 3 else size
    }

    private fun updateSize(before: Int) {
        val toolkit = glToolkit ?: return
        toolkit.textureBuffersSize -= before
        toolkit.textureBuffersSize += sizeBytes()
    }

    /** Hands the GL name to the toolkit to free later; a 0 id means already released. */
    public fun delete() {
        // A second call does nothing, because id is 0 after the first.
        if (id > 0) {
            glToolkit!!.textureBuffersSize -= sizeBytes()
            GEN_IDS[0] = id
            HdGl.glDeleteTextures(1, GEN_IDS, 0)
            id = 0
        }
    }

    public companion object {
        private val GEN_IDS = IntArray(1)

        /** True for positive powers of two. */
        @JvmStatic
        public fun isPowerOfTwo(value: Int): Boolean = value > 0 && (value and (value - 1)) == 0

        /** The base (client) format matching a sized or unsized internal format. */
        @JvmStatic
        public fun getBaseFormat(internalFormat: Int): Int = when (internalFormat) {
            6406, 32828, 32829, 32830, 34816, 34838 -> 6406 // GL_ALPHA
            6409, 32832, 32835, 34818, 34840 -> 6409 // GL_LUMINANCE
            6410, 32837, 32840, 34819, 34841 -> 6410 // GL_LUMINANCE_ALPHA
            6407, 32849, 32852, 34837, 34843 -> 6407 // GL_RGB
            6408, 32856, 32859, 34836, 34842, 35907 -> 6408 // GL_RGBA (35907 GL_SRGB8_ALPHA8)
            6402, 33189, 33190, 33191 -> 6402 // GL_DEPTH_COMPONENT
            else -> throw IllegalArgumentException("")
        }

        /** Bytes per texel of an internal format (also used for renderbuffer formats). */
        @JvmStatic
        public fun getBytesPerPixel(format: Int): Int = when (format) {
            // Unknown formats count as 4 bytes here, whereas getBaseFormat throws on them.
            6406, 6409, 32828, 32832, 36168 -> 1
            6410, 32837, 32829, 32835, 33189, 34816, 34818 -> 2
            6407, 32849, 33190 -> 3
            6408, 32856, 33191, 34819, 34836, 34838, 34840, 34842 -> 4
            34837, 34843 -> 6
            34841 -> 8
            else -> 4
        }

        /**
         * Uploads packed BGRA pixels as level 0 and every box-filtered level down to 1x1. Width and
         * height must be powers of two.
         */
        @JvmStatic
        public fun uploadMipmapped(target: Int, internalFormat: Int, height: Int, pixelType: Int, width: Int, pixels: IntArray?) {
            var levelWidth = width
            var levelHeight = height
            var source = pixels!!
            var level = 0
            while (true) {
                // 32993 is GL_BGRA.
                HdGl.glTexImage2Di(target, level, internalFormat, levelWidth, levelHeight, 0, 32993, pixelType, source, 0)
                if (levelWidth <= 1 && levelHeight <= 1) {
                    break
                }
                val halfWidth = if (levelWidth > 1) levelWidth shr 1 else 1
                val halfHeight = if (levelHeight > 1) levelHeight shr 1 else 1
                val stepX = if (levelWidth > 1) 1 else 0
                // stepY is one row down. A side already at 1 has a step of 0, so the same texel is
                // read twice and still averaged.
                val stepY = if (levelHeight > 1) levelWidth else 0
                val dest = IntArray(halfWidth * halfHeight)
                for (y in 0 until halfHeight) {
                    for (x in 0 until halfWidth) {
                        val i = y * 2 * levelWidth + x * 2
                        val a = source[i]
                        val b = source[i + stepX]
                        val c = source[i + stepY]
                        val d = source[i + stepX + stepY]
                        var out = 0
                        var shift = 0
                        while (shift < 32) {
                            // Each byte channel is averaged on its own, rounding down. Example:
                            // 10, 20, 30 and 41 give 25.
                            val sum = (a ushr shift and 255) + (b ushr shift and 255) + (c ushr shift and 255) + (d ushr shift and 255)
                            out = out or ((sum shr 2) shl shift)
                            shift += 8
                        }
                        dest[y * halfWidth + x] = out
                    }
                }
                source = dest
                levelWidth = halfWidth
                levelHeight = halfHeight
                level++
            }
        }
    }
}
