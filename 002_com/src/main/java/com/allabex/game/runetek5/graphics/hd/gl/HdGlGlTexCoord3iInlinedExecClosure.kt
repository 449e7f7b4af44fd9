/*
 * Converts integer s, t and r to floats and stores them in currentTexCoord, the same array that
 * the GL_TEXTURE0 branch of the multi-texcoord closure writes.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlTexCoord3iInlinedExecClosure(
	private val s: Int,
	private val t: Int,
	private val r: Int,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		HdGl.state.currentTexCoord[0] = s.toFloat()
		HdGl.state.currentTexCoord[1] = t.toFloat()
		HdGl.state.currentTexCoord[2] = r.toFloat()
	}
}
