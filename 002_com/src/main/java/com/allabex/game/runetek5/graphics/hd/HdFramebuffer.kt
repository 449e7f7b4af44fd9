/*
 * Wraps one framebuffer object, tracking which bind points it currently occupies and which
 * attachment slots are filled. The bind and unbind pairs set and clear bits in bindFlags, and the
 * highest-priority bound target becomes bindTarget. Every attach method, drawBuffer and readBuffer
 * use bindTarget and throw while it is -1, so a bind call must come first. The first attachment
 * sets the shared width and height, and later attachments must match them. The handle is handed
 * back to the toolkit for cleanup when the object is finalized.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.GlRenderTarget
import com.allabex.game.runetek5.client.GlColorAttachments
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.toolkit.companion.Binding

class HdFramebuffer constructor(glToolkit: HdToolkit?) : GlRenderTarget {

    private var width: Int = 0
    private var occupiedSlots: Int = 0
    private var height: Int = 0
    /**
     * Each slot's bit in occupiedSlots mirrors whether that entry is non-null.
     */
    private val attachments: Array<Binding?> = arrayOfNulls(9)
    private var bindFlags: Int = 0
    /**
     * -1 means the framebuffer is not bound to any target.
     */
    private var bindTarget: Int = -1
    private val glToolkit: HdToolkit?
    private val handle: Int

    init {
        // Construction throws when the toolkit lacks framebuffer object support.
        if (!glToolkit!!.extFramebufferObject) {
            throw IllegalStateException("")
        }
        this.glToolkit = glToolkit
        // A shared scratch array receives the new name, and only element 0 is read.
        HdGl.glGenFramebuffersEXT(1, GEN_FRAMEBUFFER_IDS, 0)
        handle = GEN_FRAMEBUFFER_IDS[0]
    }

    override fun unbindRead() {
        HdGl.glBindFramebufferEXT(36008, glToolkit!!.defaultFramebuffer())
        // Only the read bit is cleared. If the draw or combined bit is still set, bindTarget falls
        // back to that target.
        bindFlags = bindFlags and 1.inv()
        bindTarget = getBindTarget()
    }

    fun attachCubeFace(faceTarget: Int, glCubeTexture: HdCubeTexture?) {
        bindCubeFaceAttachment(glCubeTexture, faceTarget)
    }

    override fun bind() {
        HdGl.glBindFramebufferEXT(36160, handle)
        bindFlags = bindFlags or 4
        bindTarget = getBindTarget()
    }

    fun clearAttachment(slot: Int) {
        if (attachments[slot] != null) {
            val binding: Binding = attachments[slot]!!
            binding.detach()
        }
        // width and height are left unchanged. The next attach with no other slot occupied
        // overwrites them.
        occupiedSlots = occupiedSlots and (1 shl slot).inv()
        attachments[slot] = null
    }

    private fun bindCubeFaceAttachment(
        glCubeTexture: HdCubeTexture?,
        faceTarget: Int,
    ) {
        if (bindTarget == -1) {
            throw RuntimeException()
        }
        // The cube face always goes into slot 0, so the size is taken from the texture when no
        // other slot is occupied. Otherwise a mismatch throws.
        if (occupiedSlots and 1.inv() == 0) {
            width = glCubeTexture!!.size
            height = glCubeTexture.size
        } else if (glCubeTexture!!.size != width || height != glCubeTexture.size) {
            throw RuntimeException()
        }
        glCubeTexture.attachToFramebuffer(bindTarget, faceTarget, GlColorAttachments.COLOR_ATTACHMENTS[0])
        attachments[0] = glCubeTexture
        occupiedSlots = occupiedSlots or 1
    }

    fun drawBuffer(slot: Int) {
        if (bindTarget == -1) {
            throw RuntimeException()
        }
        HdGl.glDrawBuffer(GlColorAttachments.COLOR_ATTACHMENTS[slot])
    }

    override fun unbind() {
        HdGl.glBindFramebufferEXT(36160, glToolkit!!.defaultFramebuffer())
        bindFlags = bindFlags and 4.inv()
        bindTarget = getBindTarget()
    }

    // Bit 4: framebuffer, bit 2: draw framebuffer, bit 1: read framebuffer
    private fun getBindTarget(): Int {
        // The combined target wins over draw, and draw wins over read. For example, flags 3 give
        // the draw target.
        if (bindFlags and 4 != 0) return 36160
        if (bindFlags and 2 != 0) return 36009
        if (bindFlags and 1 != 0) return 36008
        return -1
    }

    override fun unbindDraw() {
        HdGl.glBindFramebufferEXT(36009, glToolkit!!.defaultFramebuffer())
        bindFlags = bindFlags and 2.inv()
        bindTarget = getBindTarget()
    }

    fun readBuffer() {
        if (bindTarget == -1) {
            throw RuntimeException()
        }
        HdGl.glReadBuffer(GlColorAttachments.COLOR_ATTACHMENTS[0])
    }

    private fun bindTextureAttachment(texture: Hd2DTexture?, slot: Int) {
        if (bindTarget == -1) {
            throw RuntimeException()
        }
        val slotBit = 1 shl slot
        // For example, attaching to slot 2 when only slot 2 (or nothing) is occupied resets the
        // size. Any other occupied slot forces the texture to match.
        if (occupiedSlots and slotBit.inv() == 0) {
            width = texture!!.width
            height = texture.length
        } else if (texture!!.width != width || texture.length != height) {
            throw RuntimeException()
        }
        texture.attachToFramebuffer(bindTarget, GlColorAttachments.COLOR_ATTACHMENTS[slot])
        attachments[slot] = texture
        occupiedSlots = occupiedSlots or slotBit
    }

    override fun bindDraw() {
        HdGl.glBindFramebufferEXT(36009, handle)
        bindFlags = bindFlags or 2
        bindTarget = getBindTarget()
    }

    fun framebufferId(): Int {
        return handle
    }

    fun isFramebufferComplete(): Boolean {
        // The status is checked on the current bindTarget, so the framebuffer should be bound
        // first.
        val status = HdGl.glCheckFramebufferStatusEXT(bindTarget)
        return status == 36053
    }

    fun attachRenderbuffer(slot: Int, renderbuffer: HdRenderBuffer?) {
        if (bindTarget == -1) {
            throw RuntimeException()
        }
        val slotBit = 1 shl slot
        if (occupiedSlots and slotBit.inv() == 0) {
            height = renderbuffer!!.height
            width = renderbuffer.width
        } else if (width != renderbuffer!!.width || height != renderbuffer.height) {
            throw RuntimeException()
        }
        renderbuffer.attach(GlColorAttachments.COLOR_ATTACHMENTS[slot], bindTarget)
        attachments[slot] = renderbuffer
        occupiedSlots = occupiedSlots or slotBit
    }

    fun attachTexture(texture: Hd2DTexture?, slot: Int) {
        bindTextureAttachment(texture, slot)
    }

    override fun bindRead() {
        HdGl.glBindFramebufferEXT(36008, handle)
        bindFlags = bindFlags or 1
        bindTarget = getBindTarget()
    }

    @Throws(Throwable::class)
    fun finalize() {
        // Called by the collector. The handle is queued with the toolkit rather than deleted here.
        glToolkit!!.requestFrameBufferCleanup(handle)
    }

    companion object {
        @JvmField
        val GEN_FRAMEBUFFER_IDS = IntArray(16)
    }
}
