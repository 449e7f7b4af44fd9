/*
 * Converts integer s and t to floats and stores them in currentTexCoord, resetting the third
 * component to 0.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlTexCoord2iInlinedExecClosure(
		private val s: Int,
		private val t: Int) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.state.currentTexCoord[0] = s.toFloat()
		HdGl.state.currentTexCoord[1] = t.toFloat()
		HdGl.state.currentTexCoord[2] = 0.0f
	}
}
