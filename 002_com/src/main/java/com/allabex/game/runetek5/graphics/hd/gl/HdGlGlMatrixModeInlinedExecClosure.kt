/*
 * Selects the matrix stack mode without calling matrixWillChange, unlike the closures that modify
 * matrices.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class HdGlGlMatrixModeInlinedExecClosure(
    private val mode: Int
) : Function0<Unit> {

    override operator fun invoke() {
        HdGl.state.matrixStack.mode = mode
    }
}
