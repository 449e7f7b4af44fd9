package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glAlphaFunc: records the fixed-function alpha-test comparison.
 * @param [arg0] The comparison enum (GL_GREATER …).
 * @param [arg1] The reference alpha the test compares against.
 */
public class HdGlGlAlphaFuncInlinedExecClosure(private val arg0: Int, private val arg1: Float) : () -> Unit {

    /**
     * Records the comparison, marking the fixed-function state dirty only when it changed.
     */
    private fun execute() {
        // Redundant calls with the same comparison and reference leave the dirty flag untouched,
        // so no fixed-function rebuild is triggered.
        if (HdGl.state.alphaFunc != arg0 || HdGl.state.alphaRef != arg1) {
            HdGl.state.alphaFunc = arg0

            HdGl.state.alphaRef = arg1

            // The change is only flagged here; the comparison takes effect when the dirty
            // fixed-function state is next applied.
            HdGl.state.ffpStateDirty = true
        }
    }

    override fun invoke() {
        execute()
    }
}
