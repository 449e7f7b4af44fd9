/*
 * Writes s, t and r directly into currentTexCoord in the shared HdGl state, replacing all three
 * components.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlTexCoord3fInlinedExecClosure(
	private val s: Float,
	private val t: Float,
	private val r: Float,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.state.currentTexCoord[0] = s
		HdGl.state.currentTexCoord[1] = t
		HdGl.state.currentTexCoord[2] = r
	}
}
