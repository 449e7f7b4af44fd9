/*
 * Pushes the HdGl matrix stack, calling matrixWillChange before the push.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlPushMatrixInlinedExecClosure : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.matrixWillChange()
		HdGl.state.matrixStack.push()
	}
}
