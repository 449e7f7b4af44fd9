/*
 * Feeds a deferred integer 2D vertex to immediate mode, converted to floats with z set to 0.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlVertex2iInlinedExecClosure(
    private val x: Int,
    private val y: Int,
) : () -> Unit {
    override fun invoke() {
        HdGl.state.immediateMode.vertex(x.toFloat(), y.toFloat(), 0f)
    }
}
