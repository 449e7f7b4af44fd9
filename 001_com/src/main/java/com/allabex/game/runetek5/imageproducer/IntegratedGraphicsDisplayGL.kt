/*
 * Framebuffer-object display available only when the toolkit reports an Intel GPU. Up to four
 * color buffers and one depth buffer are attached to a single framebuffer name generated in init,
 * and all attachments must share one width and height. When this display is not the toolkit's
 * current one, attachment changes are only recorded in occupiedSlots, and reload binds the
 * framebuffer and replays them. bindFrameBuffer copies a top-aligned region from this framebuffer
 * into the current display.
 */
package com.allabex.game.runetek5.imageproducer

import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.framebuffer.NativeRenderBuffer
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import prinevio.OpenGL

class IntegratedGraphicsDisplayGL(@JvmField val toolkit: OpenGlToolkit) : DirectDisplay(), AutoCloseable {
    @JvmField
    val colorBuffers: Array<NativeRenderBuffer?> = arrayOfNulls(4)
    @JvmField
    var width = 0
    @JvmField
    var height = 0
    @JvmField
    var depthBuffer: NativeRenderBuffer? = null
    @JvmField
    var handle = 0
    /**
     * Which attachments are assigned: bits 0 to 3 for the color slots, bit 16 for depth. When it
     * reaches 0, width and height fall back to 0.
     */
    @JvmField
    var renderBufferFlags = 0
    /**
     * Same bit layout as renderBufferFlags, but lists attachments changed while this display was
     * not current; reload applies them and clears it.
     */
    @JvmField
    var occupiedSlots = 0

    init {
        if (!toolkit.intelGpu) {
            // Construction fails with an empty-message exception on any other GPU.
            throw IllegalStateException("")
        }
        val framebufferArray = IntArray(1)
        OpenGL.glGenFramebuffersEXT(1, framebufferArray, 0)
        handle = framebufferArray[0]
    }

    override fun reload(): Boolean {
        OpenGL.glBindFramebufferEXT(36160, handle)

        // Attach everything that changed while another display was active
        for (slot in 0..3) {
            if (occupiedSlots and (1 shl slot) != 0) {
                createColorBuffer(slot)
            }
        }

        // Bit 0x10 marks the depth attachment
        if (occupiedSlots and 0x10 != 0) {
            createDepthBuffer()
        }

        occupiedSlots = 0
        toolkit.resetDisplay()
        return true
    }

    /**
     * Assigns or clears color slot slot (0 to 3). The first attachment fixes the size, and later
     * ones must match it or a RuntimeException is thrown.
     */
    override fun setFramebuffer(slot: Int, handle: FrameBuffer?) {
        val mask = 1 shl slot
        val renderBuffer: NativeRenderBuffer?
        if (handle == null) {
            renderBuffer = null
            renderBufferFlags = renderBufferFlags and mask.inv()
            colorBuffers[slot] = null
            if (renderBufferFlags == 0) {
                width = 0
                height = 0
            }
        } else {
            renderBuffer = handle as NativeRenderBuffer
            // True when any other attachment is already assigned. Example: flags 0b0001 and slot 2
            // give mask 4, and 1|4 is 5, which differs from 4, so the sizes must match; assigning
            // slot 0 again gives 1|1 equal to 1, so its size is adopted.
            if (mask != (renderBufferFlags or mask)) {
                if (width != renderBuffer.getUseWidth() || height != renderBuffer.getUseHeight()) {
                    throw RuntimeException()
                }
            } else {
                height = renderBuffer.getUseHeight()
                width = renderBuffer.getUseWidth()
                if (this === toolkit.display) {
                    toolkit.resetOrthoAndDisplay()
                }
            }
            renderBufferFlags = renderBufferFlags or mask
            colorBuffers[slot] = renderBuffer
        }

        // Attachment calls only take effect on the bound framebuffer, so a display that is not
        // current defers them to reload.
        if (this === toolkit.display) {
            createColorBuffer(slot)
        } else {
            occupiedSlots = occupiedSlots or mask
        }
    }

