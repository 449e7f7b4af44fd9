/*
 * A bound surface that redeclares deallocate as its own contract.
 */
package com.allabex.game.runetek5.framebuffer

public interface FrameBuffer : BoundSurface{

    override fun deallocate()

}
