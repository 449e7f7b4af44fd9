/*
 * Vector form of the fog setter. Start and end take the optional scalar and fall back to the
 * current value, so a null scalar changes nothing. GL_FOG_COLOR goes through copyIfChanged, and
 * any change sets ffpStateDirty.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import org.lwjgl.opengl.GL11.GL_FOG_COLOR
import org.lwjgl.opengl.GL11.GL_FOG_END
import org.lwjgl.opengl.GL11.GL_FOG_START

class HdGlGlFogfvInlinedExecClosure(
    private val pname: Int,
    private val color: FloatArray?,
    private val scalar: Float?
) : Function0<Unit> {

    override operator fun invoke() {
        when (pname) {
            GL_FOG_START -> {
                val v = scalar ?: HdGl.state.fogStart
                if (HdGl.state.fogStart != v) {
                    HdGl.state.fogStart = v
                    HdGl.state.ffpStateDirty = true
                }
            }
            GL_FOG_END -> {
                val v = scalar ?: HdGl.state.fogEnd
                if (HdGl.state.fogEnd != v) {
                    HdGl.state.fogEnd = v
                    HdGl.state.ffpStateDirty = true
                }
            }
            GL_FOG_COLOR -> {
                // color must be non-null for GL_FOG_COLOR, because the !! throws
                // NullPointerException otherwise.
                if (HdGl.copyIfChanged(color!!, HdGl.state.fogColor)) {
                    HdGl.state.ffpStateDirty = true
                }
            }
        }
    }
}
