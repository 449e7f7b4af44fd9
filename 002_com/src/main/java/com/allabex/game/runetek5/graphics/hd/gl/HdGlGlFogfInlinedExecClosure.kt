/*
 * Stores the fog start or end distance in the tracked state. Fixed-function state is marked dirty
 * only when the new value differs. Any other parameter name is ignored.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import org.lwjgl.opengl.GL11.GL_FOG_END
import org.lwjgl.opengl.GL11.GL_FOG_START

class HdGlGlFogfInlinedExecClosure(
    private val pname: Int,
    private val param: Float
) : Function0<Unit> {

    override operator fun invoke() {
        when (pname) {
            GL_FOG_START -> if (HdGl.state.fogStart != param) {
                HdGl.state.fogStart = param
                HdGl.state.ffpStateDirty = true
            }
            GL_FOG_END -> if (HdGl.state.fogEnd != param) {
                HdGl.state.fogEnd = param
                HdGl.state.ffpStateDirty = true
            }
        }
    }
}
