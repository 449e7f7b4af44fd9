/*
 * Sets a four-float local parameter at index on the bound vertex program and does nothing when
 * none is bound; no target is checked here.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlProgramLocalParameter4fvARBInlinedExecClosure(
	private val index: Int,
	private val x: Float,
	private val y: Float,
	private val z: Float,
	private val w: Float,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.state.boundVertexProgram?.setLocalParameter(index, x, y, z, w)
	}
}
