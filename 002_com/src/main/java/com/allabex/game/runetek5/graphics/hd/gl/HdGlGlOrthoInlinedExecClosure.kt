/*
 * Applies an orthographic projection to the HdGl matrix stack, calling matrixWillChange before the
 * stack is modified.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlOrthoInlinedExecClosure(
	private val left: Double,
	private val right: Double,
	private val bottom: Double,
	private val top: Double,
	private val near: Double,
	private val far: Double,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.matrixWillChange()
		HdGl.state.matrixStack.ortho(left, right, bottom, top, near, far)
	}
}
