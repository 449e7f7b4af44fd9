package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl

/**
 * A GL cube map (GL_TEXTURE_CUBE_MAP) of six square faces of side size, either empty (a render
 * target for the cube generators) or filled from six packed pixel arrays.
 */
public class HdCubeTexture : HdTexture {

    @JvmField
    public val size: Int

    private var framebufferTarget: Int = -1

    private var framebufferAttachment: Int = -1

    private var attachedFace: Int = -1

    /**
     * The base is given the texel count of all six faces; for example, size 64 gives 24576.
     */
    public constructor(glToolkit: HdToolkit?, internalFormat: Int, size: Int) : super(glToolkit, 34067, internalFormat, size * size * 6, false) {
        this.size = size
        // The texture must be bound before the per-face uploads that follow.
        glToolkit!!.setActiveTexture(this)
        for (face in 0..5) {
            // face + 34069 walks the six face targets in order; faces are allocated with no data.
            HdGl.glTexImage2Dub(face + 34069, 0, internalFormat, size, size, 0, getBaseFormat(internalFormat), 5121, null, 0)
        }
        setLinearFilter(true)
    }

    public constructor(glToolkit: HdToolkit?, internalFormat: Int, size: Int, mipmapped: Boolean, facePixels: Array<IntArray?>) : super(glToolkit, 34067, internalFormat, size * size * 6, mipmapped) {
        this.size = size
        glToolkit!!.setActiveTexture(this)
        for (face in 0..5) {
            if (mipmapped) {
                // facePixels must hold at least six arrays, indexed by face.
                uploadMipmapped(face + 34069, internalFormat, size, glToolkit.pixelType, size, facePixels[face])
            } else {
                HdGl.glTexImage2Di(face + 34069, 0, internalFormat, size, size, 0, 32993, glToolkit.pixelType, facePixels[face], 0)
            }
        }
        setLinearFilter(true)
    }

    /** Attaches one face (a GL_TEXTURE_CUBE_MAP_POSITIVE_X.. target) to the bound framebuffer. */
    public fun attachToFramebuffer(framebufferTarget: Int, faceTarget: Int, attachment: Int) {
        HdGl.glFramebufferTexture2DEXT(framebufferTarget, attachment, faceTarget, id, 0)
        this.framebufferTarget = framebufferTarget
        this.framebufferAttachment = attachment
        this.attachedFace = faceTarget
    }

    override fun detach() {
        // Reuses the target, attachment and face from the last attach, so attachToFramebuffer must
        // come first.
        HdGl.glFramebufferTexture2DEXT(framebufferTarget, framebufferAttachment, attachedFace, 0, 0)
        framebufferTarget = -1
        framebufferAttachment = -1
        attachedFace = -1
    }

    /** Builds the mip chain of all faces on the GPU from the current level 0. */
    public fun generateMipmaps() {
        glToolkit!!.setActiveTexture(this)
        HdGl.glGenerateMipmapEXT(target)
        // Records that the mip levels now exist.
        setMipmapped(true)
    }
}
