/*
 * Sets a deferred texture-generation mode for one coordinate of the current texturing unit. It
 * ignores any pname other than GL_TEXTURE_GEN_MODE and any coordinate outside GL_S..GL_Q.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import org.lwjgl.opengl.GL11.GL_Q
import org.lwjgl.opengl.GL11.GL_S

internal class HdGlGlTexGeniInlinedExecClosure(
    private val pname: Int,
    private val target: Int,
    private val param: Int,
) : () -> Unit {
    override fun invoke() {
        if (pname != GlConstants.GL_TEXTURE_GEN_MODE ||
            target !in GL_S..GL_Q
        ) {
            return
        }
        val unit = HdGl.texturingUnitIndex() ?: return
        val modes = HdGl.state.texGenMode[unit]
        // Marks the unit dirty only on a real change.
        if (modes[target - GL_S] != param) {
            modes[target - GL_S] = param
            HdGl.state.texGenDirty[unit] = true
        }
    }
}
