/*
 * Adds, to the FrameBuffer and RenderBuffer contracts, a call that builds a texture framebuffer
 * for an attachment point.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.framebuffer.RenderBuffer

interface TextureFramebufferGenerator : FrameBuffer, RenderBuffer {

	fun generateTextureFramebuffer(attachmentPoint: Int)

}
