/*
 * Records a glEnable in the tracked HdGl state. Most capabilities only flip a flag and, when the
 * value actually changes, set a matching dirty flag or light mask bit. Texture-gen and
 * texture-target enables apply to the current texturing unit and are dropped when there is none.
 * Only blend and caps accepted by isCoreCap reach HdGl.gl.enable; all other unhandled caps are
 * ignored.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import com.allabex.game.runetek5.graphics.hd.gl.HdGl.GL_VERTEX_PROGRAM_ARB
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.GL_TEXTURE_CUBE_MAP
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.GL_COLOR_MATERIAL

import org.lwjgl.opengl.GL11.GL_ALPHA_TEST
import org.lwjgl.opengl.GL11.GL_BLEND
import org.lwjgl.opengl.GL11.GL_FOG
import org.lwjgl.opengl.GL11.GL_LIGHT0
import org.lwjgl.opengl.GL11.GL_LIGHTING
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_Q
import org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_R
import org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_S
import org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_T

class HdGlGlEnableInlinedExecClosure(
    private val cap: Int
) : Function0<Unit> {

    override operator fun invoke() {
        if (cap == GL_VERTEX_PROGRAM_ARB) {
            // Set unconditionally and without any dirty flag, unlike the other tracked
            // capabilities.
            HdGl.state.vertexProgramEnabled = true
        } else if (cap == 34820) {
            // fragment programs need no tracked state
        } else if (cap == GL_LIGHTING) {
            // Only a false-to-true change marks fixed-function lighting dirty, so a repeated
            // enable does nothing.
            if (!HdGl.state.lightingEnabled) {
                HdGl.state.lightingEnabled = true
                HdGl.state.ffpLightingDirty = true
            }
        } else if (cap != GL_TEXTURE_2D && cap != GL_TEXTURE_CUBE_MAP && cap != 3552 && cap != GL_TEXTURE_3D) {
            // GL_TEXTURE_GEN_S, T, R and Q are consecutive GL constants, so subtracting
            // GL_TEXTURE_GEN_S maps them to slots 0 to 3 of the unit's flags.
            if (cap == GL_TEXTURE_GEN_S || cap == GL_TEXTURE_GEN_T || cap == GL_TEXTURE_GEN_R || cap == GL_TEXTURE_GEN_Q) {
                val unit = HdGl.texturingUnitIndex() ?: return
                val set = HdGl.state.texGenEnabled[unit]
                if (!set[cap - GL_TEXTURE_GEN_S]) {
                    set[cap - GL_TEXTURE_GEN_S] = true
                    HdGl.state.texGenDirty[unit] = true
                }
            } else if (cap == GL_FOG) {
                if (!HdGl.state.fogEnabled) {
                    HdGl.state.fogEnabled = true
                    HdGl.state.ffpStateDirty = true
                }
            } else if (cap == GL_ALPHA_TEST) {
                if (!HdGl.state.alphaTestEnabled) {
                    HdGl.state.alphaTestEnabled = true
                    HdGl.state.ffpStateDirty = true
                }
            } else {
                // Any remaining cap is tried as a light. GL_LIGHT0 + n for n from 0 to 7 maps to
                // bit n, so GL_LIGHT3 sets bit 3 (value 8).
                val lightIdx = cap - GL_LIGHT0
                if (lightIdx in 0 until 8) {
                    if (!HdGl.state.lightEnabled[lightIdx]) {
                        HdGl.state.lightEnabled[lightIdx] = true
                        HdGl.state.lightDirtyMask = HdGl.state.lightDirtyMask or (1 shl lightIdx)
                    }
                } else if (cap == GL_COLOR_MATERIAL || cap == 2977 || cap == 32925) {
                    // handled elsewhere, nothing to enable
                } else if (cap == GL_BLEND) {
                    // Blend is the only cap that is both tracked and forwarded to GL.
                    HdGl.state.blendEnabled = true
                    HdGl.gl.enable(cap)
                } else if (HdGl.isCoreCap(cap)) {
                    // Caps rejected by isCoreCap are ignored.
                    HdGl.gl.enable(cap)
                }
            }
        } else {
            val unit2 = HdGl.texturingUnitIndex() ?: return
            val target = fixTarget(cap)
            // Enabling a different target on an already enabled unit also counts as a change and
            // marks the texture environment dirty.
            if (!HdGl.state.texturingEnabled[unit2] || HdGl.state.textureTarget[unit2] != target) {
                HdGl.state.texturingEnabled[unit2] = true
                HdGl.state.textureTarget[unit2] = target
                HdGl.state.texEnvDirty[unit2] = true
            }
        }
    }
}
