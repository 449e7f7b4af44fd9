package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glColor3ub: sets the current flat colour (alpha forced to 1) from unsigned bytes.
 * @param [arg0] Red channel, 0-255.
 * @param [arg1] Green channel, 0-255.
 * @param [arg2] Blue channel, 0-255.
 */
public class HdGlGlColor3ubInlinedExecClosure(private val arg0: Byte, private val arg1: Byte, private val arg2: Byte) : () -> Unit {

    /**
     * Stores the current flat colour from the masked byte channels, alpha forced opaque.
     */
    private fun execute() {
        // Masking with 0xff reads the signed byte as unsigned, so byte -1 gives 255 / 255 = 1.0
        // instead of a negative value.
        HdGl.state.currentColor[0] = (arg0.toInt() and 0xff) / 255f

        HdGl.state.currentColor[1] = (arg1.toInt() and 0xff) / 255f

        HdGl.state.currentColor[2] = (arg2.toInt() and 0xff) / 255f

        // Alpha is reset to opaque, dropping any earlier four-channel alpha.
        HdGl.state.currentColor[3] = 1f
    }

    override fun invoke() {
        execute()
    }
}
