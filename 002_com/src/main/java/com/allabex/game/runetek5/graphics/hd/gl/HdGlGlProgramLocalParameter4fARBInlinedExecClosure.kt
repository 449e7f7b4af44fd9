/*
 * Sets a four-float local parameter on the currently bound vertex program.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlProgramLocalParameter4fARBInlinedExecClosure(
	private val target: Int,
	private val index: Int,
	private val x: Float,
	private val y: Float,
	private val z: Float,
	private val w: Float,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		// GL_VERTEX_PROGRAM_ARB
		if (target == 34336) {
			HdGl.state.boundVertexProgram?.setLocalParameter(index, x, y, z, w)
		}
	}
}
