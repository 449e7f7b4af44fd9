package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glColor4ub: sets the current flat colour from unsigned bytes.
 * @param [arg0] Red channel, 0-255.
 * @param [arg1] Green channel, 0-255.
 * @param [arg2] Blue channel, 0-255.
 * @param [arg3] Alpha channel, 0-255.
 */
public class HdGlGlColor4ubInlinedExecClosure(
    private val arg0: Byte,
    private val arg1: Byte,
    private val arg2: Byte,
    private val arg3: Byte
) : () -> Unit {

    /**
     * Stores the current flat colour from the masked byte channels.
     */
    private fun execute() {
        // Each channel is masked to 0-255 before scaling, so byte -128 gives 128 / 255, about
        // 0.502.
        HdGl.state.currentColor[0] = (arg0.toInt() and 0xff) / 255f

        HdGl.state.currentColor[1] = (arg1.toInt() and 0xff) / 255f

        HdGl.state.currentColor[2] = (arg2.toInt() and 0xff) / 255f

        HdGl.state.currentColor[3] = (arg3.toInt() and 0xff) / 255f
    }

    override fun invoke() {
        execute()
    }
}