    /**
     * With no depth buffer, passing renderbuffer 0 clears the depth attachment point; otherwise
     * the buffer attaches itself there.
     */
    fun createDepthBuffer() {
        if (depthBuffer == null) {
            OpenGL.glFramebufferRenderbufferEXT(36160, 36096, 36161, 0)
        } else {
            depthBuffer!!.getFrameRenderBuffer(36096)
        }
    }

    /**
     * The attachment point is 36064 plus the slot, so slot 2 uses 36066; the same offset is used
     * by drawBuffer.
     */
    fun createColorBuffer(colorAttachmentSlot: Int) {
        val renderBuffer = colorBuffers[colorAttachmentSlot]
        if (renderBuffer == null) {
            OpenGL.glFramebufferRenderbufferEXT(36160, colorAttachmentSlot + 36064, 36161, 0)
        } else {
            renderBuffer.getFrameRenderBuffer(colorAttachmentSlot + 36064)
        }
    }

    override fun isFramebufferComplete(): Boolean {
        val status = OpenGL.glCheckFramebufferStatusEXT(36160)
        // True only when the status query for the target used by reload returns 36053.
        return status == 36053
    }

    /**
     * Copies a blitWidth by blitHeight region from this framebuffer, bound as the read
     * framebuffer, into whatever framebuffer is bound for drawing, keeping the top rows aligned.
     * With srcHeight 512, a display height of 768 and blitHeight 100, source rows 412 to 512 land
     * on rows 668 to 768. Needs a current toolkit display, or the !! throws.
     */
    fun bindFrameBuffer(blitWidth: Int, blitHeight: Int, blitDepth: Boolean) {
        var mask = 0
        val srcHeight = this.height
        val display = toolkit.display
        val dstHeight = display!!.getHeight()
        if (blitDepth) {
            // Depth is copied only on request, while bit 16384 is always included.
            mask = mask or 256
        }
        mask = mask or 16384
        OpenGL.glBindFramebufferEXT(36008, handle)
        OpenGL.glBlitFramebufferEXT(0, srcHeight - blitHeight, blitWidth, srcHeight, 0, dstHeight - blitHeight, blitWidth, dstHeight, mask, 9728)
        // Restores read binding 0 so later reads do not come from this framebuffer.
        OpenGL.glBindFramebufferEXT(36008, 0)
    }

    override fun setDepthStencilSurface(): Boolean {
        // Rebinds the default framebuffer, name 0, on the same target reload binds.
        OpenGL.glBindFramebufferEXT(36160, 0)
        return true
    }

    override fun getWidth(): Int {
        return width
    }

    override fun getHeight(): Int {
        return height
    }

    override fun cleanup() {
        // Zeroing the handle makes a repeated cleanup, or a close after it, do nothing.
        if (handle != 0) {
            toolkit.requestFrameBufferCleanup(handle)
            handle = 0
        }
    }

    /**
     * Depth counterpart of setFramebuffer, using bit 16 in both flag words.
     */
    override fun setRenderBuffer(renderBuffer: RenderBuffer?) {
        val nativeRenderBuffer = renderBuffer as NativeRenderBuffer?
        if (renderBuffer == null) {
            renderBufferFlags = renderBufferFlags and 16.inv()
            depthBuffer = null
            if (renderBufferFlags == 0) {
                width = 0
                height = 0
            }
        } else {
            // As in setFramebuffer, true only when a color attachment is already assigned, so the
            // sizes must match.
            if (16 != (renderBufferFlags or 16)) {
                if (width != nativeRenderBuffer!!.getUseWidth() || height != nativeRenderBuffer.getUseHeight()) {
                    throw RuntimeException()
                }
            } else {
                height = nativeRenderBuffer!!.getUseHeight()
                width = nativeRenderBuffer.getUseWidth()
                if (this === toolkit.display) {
                    toolkit.resetOrthoAndDisplay()
                }
            }
            renderBufferFlags = renderBufferFlags or 16
            depthBuffer = nativeRenderBuffer
        }

        if (this === toolkit.display) {
            createDepthBuffer()
        } else {
            occupiedSlots = occupiedSlots or 16
        }
    }

    fun drawBuffer(colorAttachmentSlot: Int) {
        OpenGL.glDrawBuffer(colorAttachmentSlot + 36064)
    }

    /**
     * Lets the display be used with Kotlin use or try-with-resources.
     */
    override fun close() {
        cleanup()
    }
}
