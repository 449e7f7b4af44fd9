/*
 * Sets currentTexCoord in the shared HdGl state to (s, t, 0).
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlTexCoord2fInlinedExecClosure(
		private val s: Float,
		private val t: Float) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.state.currentTexCoord[0] = s
		HdGl.state.currentTexCoord[1] = t
		// The third component is cleared so that an r value from an earlier call does not remain.
		HdGl.state.currentTexCoord[2] = 0.0f
	}
}
