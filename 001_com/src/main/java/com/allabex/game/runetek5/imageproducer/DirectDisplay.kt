/*
 * Display whose content lives in attached buffers: color buffers go into numbered slots, a depth
 * buffer goes through setRenderBuffer, and isFramebufferComplete reports whether the combination
 * is usable.
 */
package com.allabex.game.runetek5.imageproducer

import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.framebuffer.RenderBuffer

abstract class DirectDisplay : AbstractDisplay() {
    abstract fun setFramebuffer(slot: Int, handle: FrameBuffer?)

    abstract fun isFramebufferComplete(): Boolean

    abstract fun setRenderBuffer(renderBuffer: RenderBuffer?)
}
