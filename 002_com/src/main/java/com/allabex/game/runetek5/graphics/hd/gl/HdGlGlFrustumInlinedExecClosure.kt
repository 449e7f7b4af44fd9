/*
 * Applies a perspective frustum to the matrix stack, calling matrixWillChange before the matrix is
 * modified.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class HdGlGlFrustumInlinedExecClosure(
    private val left: Double,
    private val right: Double,
    private val bottom: Double,
    private val top: Double,
    private val zNear: Double,
    private val zFar: Double
) : Function0<Unit> {

    override operator fun invoke() {
        HdGl.matrixWillChange()
        HdGl.state.matrixStack.frustum(left, right, bottom, top, zNear, zFar)
    }
}
