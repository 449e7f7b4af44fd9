package com.allabex.game.runetek5.graphics.texture.sampler

import com.allabex.game.runetek5.toolkit.opengl.GLFormat

/**
 * A two-dimensional texture of a native toolkit, with its contents updatable in regions.
 */
interface NativeTextureSampler : TextureSampler {
    fun getTextureWidth(): Int

    fun getTextureHeight(): Int

    /** Whether repeat wrapping is available; setRepeat has no effect where it is not. */
    fun supportsTextureRepeat(): Boolean

    fun setRepeat(repeatS: Boolean, repeatT: Boolean)

    /** Converts a pixel position to a texture coordinate. */
    fun toTextureCoordS(x: Float): Float

    /**
     * As toTextureCoordS, for the vertical axis.
     */
    fun toTextureCoordT(y: Float): Float

    /** Replaces a region with ARGB pixels; a rowLength of 0 means rows as wide as the region. */
    fun updateTextureRegion(offsetX: Int, offsetY: Int, regionWidth: Int, regionHeight: Int, pixels: IntArray, offset: Int, rowLength: Int)

    /**
     * As updateTextureRegion, but from bytes laid out as [format] describes.
     */
    fun updateSubImageByte(offsetX: Int, offsetY: Int, regionWidth: Int, regionHeight: Int, data: ByteArray, format: GLFormat, offset: Int, rowLength: Int)

    /** Reads destWidth by destHeight ARGB pixels into [dest]. */
    fun readPixels(destWidth: Int, destHeight: Int, dest: IntArray)

    /** Builds the mipmap levels; whether that was done. */
    fun enableMipmapping(): Boolean
}
