/*
 * Rotates the HdGl matrix stack by angle about the axis (x, y, z), calling matrixWillChange before
 * the stack changes.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlRotatefInlinedExecClosure(
	private val angle: Float,
	private val x: Float,
	private val y: Float,
	private val z: Float,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.matrixWillChange()
		HdGl.state.matrixStack.rotate(angle, x, y, z)
	}
}
