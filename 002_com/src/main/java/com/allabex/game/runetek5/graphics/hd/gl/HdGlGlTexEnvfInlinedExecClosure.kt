/*
 * Sets the alpha or RGB scale of the texture environment for the current texturing unit through
 * HdGl.setEnvScale.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlTexEnvfInlinedExecClosure(
		private val target: Int,
		private val pname: Int,
		private val param: Float) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		// GL_TEXTURE_ENV
		if (target == 8960) {
			// Nothing is changed when texturingUnitIndex returns null or when pname is neither of
			// the two scales.
			val unit = HdGl.texturingUnitIndex()
			if (unit != null) {
				when (pname) {
					// GL_ALPHA_SCALE
					3356 -> HdGl.setEnvScale(HdGl.state.alphaScale, unit, param)
					// GL_RGB_SCALE
					34163 -> HdGl.setEnvScale(HdGl.state.rgbScale, unit, param)
				}
			}
		}
	}
}
