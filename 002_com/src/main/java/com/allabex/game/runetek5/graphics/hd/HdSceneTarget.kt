/*
 * Sets up an offscreen render target: a colour texture on a resolve framebuffer, plus either a
 * multisampled framebuffer with colour and depth renderbuffers when samples > 0, or a single depth
 * renderbuffer on the resolve framebuffer. Callers draw into target(). complete records whether
 * the framebuffers reported complete at construction. release() detaches the attachments and frees
 * the renderbuffers and the texture.
 */
package com.allabex.game.runetek5.graphics.hd

import kotlin.jvm.JvmField

public class HdSceneTarget(
    toolkit: HdToolkit?,
    @JvmField public val width: Int,
    @JvmField public val height: Int,
    @JvmField public val samples: Int,
    linear: Boolean,
    @JvmField public val format: Int,
) {
    @JvmField
    public val resolve: HdFramebuffer
    @JvmField
    public val colour: Hd2DTexture
    @JvmField
    public var multisample: HdFramebuffer? = null

    private var multisampleColour: HdRenderBuffer? = null
    private var multisampleDepth: HdRenderBuffer? = null

    private var depth: HdRenderBuffer? = null

    @JvmField
    public var complete: Boolean = false

    init {
        resolve = HdFramebuffer(toolkit)
        // 3553 = GL_TEXTURE_2D
        colour = Hd2DTexture(toolkit, 3553, format, width, height)
        colour.setLinearFilter(linear)
        resolve.bind()
        // Attachment slot 0 is the colour buffer, slot 8 the depth buffer.
        resolve.attachTexture(colour, 0)
        resolve.drawBuffer(0)
        if (samples > 0) {
            multisample = HdFramebuffer(toolkit)
            multisampleColour = HdRenderBuffer(toolkit, format, width, height, samples)
            // 6402 = GL_DEPTH_COMPONENT
            multisampleDepth = HdRenderBuffer(toolkit, 6402, width, height, samples)
            multisample!!.bind()
            multisample!!.attachRenderbuffer(0, multisampleColour)
            multisample!!.attachRenderbuffer(8, multisampleDepth)
            multisample!!.drawBuffer(0)
            // Both framebuffers must report complete; if either fails, complete is false.
            complete = multisample!!.isFramebufferComplete() && resolve.isFramebufferComplete()
        } else {
            // Without multisampling, depth goes straight onto the resolve framebuffer.
            depth = HdRenderBuffer(toolkit, 6402, width, height)
            resolve.attachRenderbuffer(8, depth)
            complete = resolve.isFramebufferComplete()
        }
    }

    /**
     * Returns the multisample framebuffer while it exists, and otherwise resolve.
     */
    public fun target(): HdFramebuffer? =
        if (multisample == null) resolve else multisample

    public fun release() {
        if (multisample != null) {
            multisample!!.bind()
            multisample!!.clearAttachment(0)
            multisample!!.clearAttachment(8)
            multisampleColour!!.dispose()
            multisampleDepth!!.dispose()
            // Clearing this makes target() fall back to resolve, and a second release() skips the
            // renderbuffers already disposed.
            multisample = null
        }
        resolve.bind()
        resolve.clearAttachment(0)
        resolve.clearAttachment(8)
        // depth is only created when samples is 0 or less.
        if (depth != null) {
            depth!!.dispose()
        }
        colour.delete()
    }
}
