/*
 * A frame buffer over a caller-supplied int pixel array; its sizes are the constructor's and
 * deallocate does nothing.
 */
package com.allabex.game.runetek5.framebuffer

import kotlin.jvm.JvmField

public class SafeModeFrameBuffer(
    @JvmField public val width: Int,
    @JvmField public val height: Int,
    @JvmField public val pixels: IntArray
) : FrameBuffer {

    override fun deallocate() {
    }

    override fun getUseWidth(): Int = width

    override fun getUseHeight(): Int = height

}
