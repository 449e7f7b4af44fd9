package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glDisable: turns off a vertex program, texture target, fixed-function capability or core cap.
 * @param [arg0] The GL capability to disable.
 */
public class HdGlGlDisableInlinedExecClosure(private val arg0: Int) : () -> Unit {

    /**
     * Routes by capability: clears the vertex-program flag, a texture target, a fixed-function feature (lighting,
     * fog, alpha test, a light, a texgen plane), blending, or a real core cap.
     */
    private fun execute() {
        when (arg0) {
            HdGl.GL_VERTEX_PROGRAM_ARB -> {
                // Only the flag is cleared; the bound program stays recorded for a later enable.
                HdGl.state.vertexProgramEnabled = false
            }
            HdGl.GL_FRAGMENT_PROGRAM_ARB -> {
                // not tracked
            }
            HdGl.GL_LIGHTING -> {
                // Each tracked feature marks its dirty state only on a real on-to-off change, so
                // repeated disables cost nothing.
                if (HdGl.state.lightingEnabled) {
                    HdGl.state.lightingEnabled = false

                    HdGl.state.ffpLightingDirty = true
                }
            }
            // a texture target disables that texturing unit
            HdGl.GL_TEXTURE_2D, HdGl.GL_TEXTURE_CUBE_MAP, 3552, HdGl.GL_TEXTURE_3D -> {
                // A texture target affects only the current texturing unit; with none current
                // nothing changes.
                HdGl.texturingUnitIndex()?.let {
                    if (HdGl.state.texturingEnabled[it]) {
                        HdGl.state.texturingEnabled[it] = false

                        HdGl.state.texEnvDirty[it] = true
                    }
                }
            }
            HdGl.GL_TEXTURE_GEN_S, HdGl.GL_TEXTURE_GEN_T, HdGl.GL_TEXTURE_GEN_R, HdGl.GL_TEXTURE_GEN_Q -> {
                HdGl.texturingUnitIndex()?.let {
                    // The offset from GL_TEXTURE_GEN_S selects the plane, so S through Q map to
                    // slots 0 through 3.
                    if (HdGl.state.texGenEnabled[it][arg0 - HdGl.GL_TEXTURE_GEN_S]) {
                        HdGl.state.texGenEnabled[it][arg0 - HdGl.GL_TEXTURE_GEN_S] = false

                        HdGl.state.texGenDirty[it] = true
                    }
                }
            }
            HdGl.GL_FOG -> {
                if (HdGl.state.fogEnabled) {
                    HdGl.state.fogEnabled = false

                    HdGl.state.ffpStateDirty = true
                }
            }
            HdGl.GL_ALPHA_TEST -> {
                if (HdGl.state.alphaTestEnabled) {
                    HdGl.state.alphaTestEnabled = false

                    HdGl.state.ffpStateDirty = true
                }
            }
            else -> {
                // a single light disables that light's slot
                if (arg0 in HdGl.GL_LIGHT0..<HdGl.GL_LIGHT7 + 1) {
                    val light = arg0 - HdGl.GL_LIGHT0

                    // The light index is re-checked against 0..7 before indexing the tables.
                    if (light in 0..7 && HdGl.state.lightEnabled[light]) {
                        HdGl.state.lightEnabled[light] = false

                        // Each light owns one bit, so disabling light 3 sets bit value 8 in the
                        // mask.
                        HdGl.state.lightDirtyMask = HdGl.state.lightDirtyMask or (1 shl light)
                    }
                } else if (arg0 == HdGl.GL_COLOR_MATERIAL || arg0 == 2977 || arg0 == 32925) {
                    // these caps are ignored
                } else if (arg0 == HdGl.GL_BLEND) {
                    // blending is tracked as well as disabled on the context
                    HdGl.state.blendEnabled = false

                    // Blend is both tracked and sent to the context, so the tracked flag stays in
                    // step with the real cap.
                    HdGl.gl.disable(arg0)
                } else if (HdGl.isCoreCap(arg0)) {
                    // Capabilities outside every branch and not core are dropped without any call.
                    HdGl.gl.disable(arg0)
                }
            }
        }
    }

    override fun invoke() {
        execute()
    }
}
