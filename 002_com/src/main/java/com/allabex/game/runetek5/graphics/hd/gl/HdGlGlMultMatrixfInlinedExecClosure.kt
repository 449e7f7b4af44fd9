/*
 * Multiplies the stack's current matrix by the given array after calling matrixWillChange.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class HdGlGlMultMatrixfInlinedExecClosure(
    private val matrix: FloatArray
) : Function0<Unit> {

    override operator fun invoke() {
        HdGl.matrixWillChange()
        HdGl.state.matrixStack.mult(matrix)
    }
}
