/*
 * Joins the frame and render buffer contracts and adds a call per color attachment slot.
 */
package com.allabex.game.runetek5.framebuffer

public interface NativeRenderBuffer: FrameBuffer, RenderBuffer {

    public fun getFrameRenderBuffer(colorAttachmentSlot: Int)

}
