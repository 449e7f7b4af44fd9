package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glBindProgramARB: makes a vertex program the active one.
 * @param [arg0] The target program class; only GL_VERTEX_PROGRAM_ARB is handled.
 * @param [arg1] The program id to bind, or 0 to un-bind.
 */
public class HdGlGlBindProgramARBInlinedExecClosure(private val arg0: Int, private val arg1: Int) : () -> Unit {

    /**
     * Records the bound vertex program; other targets are ignored.
     */
    private fun execute() {
        // Any other target is dropped, so a fragment program bind never changes the tracked state.
        if (arg0 == HdGl.GL_VERTEX_PROGRAM_ARB) {
            // Id 0 clears the binding; any other id is looked up in the program table, so the
            // lookup result is stored as is.
            HdGl.state.boundVertexProgram = if (arg1 == 0) null else HdGl.state.arbPrograms[arg1]
        }
    }

    override fun invoke() {
        execute()
    }
}
