package com.allabex.game.runetek5.imageproducer

import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.graphics.texture.TextureFramebufferGenerator
import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit

import prinevio.OpenGL

/**
 * An off-screen display of the native OpenGL toolkit: a framebuffer object with four colour slots
 * and a depth slot, each holding a render buffer or a texture level. Attachments can only be made
 * while the framebuffer is bound, so changes made while another display is current wait until this
 * one is made current. The size is that of the attachments, which must all match.
 */
class NativeFramebufferDisplayGL(@JvmField val toolkit: OpenGLNativeToolkit) : DirectDisplay() {
    /**
     * Slot i attaches at 36064 + i, GL_COLOR_ATTACHMENT0_EXT + i.
     */
    private val colourAttachments = arrayOfNulls<TextureFramebufferGenerator>(4)
    private var depthAttachment: TextureFramebufferGenerator? = null
    private var width = 0
    private var height = 0
    /**
     * Zero once cleanup has deleted the framebuffer.
     */
    private var handle: Int

    /** Bits 0-3 mark colour slots and bit 4 the depth slot changed while not bound. */
    private var pendingAttachments = 0

    init {
        val framebuffers = IntArray(1)
        // Needs a current GL context, as any GL name generation does.
        OpenGL.glGenFramebuffersEXT(1, framebuffers, 0)
        handle = framebuffers[0]
    }

    override fun setFramebuffer(slot: Int, handle: FrameBuffer?) {
        // A null clears the slot; any other kind of FrameBuffer throws ClassCastException.
        colourAttachments[slot] = handle as TextureFramebufferGenerator?
        attachmentChanged(1 shl slot)
    }

    override fun setRenderBuffer(renderBuffer: RenderBuffer?) {
        depthAttachment = renderBuffer as TextureFramebufferGenerator?
        attachmentChanged(16)
    }

    private fun attachmentChanged(bit: Int) {
        // The size comes from the first attachment, colour slots before depth; with none it is 0 x
        // 0.
        val attachments = colourAttachments.filterNotNull() + listOfNotNull(depthAttachment)
        width = attachments.firstOrNull()?.getUseWidth() ?: 0
        height = attachments.firstOrNull()?.getUseHeight() ?: 0
        if (attachments.any { it.getUseWidth() != width || it.getUseHeight() != height }) {
            throw RuntimeException()
        }
        if (toolkit.display === this) {
            applyAttachments(bit)
        } else {
            // Example: changing slot 2 while another display is current sets bit 4; reload
            // attaches it later.
            pendingAttachments = pendingAttachments or bit
        }
    }

    // A cleared slot is detached by attaching render buffer 0.
    private fun applyAttachments(bits: Int) {
        for (slot in 0..3) {
            if ((bits and (1 shl slot)) != 0) {
                attach(colourAttachments[slot], 36064 + slot)
            }
        }
        if ((bits and 16) != 0) {
            // 36096 = GL_DEPTH_ATTACHMENT_EXT.
            attach(depthAttachment, 36096)
        }
    }

    private fun attach(attachment: TextureFramebufferGenerator?, attachmentPoint: Int) {
        if (attachment != null) {
            attachment.generateTextureFramebuffer(attachmentPoint)
        } else {
            // 36160 = GL_FRAMEBUFFER_EXT, 36161 = GL_RENDERBUFFER_EXT.
            OpenGL.glFramebufferRenderbufferEXT(36160, attachmentPoint, 36161, 0)
        }
    }

    override fun reload(): Boolean {
        // Binding first makes the pending attachments land on this framebuffer; the bits are
        // cleared only after they are applied.
        OpenGL.glBindFramebufferEXT(36160, handle)
        applyAttachments(pendingAttachments)
        pendingAttachments = 0
        toolkit.displayChanged()
        return true
    }

    override fun setDepthStencilSurface(): Boolean = true

    override fun isFramebufferComplete(): Boolean {
        // The framebuffer bound before the check is bound again afterwards.
        val bound = IntArray(1)
        // 36006 = GL_FRAMEBUFFER_BINDING_EXT.
        OpenGL.glGetIntegerv(36006, bound, 0)
        OpenGL.glBindFramebufferEXT(36160, handle)
        // 36053 = GL_FRAMEBUFFER_COMPLETE_EXT.
        val complete = OpenGL.glCheckFramebufferStatusEXT(36160) == 36053
        OpenGL.glBindFramebufferEXT(36160, bound[0])
        return complete
    }

    override fun getWidth(): Int = width

    override fun getHeight(): Int = height

    override fun cleanup() {
        // A second call does nothing.
        if (handle != 0) {
            OpenGL.glDeleteFramebuffersEXT(1, intArrayOf(handle), 0)
            handle = 0
        }
    }
}
