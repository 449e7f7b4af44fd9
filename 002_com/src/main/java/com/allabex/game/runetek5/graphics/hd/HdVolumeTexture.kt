package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl

import kotlin.jvm.JvmField

/**
 * A Volume Texture wrapper for a graphics card.
 */
public class HdVolumeTexture : HdTexture {
    private var framebufferTarget: Int = -1
    private var framebufferAttachment: Int = -1

    // the width of this texture.
    @JvmField
    public val width: Int

    // the depth of this texture.
    @JvmField
    public val depth: Int

    // the height of this texture.
    @JvmField
    public val height: Int

    /**
     * Loads a native volume texture via a volume data buffer.
     */
    public constructor(glToolkit: HdToolkit?, internalFormat: Int, width: Int, height: Int, depth: Int, byteBuffer: ByteArray?, format: Int) : super(glToolkit, 32879, internalFormat, (width * height * depth), false) {
        this.width = width
        this.depth = depth
        this.height = height
        this.glToolkit!!.setActiveTexture(this)
        // 3317 is GL_UNPACK_ALIGNMENT; rows are unpacked byte-aligned, then the default of 4 is
        // restored for later uploads.
        HdGl.glPixelStorei(3317, 1)
        // 5121 is GL_UNSIGNED_BYTE and 32879 is GL_TEXTURE_3D.
        HdGl.glTexImage3Dub(target, 0, this.internalFormat, this.width, this.height, this.depth, 0, format, 5121, byteBuffer, 0)
        HdGl.glPixelStorei(3317, 4)
        setLinearFilter(true)
    }

    /**
     * Loads an empty volume texture.
     */
    public constructor(glToolkit: HdToolkit?, internalFormat: Int, width: Int, height: Int, depth: Int) : super(glToolkit, 32879, internalFormat, (depth * width * height), false) {
        this.width = width
        this.height = height
        this.depth = depth
        this.glToolkit!!.setActiveTexture(this)
        // Null data allocates storage only, so the contents are undefined until rendered into.
        HdGl.glTexImage3Dub(target, 0, this.internalFormat, this.width, this.height, this.depth, 0, HdTexture.getBaseFormat(this.internalFormat), 5121, null as ByteArray?, 0)
        setLinearFilter(true)
    }

    /**
     * Copies part of the current framebuffer to the given depth of this texture.
     * @param xSize the width of the region to copy.
     * @param zDepth the depth of the level to copy to.
     * @param ySize the height of the region to copy.
     */
    public fun copyFromFramebuffer(xSize: Int, zDepth: Int, ySize: Int) {
        glToolkit!!.setActiveTexture(this)
        // Copies from framebuffer origin (0, 0) into the single slice at zDepth.
        HdGl.glCopyTexSubImage3D(target, 0, 0, 0, zDepth, 0, 0, xSize, ySize)
        // The flush submits the copy before the texture is used.
        HdGl.glFlush()
    }

    /** Builds the mipmap chain from level 0 and filters through it. */
    public fun generateMipmaps() {
        glToolkit!!.setActiveTexture(this)
        HdGl.glGenerateMipmapEXT(target)
        setMipmapped(true)
    }

    /**
     * Clears any bound framebuffer attachments
     */
    override fun detach() {
        // Attaching texture 0 detaches it; both fields then reset to -1, meaning no attachment.
        HdGl.glFramebufferTexture3DEXT(framebufferTarget, framebufferAttachment, target, 0, 0, 0)
        framebufferTarget = -1
        framebufferAttachment = framebufferTarget
    }
}
