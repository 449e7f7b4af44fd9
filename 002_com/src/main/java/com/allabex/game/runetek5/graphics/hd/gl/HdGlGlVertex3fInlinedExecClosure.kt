/*
 * Feeds a deferred 3D vertex straight to the emulated immediate-mode builder.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlVertex3fInlinedExecClosure(
    private val x: Float,
    private val y: Float,
    private val z: Float,
) : () -> Unit {
    override fun invoke() {
        HdGl.state.immediateMode.vertex(x, y, z)
    }
}
