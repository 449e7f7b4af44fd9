/*
 * Scales the HdGl matrix stack by x, y and z, calling matrixWillChange before the stack changes.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlScalefInlinedExecClosure(
	private val x: Float,
	private val y: Float,
	private val z: Float,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.matrixWillChange()
		HdGl.state.matrixStack.scale(x, y, z)
	}
}
