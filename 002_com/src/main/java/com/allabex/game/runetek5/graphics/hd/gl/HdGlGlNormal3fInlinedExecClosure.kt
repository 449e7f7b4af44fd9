/*
 * Sets the current normal in the shared HdGl state to the three captured components when the
 * closure is invoked.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlNormal3fInlinedExecClosure(
		private val nx: Float,
		private val ny: Float,
		private val nz: Float,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.state.currentNormal[0] = nx
		HdGl.state.currentNormal[1] = ny
		HdGl.state.currentNormal[2] = nz
	}
}
