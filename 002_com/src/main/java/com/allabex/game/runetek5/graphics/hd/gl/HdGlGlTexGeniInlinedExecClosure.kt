package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlTexGeniInlinedExecClosure(
    private val pname: Int,
    private val target: Int,
    private val param: Int,
) : () -> Unit {
    override fun invoke() {
        // Only the gen mode of the S to Q coordinates is tracked; anything else is ignored.
        if (pname != GlConstants.GL_TEXTURE_GEN_MODE ||
            target !in GlConstants.GL_TEXTURE_GEN_S..GlConstants.GL_TEXTURE_GEN_Q
        ) {
            return
        }
        val unit = HdGl.texturingUnitIndex() ?: return
        val modes = HdGl.state.texGenMode[unit]
        // Dirty is set only when the mode for that coordinate actually changes.
        if (modes[target - GlConstants.GL_TEXTURE_GEN_S] != param) {
            modes[target - GlConstants.GL_TEXTURE_GEN_S] = param
            HdGl.state.texGenDirty[unit] = true
        }
    }
}
