package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glActiveTexture: selects the texturing unit for later texture state.
 * @param [arg0] The texture-unit enum (GL_TEXTUREn) to make active.
 */
public class HdGlGlActiveTextureInlinedExecClosure(private val arg0: Int) : () -> Unit {

    /**
     * Re-selects the texture unit the matrix ops and later texture state apply to.
     */
    private fun execute() {
        // Stored as a zero-based index (GL_TEXTURE0 gives 0, GL_TEXTURE0 + 2 gives 2), so it can
        // index the per-unit tables directly.
        HdGl.state.activeTextureUnit = arg0 - HdGl.GL_TEXTURE0

        // the matrix currently being edited follows the selected unit
        HdGl.state.matrixStack.textureUnit = HdGl.state.activeTextureUnit

        // The index is updated before the context call so the tracked state already matches when
        // the real unit switches.
        HdGl.gl.activeTexture(arg0)
    }

    override fun invoke() {
        execute()
    }
}
