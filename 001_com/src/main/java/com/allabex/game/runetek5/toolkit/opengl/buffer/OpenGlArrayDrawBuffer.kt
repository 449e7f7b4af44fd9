package com.allabex.game.runetek5.toolkit.opengl.buffer

import com.allabex.game.runetek5.buffer.ArrayBufferGL

/**
 * One vertex attribute stored in an array buffer: [size] components of GL type [type] at byte
 * [offset] of each of the buffer's strided entries.
 */
class OpenGlArrayDrawBuffer(
    @JvmField val buffer: ArrayBufferGL,
    @JvmField val type: Int,
    @JvmField val size: Int,
    @JvmField val offset: Int,
)
