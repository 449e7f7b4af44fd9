/*
 * Builds an offscreen render target whose colour texture sits on the resolve framebuffer. When
 * samples is positive, a second multisampled framebuffer gets its own colour and depth
 * renderbuffers; otherwise resolve gets a depth renderbuffer. target() gives the framebuffer to
 * draw into, complete records whether every framebuffer created passed its completeness check, and
 * release() detaches and frees everything.
 */
package com.allabex.game.runetek5.graphics.gl

import com.allabex.game.runetek5.cache.node.lru.OpenGlRenderBuffer
import kotlin.jvm.JvmField

/**
 * A samples value of zero or less selects the single-framebuffer path; linear only sets the colour
 * texture's filtering.
 */
class GlSceneTarget(toolkit: GlToolkit?, @JvmField val width: Int, @JvmField val height: Int, @JvmField val samples: Int, linear: Boolean) {
    @JvmField
    var multisample: GlFramebuffer? = null
    @JvmField
    val resolve: GlFramebuffer
    @JvmField
    val colour: OpenGl2DTexture
    private var multisampleColour: OpenGlRenderBuffer? = null
    private var multisampleDepth: OpenGlRenderBuffer? = null
    private var depth: OpenGlRenderBuffer? = null
    @JvmField
    var complete: Boolean

    init {
        resolve = GlFramebuffer(toolkit)
        // GL_TEXTURE_2D, GL_RGBA
        colour = OpenGl2DTexture(toolkit, 3553, 6408, width, height)
        colour.setLinearFilter(linear)
        resolve.bind()
        resolve.attachTexture(colour, 0)
        resolve.drawBuffer(0)
        if (samples > 0) {
            multisample = GlFramebuffer(toolkit)
            // GL_RGBA and GL_DEPTH_COMPONENT storage
            multisampleColour = OpenGlRenderBuffer(toolkit, 6408, width, height, samples)
            multisampleDepth = OpenGlRenderBuffer(toolkit, 6402, width, height, samples)
            multisample!!.bind()
            // attachment slot 0 is colour, 8 is depth
            multisample!!.attachRenderbuffer(0, multisampleColour)
            multisample!!.attachRenderbuffer(8, multisampleDepth)
            multisample!!.drawBuffer(0)
            // Both framebuffers must report complete, so either one failing leaves complete false.
            complete = multisample!!.isFramebufferComplete && resolve.isFramebufferComplete
        } else {
            depth = OpenGlRenderBuffer(toolkit, 6402, width, height)
            resolve.attachRenderbuffer(8, depth)
            complete = resolve.isFramebufferComplete
        }
    }

    fun target(): GlFramebuffer? {
        // Multisample is null when samples was zero or less, or after release(), so drawing then
        // goes to resolve.
        return if (multisample == null) resolve else multisample
    }

    fun release() {
        if (multisample != null) {
            multisample!!.bind()
            multisample!!.clearAttachment(0)
            multisample!!.clearAttachment(8)
            multisampleColour!!.dispose()
            multisampleDepth!!.dispose()
            multisample = null
        }
        resolve.bind()
        resolve.clearAttachment(0)
        resolve.clearAttachment(8)
        // Depth is created only on the non-multisampled path.
        if (depth != null) {
            depth!!.dispose()
        }
        colour.delete()
    }
}
