/*
 * Sets the current texture coordinate for unit 0 or 1, with r forced to 0. Targets below
 * GL_TEXTURE0 or beyond GL_TEXTURE1 are ignored.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import org.lwjgl.opengl.GL13.GL_TEXTURE0

class HdGlGlMultiTexCoord2fInlinedExecClosure(
    private val target: Int,
    private val s: Float,
    private val t: Float
) : Function0<Unit> {

    override operator fun invoke() {
        // GL_TEXTURE1 minus GL_TEXTURE0 is 1, which selects currentTexCoord1.
        when (target - GL_TEXTURE0) {
            0 -> {
                HdGl.state.currentTexCoord[0] = s
                HdGl.state.currentTexCoord[1] = t
                HdGl.state.currentTexCoord[2] = 0f
            }
            1 -> {
                HdGl.state.currentTexCoord1[0] = s
                HdGl.state.currentTexCoord1[1] = t
                HdGl.state.currentTexCoord1[2] = 0f
            }
        }
    }
}
