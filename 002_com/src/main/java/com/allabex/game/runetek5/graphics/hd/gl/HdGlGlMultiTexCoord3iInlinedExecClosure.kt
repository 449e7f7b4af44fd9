/*
 * Stores an integer texture coordinate, converted to floats, in the HdGl state array for texture
 * unit 0 or unit 1 when the closure is invoked.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlMultiTexCoord3iInlinedExecClosure(
	private val target: Int,
	private val s: Int,
	private val t: Int,
	private val r: Int,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		// Any other target matches no branch, so nothing is changed.
		when (target) {
			// GL_TEXTURE0
			33984 -> {
				HdGl.state.currentTexCoord[0] = s.toFloat()
				HdGl.state.currentTexCoord[1] = t.toFloat()
				HdGl.state.currentTexCoord[2] = r.toFloat()
			}
			// GL_TEXTURE1
			33985 -> {
				HdGl.state.currentTexCoord1[0] = s.toFloat()
				HdGl.state.currentTexCoord1[1] = t.toFloat()
				HdGl.state.currentTexCoord1[2] = r.toFloat()
			}
		}
	}
}
