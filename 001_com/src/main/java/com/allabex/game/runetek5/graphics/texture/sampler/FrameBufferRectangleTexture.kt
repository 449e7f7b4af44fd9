/*
 * Attaches one mipmap level of a rectangle texture sampler to the framebuffer through
 * glFramebufferTexture2DEXT, using that sampler's texture target and texture name. The usable
 * width and height are read from the sampler on each call, so they always match that texture's
 * size.
 */
package com.allabex.game.runetek5.graphics.texture.sampler

import com.allabex.game.runetek5.graphics.texture.TextureFramebufferGenerator
import prinevio.OpenGL

/**
 * OpenGL framebuffer which renders onto a rectangle texture in OpenGL.
 *
 */
class FrameBufferRectangleTexture(
    /**
     * The texture sampler.
     */
    @JvmField val mipmapTextureSampler: MipmapRectangleTextureSampler,
    /**
     * The mipmap level.
     */
    @JvmField val mipmapLevel: Int
) : TextureFramebufferGenerator {
    /**
     * {@inheritDoc}
     */
    override fun getUseWidth(): Int = mipmapTextureSampler.getTextureWidth()

    /**
     * {@inheritDoc}
     */
    override fun getUseHeight(): Int = mipmapTextureSampler.getTextureHeight()

    /**
     * Empty, because this object creates no GL resource of its own; the attached texture is only
     * reached through mipmapTextureSampler.
     */
    override fun deallocate() {
    }

    /**
     * {@inheritDoc}
     */
    override fun generateTextureFramebuffer(attachmentPoint: Int): Unit = OpenGL.glFramebufferTexture2DEXT(
        OpenGL.GL_FRAMEBUFFER_EXT,
        attachmentPoint,
        mipmapTextureSampler.textureTarget,
        mipmapTextureSampler.texture,
        mipmapLevel
    )

}
