/*
 * Exposes an OpenGl2DTexture as a render buffer attachment. getFrameRenderBuffer attaches the
 * texture's activeHandle at mipmapLevel to the bound GL_FRAMEBUFFER_EXT target. The texture's
 * length is used as the height.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.framebuffer.NativeRenderBuffer

import prinevio.OpenGL

public class FramebufferTexture2DEXT(texture2d: OpenGl2DTexture) : NativeRenderBuffer {
    @JvmField
    public final val texture2d: OpenGl2DTexture
    /**
     * Starts at 0, the base level. It is public and mutable, so any other level must be set before
     * the attach call.
     */
    @JvmField
    public final var mipmapLevel: Int
    init {
         this.texture2d = texture2d
        this.mipmapLevel = 0
    }
    public override fun deallocate() {
    }
    public override fun getFrameRenderBuffer(attachment: Int) {
        // 36160 = GL_FRAMEBUFFER_EXT
        OpenGL.glFramebufferTexture2DEXT(36160, attachment, texture2d.textureTarget, texture2d.activeHandle, mipmapLevel)
    }
    override fun getUseHeight(): Int = texture2d.length
    override fun getUseWidth(): Int = texture2d.width
}
