/*
 * Records a deferred texture-environment integer setting into the emulator's per-unit state. Only
 * the GL_TEXTURE_ENV target is handled. The parameter name picks which per-unit array in
 * HdGl.state receives the value, while the two scale names go to HdGl.setEnvScale instead.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlTexEnviInlinedExecClosure(
    private val target: Int,
    private val pname: Int,
    private val param: Int,
) : () -> Unit {
    override fun invoke() {
        if (target != GlConstants.GL_TEXTURE_ENV) return
        // With no current texturing unit index there is no slot to write, so the call is dropped.
        val unit = HdGl.texturingUnitIndex() ?: return
        val arr =
            when (pname) {
                GlConstants.GL_COMBINE_RGB -> HdGl.state.combineRgb
                GlConstants.GL_COMBINE_ALPHA -> HdGl.state.combineAlpha
                // Scale values are passed to setEnvScale as floats and return early, so they skip
                // the dirty-flag check below.
                GlConstants.GL_RGB_SCALE -> {
                    HdGl.setEnvScale(HdGl.state.rgbScale, unit, param.toFloat())
                    return
                }
                GlConstants.GL_ALPHA_SCALE -> {
                    HdGl.setEnvScale(HdGl.state.alphaScale, unit, param.toFloat())
                    return
                }
                GlConstants.GL_SOURCE0_RGB -> HdGl.state.source0Rgb
                GlConstants.GL_SOURCE1_RGB -> HdGl.state.source1Rgb
                GlConstants.GL_SOURCE2_RGB -> HdGl.state.source2Rgb
                GlConstants.GL_SOURCE0_ALPHA -> HdGl.state.source0Alpha
                GlConstants.GL_SOURCE1_ALPHA -> HdGl.state.source1Alpha
                GlConstants.GL_SOURCE2_ALPHA -> HdGl.state.source2Alpha
                GlConstants.GL_OPERAND0_RGB -> HdGl.state.operand0Rgb
                GlConstants.GL_OPERAND1_RGB -> HdGl.state.operand1Rgb
                GlConstants.GL_OPERAND2_RGB -> HdGl.state.operand2Rgb
                GlConstants.GL_OPERAND0_ALPHA -> HdGl.state.operand0Alpha
                GlConstants.GL_OPERAND1_ALPHA -> HdGl.state.operand1Alpha
                GlConstants.GL_OPERAND2_ALPHA -> HdGl.state.operand2Alpha
                else -> return
            }
        // Only a changed value marks the unit's environment dirty, so repeating the same setting
        // does no further work.
        if (arr[unit] != param) {
            arr[unit] = param
            HdGl.state.texEnvDirty[unit] = true
        }
    }
}
