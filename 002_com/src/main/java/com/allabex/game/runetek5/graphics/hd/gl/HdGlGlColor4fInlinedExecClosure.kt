package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glColor4f: sets the current flat colour with alpha.
 * @param [arg0] Red channel, 0-1.
 * @param [arg1] Green channel, 0-1.
 * @param [arg2] Blue channel, 0-1.
 * @param [arg3] Alpha channel, 0-1.
 */
public class HdGlGlColor4fInlinedExecClosure(
    private val arg0: Float,
    private val arg1: Float,
    private val arg2: Float,
    private val arg3: Float
) : () -> Unit {

    /**
     * Stores the current flat colour and alpha.
     */
    private fun execute() {
        // Channels are stored unclamped, exactly as passed.
        HdGl.state.currentColor[0] = arg0

        HdGl.state.currentColor[1] = arg1

        HdGl.state.currentColor[2] = arg2

        HdGl.state.currentColor[3] = arg3
    }

    override fun invoke() {
        execute()
    }
}
