/*
 * Creates a two-texel 1D texture from the given bytes, uploaded as unsigned bytes in pixelFormat,
 * and turns on linear filtering. setActive rebinds it and clamps the S coordinate to the edge.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import prinevio.OpenGL

// 3552 = GL_TEXTURE_1D
public class OpenGl1DTexture(toolkit: OpenGlToolkit, internalFormat: GLFormat, format: GLActionFormat, data: ByteArray, pixelFormat: GLFormat) : OpenGlTexture(toolkit, 3552, internalFormat, format, 2, false) {
    @JvmField
    public final val width: Int
    init {
         this.width = 2
        activeToolkit.bindTextureForMutation(this as OpenGlTexture)
        // 3317 = GL_UNPACK_ALIGNMENT, 5121 = GL_UNSIGNED_BYTE
        OpenGL.glPixelStorei(3317, 1)
        // Uploads level 0 with no border, width texels wide, and converts the internal format
        // through the toolkit using actionFormat.
        OpenGL.glTexImage1Dub(textureTarget, 0, OpenGlToolkit.getInternalTextureFormat(this.internalFormat, actionFormat), width, 0, OpenGlToolkit.format(pixelFormat), 5121, data, 0)
        OpenGL.glPixelStorei(3317, 4)
        setLinearTextureFilter(true)
    }
    public fun setActive() {
        // The texture must be bound first, because glTexParameteri changes whichever texture is
        // bound to textureTarget.
        activeToolkit.bindTextureForMutation(this as OpenGlTexture)
        // 10242 = GL_TEXTURE_WRAP_S, 33071 = GL_CLAMP_TO_EDGE
        OpenGL.glTexParameteri(textureTarget, 10242, 33071)
    }
}
