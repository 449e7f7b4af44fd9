/*
 * Sets one attenuation factor of a single light. Lights outside GL_LIGHT0 to GL_LIGHT0 + 7 and
 * other parameter names return with no effect.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import com.allabex.game.runetek5.graphics.hd.gl.HdGl.GL_CONSTANT_ATTENUATION
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.GL_LINEAR_ATTENUATION
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.GL_QUADRATIC_ATTENUATION

import org.lwjgl.opengl.GL11.GL_LIGHT0

class HdGlGlLightfInlinedExecClosure(
    private val light: Int,
    private val pname: Int,
    private val value: Float
) : Function0<Unit> {

    override operator fun invoke() {
        val idx = light - GL_LIGHT0
        if (idx !in 0 until 8) return
        // Constant, linear and quadratic map to slots 0, 1 and 2. A changed value on GL_LIGHT2
        // sets dirty mask bit 2 (value 4).
        val comp = when (pname) {
            GL_CONSTANT_ATTENUATION -> 0
            GL_LINEAR_ATTENUATION -> 1
            GL_QUADRATIC_ATTENUATION -> 2
            else -> return
        }
        val attenuation = HdGl.state.lightAttenuation[idx]
        if (attenuation[comp] != value) {
            attenuation[comp] = value
            HdGl.state.lightDirtyMask = HdGl.state.lightDirtyMask or (1 shl idx)
        }
    }
}
