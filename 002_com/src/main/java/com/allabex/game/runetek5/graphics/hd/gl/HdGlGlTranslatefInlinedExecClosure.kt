/*
 * Applies a deferred translation to the emulated matrix stack, after telling HdGl the matrix will
 * change.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlTranslatefInlinedExecClosure(
    private val x: Float,
    private val y: Float,
    private val z: Float,
) : () -> Unit {
    override fun invoke() {
        HdGl.matrixWillChange()
        HdGl.state.matrixStack.translate(x, y, z)
    }
}
