/*
 * Attaches one mip level of a sampler's 2D texture to the bound framebuffer at a caller-chosen
 * attachment point. It reports the texture's own width and height as the usable size. deallocate
 * does nothing, so this wrapper never deletes the sampler's texture.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.graphics.texture.sampler.MipmapTextureSampler2D

import prinevio.OpenGL

public class FrameBufferTexture2D(mipmapTextureSampler: MipmapTextureSampler2D, mipmapLevel: Int) : TextureFramebufferGenerator {
    @JvmField
    public final val mipmapTextureSampler: MipmapTextureSampler2D
    @JvmField
    public final val mipmapLevel: Int
    init {
         this.mipmapTextureSampler = mipmapTextureSampler
        this.mipmapLevel = mipmapLevel
    }
    public override fun deallocate() {
    }
    /**
     * glFramebufferTexture2DEXT acts on whichever framebuffer is currently bound to
     * GL_FRAMEBUFFER_EXT, so the caller must bind that framebuffer before calling this.
     */
    public override fun generateTextureFramebuffer(attachmentPoint: Int) {
        // 36160 = GL_FRAMEBUFFER_EXT
        OpenGL.glFramebufferTexture2DEXT(36160, attachmentPoint, mipmapTextureSampler.textureTarget, mipmapTextureSampler.texture, mipmapLevel)
    }
    override fun getUseHeight(): Int = mipmapTextureSampler.getTextureHeight()
    override fun getUseWidth(): Int = mipmapTextureSampler.getTextureWidth()
}
