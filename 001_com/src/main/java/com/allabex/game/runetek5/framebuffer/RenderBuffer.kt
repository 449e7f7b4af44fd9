/*
 * A bound surface that redeclares deallocate for render buffers.
 */
package com.allabex.game.runetek5.framebuffer

public interface RenderBuffer : BoundSurface {

    override fun deallocate()

}
