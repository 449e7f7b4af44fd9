/*
 * Copies a texture environment color into the current texturing unit's slot in the HdGl state.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlTexEnvfvInlinedExecClosure(
		private val target: Int,
		private val pname: Int,
		private val color: FloatArray) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		// GL_TEXTURE_ENV and GL_TEXTURE_ENV_COLOR
		if (target == 8960 && pname == 8705) {
			val unit = HdGl.texturingUnitIndex()
			if (unit != null) {
				// The unit is marked dirty only when copyIfChanged returns true, so a call that
				// passes the same color does not flag it.
				if (HdGl.copyIfChanged(color, HdGl.state.textureEnvColor[unit])) {
					HdGl.state.texEnvDirty[unit] = true
				}
			}
		}
	}
}
