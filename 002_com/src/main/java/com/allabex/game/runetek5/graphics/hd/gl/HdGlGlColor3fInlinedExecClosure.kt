package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glColor3f: sets the current flat colour (alpha forced to 1).
 * @param [arg0] Red channel, 0-1.
 * @param [arg1] Green channel, 0-1.
 * @param [arg2] Blue channel, 0-1.
 */
public class HdGlGlColor3fInlinedExecClosure(private val arg0: Float, private val arg1: Float, private val arg2: Float) : () -> Unit {

    /**
     * Stores the current flat colour, alpha forced opaque.
     */
    private fun execute() {
        HdGl.state.currentColor[0] = arg0

        HdGl.state.currentColor[1] = arg1

        HdGl.state.currentColor[2] = arg2

        // Alpha is reset to 1 even if an earlier four-channel call set it lower.
        HdGl.state.currentColor[3] = 1f
    }

    override fun invoke() {
        execute()
    }
}
