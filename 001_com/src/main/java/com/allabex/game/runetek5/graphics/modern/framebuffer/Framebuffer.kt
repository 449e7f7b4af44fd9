/*
 * Wraps an OpenGL framebuffer object whose attachments are declared first and allocated later.
 * Callers chain addColorAttachment and one of the depth methods to queue configs, then call
 * create, which generates the FBO, builds each queued color texture and the chosen depth
 * attachment, and checks completeness, tearing everything down on failure. After a successful
 * create, bind makes the FBO the draw target with a matching viewport, resize reallocates storage
 * under the same GL names, and getColorTexture and depthTexture expose the textures for sampling.
 * destroy frees the GL objects but keeps the queued configs, so create can rebuild the same
 * layout.
 */
package com.allabex.game.runetek5.graphics.modern.framebuffer

import com.allabex.game.runetek5.graphics.modern.util.GLWrapper

/**
 * width and height are mutable so resize can record a new size even before create; every
 * allocation reads them at the time it runs.
 */
class Framebuffer(
    var width: Int,
    var height: Int
) {
    private var fboId: Int = 0
    private val colorTextures = mutableMapOf<Int, Int>()  // attachment index -> texture ID
    private var depthRboId: Int = 0  // Depth-stencil renderbuffer
    private var depthTextureId: Int = 0  // Optional depth texture
    /**
     * Records which depth path create took, so resize and depthTexture know whether depthTextureId
     * or depthRboId holds the live object.
     */
    private var useDepthTexture: Boolean = false

    /**
     * Becomes true only after the completeness check passes; bind refuses to run while it is
     * false.
     */
    private var isCreated = false
    /**
     * Set once a depth attachment has been built, and gates the depth branch of resize.
     */
    private var hasDepth = false

    // Color attachment config
    private data class ColorAttachmentConfig(
        val index: Int,
        val filtering: FilterType,
        val format: Int
    )

    // Depth config
    private data class DepthConfig(
        val asTexture: Boolean
    )

    /**
     * These configs are never cleared: resize looks up each texture's format here, and a later
     * create rebuilds from the same list.
     */
    private val pendingColorAttachments = mutableListOf<ColorAttachmentConfig>()
    /**
     * Only one depth config is held, so whichever of addDepthRenderbuffer or addDepthTexture is
     * called last wins.
     */
    private var pendingDepthConfig: DepthConfig? = null


    /**
     * Add color attachment with chosen filtering
     * @param index Color attachment index (0 = first)
     * @param filtering LINEAR or NEAREST
     * @param format Internal format (GL_RGBA8, GL_RGBA16F, etc.)
     */
    fun addColorAttachment(
        index: Int = 0, filtering: FilterType = FilterType.LINEAR, format: Int = GLWrapper.GL_RGBA8
    ) = apply {
        // Only queues the config; nothing touches GL until create, so a call made after create
        // takes effect only on the next create.
        pendingColorAttachments.add(ColorAttachmentConfig(index, filtering, format))
    }

    /**
     * Add depth-stencil renderbuffer (no sampling)
     */
    fun addDepthRenderbuffer() = apply {
        pendingDepthConfig = DepthConfig(asTexture = false)
    }

    /**
     * Add depth texture (for depth sampling)
     */
    fun addDepthTexture() = apply {
        pendingDepthConfig = DepthConfig(asTexture = true)
    }

    /**
     * Create the framebuffer with all configured attachments
     */
    fun create(): Boolean {
        // Refusing a second create keeps the existing GL names from being overwritten and lost.
        if (isCreated) {
            println("[Framebuffer] Already created, call destroy() first")
            return false
        }

        // Generate FBO
        fboId = GLWrapper.genFramebuffers()
        // The FBO is bound before the attachment helpers run because they attach to whatever is
        // bound to GL_FRAMEBUFFER.
        GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, fboId)

        // Create color attachments
        for (config in pendingColorAttachments) {
            createColorAttachment(config)
        }

        // Create depth attachment
        pendingDepthConfig?.let { depthConfig ->
            if (depthConfig.asTexture) {
                createDepthTexture()
            } else {
                createDepthRenderbuffer()
            }
            hasDepth = true
        }

        // Check completeness
        val status = GLWrapper.checkFramebufferStatus(GLWrapper.GL_FRAMEBUFFER)
        // isCreated is still false on this path, which is why destroy's guard also checks fboId so
        // the partly built objects are freed.
        if (status != GLWrapper.GL_FRAMEBUFFER_COMPLETE) {
            println("[Framebuffer] Incomplete: ${getStatusString(status)}")
            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, 0)
            destroy()
            return false
        }

        // Leaves the default framebuffer bound, so creating never changes where later drawing
        // goes.
        GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, 0)
        isCreated = true
        return true
    }

    private fun createColorAttachment(config: ColorAttachmentConfig) {
        val texId = GLWrapper.genTextures()
        GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, texId)

        // Set filtering
        val filter =
            if (config.filtering == FilterType.LINEAR) GLWrapper.GL_LINEAR else GLWrapper.GL_NEAREST
        // The same filter is used for minification and magnification; no mipmap levels are
        // allocated, so only plain LINEAR or NEAREST apply.
        GLWrapper.texParameteri(GLWrapper.GL_TEXTURE_2D, GLWrapper.GL_TEXTURE_MIN_FILTER, filter)
        GLWrapper.texParameteri(GLWrapper.GL_TEXTURE_2D, GLWrapper.GL_TEXTURE_MAG_FILTER, filter)
        GLWrapper.texParameteri(
            GLWrapper.GL_TEXTURE_2D,
            GLWrapper.GL_TEXTURE_WRAP_S,
            GLWrapper.GL_CLAMP_TO_EDGE
        )
        GLWrapper.texParameteri(
            GLWrapper.GL_TEXTURE_2D,
            GLWrapper.GL_TEXTURE_WRAP_T,
            GLWrapper.GL_CLAMP_TO_EDGE
        )

        // Passing null allocates width by height storage without uploading pixels; config.format
        // is the internal format, while GL_RGBA and GL_UNSIGNED_BYTE only describe the absent
        // client data.
        GLWrapper.texImage2D(
            GLWrapper.GL_TEXTURE_2D,
            0,
            config.format,
            width,
            height,
            0,
            GLWrapper.GL_RGBA,
            GLWrapper.GL_UNSIGNED_BYTE,
            null
        )

        // The attachment point is offset by the index, so index 2 attaches at
        // GL_COLOR_ATTACHMENT2.
        GLWrapper.framebufferTexture2D(
            GLWrapper.GL_FRAMEBUFFER,
            GLWrapper.GL_COLOR_ATTACHMENT0 + config.index,
            GLWrapper.GL_TEXTURE_2D,
            texId,
            0
        )

        colorTextures[config.index] = texId
    }

    private fun createDepthRenderbuffer() {
        depthRboId = GLWrapper.genRenderbuffers()
        GLWrapper.bindRenderbuffer(GLWrapper.GL_RENDERBUFFER, depthRboId)
        // 35056 = GL_DEPTH24_STENCIL8
        GLWrapper.renderbufferStorage(
            GLWrapper.GL_RENDERBUFFER, 35056, width, height
        )
        // 33306 = GL_DEPTH_STENCIL_ATTACHMENT
        GLWrapper.framebufferRenderbuffer(
            GLWrapper.GL_FRAMEBUFFER,
            33306,
            GLWrapper.GL_RENDERBUFFER,
            depthRboId
        )
        useDepthTexture = false
    }

    private fun createDepthTexture() {
        depthTextureId = GLWrapper.genTextures()
        GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, depthTextureId)
        // Depth always uses NEAREST, whatever filtering the color attachments chose.
        GLWrapper.texParameteri(
            GLWrapper.GL_TEXTURE_2D,
            GLWrapper.GL_TEXTURE_MIN_FILTER,
            GLWrapper.GL_NEAREST
        )
        GLWrapper.texParameteri(
            GLWrapper.GL_TEXTURE_2D,
            GLWrapper.GL_TEXTURE_MAG_FILTER,
            GLWrapper.GL_NEAREST
        )
        GLWrapper.texParameteri(
            GLWrapper.GL_TEXTURE_2D,
            GLWrapper.GL_TEXTURE_WRAP_S,
            GLWrapper.GL_CLAMP_TO_EDGE
        )
        GLWrapper.texParameteri(
            GLWrapper.GL_TEXTURE_2D,
            GLWrapper.GL_TEXTURE_WRAP_T,
            GLWrapper.GL_CLAMP_TO_EDGE
        )
        GLWrapper.texImage2D(
            GLWrapper.GL_TEXTURE_2D,
            0,
            GLWrapper.GL_DEPTH_COMPONENT24,
            width,
            height,
            0,
            GLWrapper.GL_DEPTH_COMPONENT,
            GLWrapper.GL_FLOAT,
            null
        )
        GLWrapper.framebufferTexture2D(
            GLWrapper.GL_FRAMEBUFFER,
            GLWrapper.GL_DEPTH_ATTACHMENT,
            GLWrapper.GL_TEXTURE_2D,
            depthTextureId,
            0
        )
        useDepthTexture = true
    }

    /**
     * Bind this framebuffer for rendering
     */
    fun bind() {
        if (!isCreated) {
            println("[Framebuffer] Not created, cannot bind")
            return
        }
        GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, fboId)
        // The viewport is set to the FBO size so drawing fills the attachment; unbind leaves the
        // viewport as this set it.
        GLWrapper.viewport(0, 0, width, height)
    }

    /**
     * Unbind (restore default framebuffer)
     */
    fun unbind() {
        GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, 0)
    }

    /**
     * Resize the framebuffer
     */
    fun resize(newWidth: Int, newHeight: Int) {
        // A same-size call does nothing; before create only the size is recorded, and create later
        // allocates at that size.
        if (newWidth == width && newHeight == height) return
        if (!isCreated) {
            width = newWidth
            height = newHeight
            return
        }

        width = newWidth
        height = newHeight

        // Resize color textures
        for ((index, texId) in colorTextures) {
            GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, texId)
            // Each texture is reallocated under its existing name, so its attachment to the FBO
            // stays in place and its previous contents are discarded; the format comes from the
            // queued config with the same index, falling back to GL_RGBA8 if none matches.
            val config = pendingColorAttachments.find { it.index == index }
            val format = config?.format ?: GLWrapper.GL_RGBA8

            GLWrapper.texImage2D(
                GLWrapper.GL_TEXTURE_2D,
                0,
                format,
                width,
                height,
                0,
                GLWrapper.GL_RGBA,
                GLWrapper.GL_UNSIGNED_BYTE,
                null
            )
        }

        // Resize depth
        if (hasDepth) {
            // Reallocates whichever depth object create built, using the same formats as
            // createDepthTexture or createDepthRenderbuffer.
            if (useDepthTexture) {
                GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, depthTextureId)
                GLWrapper.texImage2D(
                    GLWrapper.GL_TEXTURE_2D,
                    0,
                    GLWrapper.GL_DEPTH_COMPONENT24,
                    width,
                    height,
                    0,
                    GLWrapper.GL_DEPTH_COMPONENT,
                    GLWrapper.GL_FLOAT,
                    null
                )
            } else {
                GLWrapper.bindRenderbuffer(GLWrapper.GL_RENDERBUFFER, depthRboId)
                GLWrapper.renderbufferStorage(
                    GLWrapper.GL_RENDERBUFFER, 35056, width, height
                )
            }
        }

        // Unbind after resize
        GLWrapper.bindTexture(GLWrapper.GL_TEXTURE_2D, 0)
        // Resize finishes with both the 2D texture and renderbuffer bindings reset to zero.
        GLWrapper.bindRenderbuffer(GLWrapper.GL_RENDERBUFFER, 0)
    }

    /**
     * Get color texture for attachment index
     */
    fun getColorTexture(index: Int = 0): Int = colorTextures[index] ?: 0

    /**
     * Get depth texture (if using depth texture mode)
     */
    val depthTexture: Int get() = if (useDepthTexture) depthTextureId else 0

    /**
     * Get FBO ID
     */
    val id: Int get() = fboId

    /**
     * Check if valid
     */
    fun isValid(): Boolean = isCreated

    /**
     * Destroy the framebuffer and free resources
     */
    fun destroy() {
        // Returns early only when no FBO name exists; the fboId check lets a failed create, which
        // runs before isCreated is set, still free what it generated.
        if (!isCreated && fboId == 0) return

        // Delete color textures
        for ((_, texId) in colorTextures) {
            GLWrapper.deleteTextures(texId)
        }
        colorTextures.clear()

        // Delete depth
        if (depthTextureId != 0) {
            GLWrapper.deleteTextures(depthTextureId)
            depthTextureId = 0
        }
        if (depthRboId != 0) {
            GLWrapper.deleteRenderbuffers(depthRboId)
            depthRboId = 0
        }

        // Delete FBO
        if (fboId != 0) {
            GLWrapper.deleteFramebuffers(fboId)
            fboId = 0
        }

        isCreated = false
    }

    /**
     * Maps a completeness status to a name for the log line in create; codes not listed print in
     * hex, so a status of 255 prints Unknown (0xff).
     */
    private fun getStatusString(status: Int): String = when (status) {
        GLWrapper.GL_FRAMEBUFFER_COMPLETE -> "FRAMEBUFFER_COMPLETE"
        GLWrapper.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT -> "FRAMEBUFFER_INCOMPLETE_ATTACHMENT"
        GLWrapper.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT -> "FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT"
        GLWrapper.GL_FRAMEBUFFER_UNSUPPORTED -> "FRAMEBUFFER_UNSUPPORTED"
        GLWrapper.GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE -> "FRAMEBUFFER_INCOMPLETE_MULTISAMPLE"
        else -> "Unknown (0x${status.toString(16)})"
    }
}
