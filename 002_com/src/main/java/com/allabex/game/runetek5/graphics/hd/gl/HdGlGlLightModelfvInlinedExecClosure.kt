/*
 * Only GL_LIGHT_MODEL_AMBIENT is handled. Because of the short-circuit, copyIfChanged runs only
 * for that name, and lighting becomes dirty only if values changed.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import org.lwjgl.opengl.GL11.GL_LIGHT_MODEL_AMBIENT

class HdGlGlLightModelfvInlinedExecClosure(
    private val pname: Int,
    private val params: FloatArray
) : Function0<Unit> {

    override operator fun invoke() {
        if (pname == GL_LIGHT_MODEL_AMBIENT && HdGl.copyIfChanged(params, HdGl.state.globalAmbient)) {
            HdGl.state.ffpLightingDirty = true
        }
    }
}
