/*
 * Stores a deferred texgen plane for the current texturing unit's S, T, R or Q coordinate, keyed
 * by that unit and coordinate.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import org.lwjgl.opengl.GL11.GL_S

internal class HdGlGlTexGenfvInlinedExecClosure(
    private val target: Int,
    private val pname: Int,
    private val plane: FloatArray,
) : () -> Unit {
    override fun invoke() {
        val unit = HdGl.texturingUnitIndex() ?: return
        val coord = target - GL_S // S=0 .. Q=3
        if (pname == GlConstants.GL_OBJECT_PLANE) {
            if (HdGl.copyIfChanged(plane, HdGl.state.texGenObjectPlane[unit][coord])) {
                HdGl.state.texGenPlaneDirty[unit] = true
            }
        } else {
            // Any other pname is taken as an eye plane. Each stored element j is the dot product
            // of the plane with elements j*4 to j*4+3 of the inverted modelview, which falls back
            // to identity when inversion fails.
            val inverse = Mat4.invert(HdGl.state.matrixStack.modelview()) ?: Mat4.identity()
            val dst = HdGl.state.texGenEyePlane[unit][coord]
            for (j in 0 until 4) {
                var sum = 0f
                for (i in 0 until 4) {
                    sum += plane[i] * inverse[j * 4 + i]
                }
                dst[j] = sum
            }
            HdGl.state.texGenPlaneDirty[unit] = true
        }
    }
}
