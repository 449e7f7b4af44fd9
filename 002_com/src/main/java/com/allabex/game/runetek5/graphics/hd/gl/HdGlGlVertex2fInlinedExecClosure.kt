/*
 * Feeds a deferred 2D vertex to immediate mode with z fixed at 0.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlVertex2fInlinedExecClosure(
    private val x: Float,
    private val y: Float,
) : () -> Unit {
    override fun invoke() {
        HdGl.state.immediateMode.vertex(x, y, 0f)
    }
}
