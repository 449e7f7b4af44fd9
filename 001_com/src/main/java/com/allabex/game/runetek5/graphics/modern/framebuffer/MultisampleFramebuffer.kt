/*
 * Manages a multisampled OpenGL framebuffer backed by a color renderbuffer and a combined
 * depth-stencil renderbuffer, both allocated at the same sample count. create generates and
 * attaches both, checks completeness and frees everything on failure, while bind makes the FBO the
 * draw target with a matching viewport. Renderbuffers cannot be sampled as textures, so the FBO
 * name from getId is the only handle this class exposes for its contents.
 */
package com.allabex.game.runetek5.graphics.modern.framebuffer

import com.allabex.game.runetek5.graphics.modern.util.GLWrapper

class MultisampleFramebuffer(
    var width: Int,
    var height: Int,
    val samples: Int = 4
) {
    private var fboId: Int = 0;
    private var colorRboId: Int = 0;
    private var depthRboId: Int = 0;
    private var isCreated: Boolean = false;

    fun create(): Boolean {
        // A second create returns false without touching the existing objects.
        if (isCreated) return false;

        fboId = GLWrapper.genFramebuffers()
        GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, fboId)

        colorRboId = GLWrapper.genRenderbuffers()
        GLWrapper.bindRenderbuffer(GLWrapper.GL_RENDERBUFFER, colorRboId)
        GLWrapper.renderbufferStorageMultisample(
            GLWrapper.GL_RENDERBUFFER,
            samples,
            GLWrapper.GL_RGBA8,
            width,
            height
        )
        GLWrapper.framebufferRenderbuffer(
            GLWrapper.GL_FRAMEBUFFER,
            GLWrapper.GL_COLOR_ATTACHMENT0,
            GLWrapper.GL_RENDERBUFFER,
            colorRboId
        )

        // 35056 = GL_DEPTH24_STENCIL8, 33306 = GL_DEPTH_STENCIL_ATTACHMENT
        depthRboId = GLWrapper.genRenderbuffers();
        GLWrapper.bindRenderbuffer(GLWrapper.GL_RENDERBUFFER, depthRboId)
        GLWrapper.renderbufferStorageMultisample(
            GLWrapper.GL_RENDERBUFFER,
            samples,
            35056,
            width,
            height
        )
        GLWrapper.framebufferRenderbuffer(
            GLWrapper.GL_FRAMEBUFFER,
            33306,
            GLWrapper.GL_RENDERBUFFER,
            depthRboId
        )

        val status = GLWrapper.checkFramebufferStatus(GLWrapper.GL_FRAMEBUFFER);
        // On failure the FBO is unbound and then destroyed; destroy checks each name against zero,
        // so it frees whatever was generated up to this point.
        if (status != GLWrapper.GL_FRAMEBUFFER_COMPLETE) {
            println("[MultisampleFramebuffer] Incomplete")
            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, 0)
            destroy();
            return false;
        }

        GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, 0)
        isCreated = true;
        return true;
    }

    fun bind() {
        if (!isCreated) return;
        GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, fboId);
        GLWrapper.viewport(0, 0, width, height)
    }

    fun getId(): Int = fboId;

    fun resize(newWidth: Int, newHeight: Int) {
        if (newWidth == width && newHeight == height) return;
        // Before create only the size is recorded, and create later allocates at it.
        if (!isCreated) {
            width = newWidth;
            height = newHeight;
            return;
        }

        width = newWidth;
        height = newHeight;

        // Storage is reallocated under the same renderbuffer names, so both stay attached to the
        // FBO while their previous contents are discarded.
        GLWrapper.bindRenderbuffer(GLWrapper.GL_RENDERBUFFER, colorRboId)
        GLWrapper.renderbufferStorageMultisample(
            GLWrapper.GL_RENDERBUFFER,
            samples,
            GLWrapper.GL_RGBA8,
            width,
            height
        )

        GLWrapper.bindRenderbuffer(GLWrapper.GL_RENDERBUFFER, depthRboId)
        GLWrapper.renderbufferStorageMultisample(
            GLWrapper.GL_RENDERBUFFER,
            samples,
            35056,
            width,
            height
        )

        GLWrapper.bindRenderbuffer(GLWrapper.GL_RENDERBUFFER, 0)
    }

    /**
     * Each name is zeroed after deletion, so a second call deletes nothing and create may run
     * again afterwards.
     */
    fun destroy() {
        if (colorRboId != 0) {
            GLWrapper.deleteRenderbuffers(colorRboId)
            colorRboId = 0
        }
        if (depthRboId != 0) {
            GLWrapper.deleteRenderbuffers(depthRboId)
            depthRboId = 0
        }
        if (fboId != 0) {
            GLWrapper.deleteFramebuffers(fboId)
            fboId = 0
        }
        isCreated = false
    }
}
