/*
 * Delegates a vector light parameter to HdGl.lightfv unchanged when the closure runs.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class HdGlGlLightfvInlinedExecClosure(
    private val light: Int,
    private val pname: Int,
    private val params: FloatArray
) : Function0<Unit> {

    override operator fun invoke() {
        HdGl.lightfv(light, pname, params)
    }
}
