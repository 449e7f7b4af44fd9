/*
 * A fixed-size render buffer with one float depth entry per pixel, so 640 by 480 holds 307200
 * floats; deallocate does nothing.
 */
package com.allabex.game.runetek5.framebuffer

import kotlin.jvm.JvmField

public class SafeModeRenderBuffer(
    @JvmField public val width: Int,
    @JvmField public val height: Int
) : RenderBuffer {

    @JvmField
    public val depthBuffer: FloatArray = FloatArray(width * height)

    override fun deallocate() {
    }

    override fun getUseWidth(): Int = width

    override fun getUseHeight(): Int = height

}
