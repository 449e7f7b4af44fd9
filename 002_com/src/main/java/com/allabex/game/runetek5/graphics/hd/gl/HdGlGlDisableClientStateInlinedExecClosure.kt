package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glDisableClientState: turns off one client array.
 * @param [arg0] The client-state enum (GL_VERTEX_ARRAY …). An unknown enum is a no-op.
 */
public class HdGlGlDisableClientStateInlinedExecClosure(private val arg0: Int) : () -> Unit {

    /**
     * Disables the matching client array.
     */
    private fun execute() {
        // An unknown enum maps to null, leaving every client array as it was.
        HdGl.attribForClientState(arg0)?.let {
            HdGl.state.clientArrays[it].enabled = false
        }
    }

    override fun invoke() {
        execute()
    }
}
