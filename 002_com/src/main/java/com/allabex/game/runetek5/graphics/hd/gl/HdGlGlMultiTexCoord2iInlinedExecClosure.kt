/*
 * Integer variant of the two-unit texture coordinate setter. s and t are converted to floats, r is
 * zeroed, and only GL_TEXTURE0 and GL_TEXTURE1 are handled.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import org.lwjgl.opengl.GL13.GL_TEXTURE0

class HdGlGlMultiTexCoord2iInlinedExecClosure(
    private val target: Int,
    private val s: Int,
    private val t: Int
) : Function0<Unit> {

    override operator fun invoke() {
        when (target - GL_TEXTURE0) {
            0 -> {
                // For example, s = 3 stores 3.0f.
                HdGl.state.currentTexCoord[0] = s.toFloat()
                HdGl.state.currentTexCoord[1] = t.toFloat()
                HdGl.state.currentTexCoord[2] = 0f
            }
            1 -> {
                HdGl.state.currentTexCoord1[0] = s.toFloat()
                HdGl.state.currentTexCoord1[1] = t.toFloat()
                HdGl.state.currentTexCoord1[2] = 0f
            }
        }
    }
}
