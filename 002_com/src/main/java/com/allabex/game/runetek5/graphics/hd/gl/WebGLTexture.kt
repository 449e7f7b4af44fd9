package com.allabex.game.runetek5.graphics.hd.gl

/**
 * A WebGL texture plus the facts recorded about it when it was specified.
 */
class WebGLTexture(@JvmField val id: Int) {
    /** Internal format as given to `glTexImage2D`. */
    @JvmField var internalFormat = 0

    /** Dimensions of level 0 in texels; -1 until known. */
    @JvmField var width = -1
    /**
     * Width and height stay -1 until a level-0 image has been specified, so callers must test for
     * that.
     */
    @JvmField var height = -1

    /** Whether mipmaps are generated for this texture. */
    @JvmField var generateMipmap = false
}
