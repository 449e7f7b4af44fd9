package com.allabex.game.runetek5.graphics.texture.sampler

import com.allabex.game.runetek5.framebuffer.FrameBuffer

/**
 * A native texture that can also be drawn into, as a frame buffer attachment.
 */
interface RectangleTextureSampler : NativeTextureSampler {
    /** An attachment of the texture's first level. */
    val framebuffer: FrameBuffer
}
