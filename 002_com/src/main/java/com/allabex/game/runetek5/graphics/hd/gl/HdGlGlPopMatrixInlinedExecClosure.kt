/*
 * Pops the HdGl matrix stack, calling matrixWillChange before the pop.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlPopMatrixInlinedExecClosure : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.matrixWillChange()
		HdGl.state.matrixStack.pop()
	}
}
