package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glDeleteProgramsARB: frees a program and releases its id.
 * @param [arg0] The program id to free.
 */
public class HdGlGlDeleteProgramARBInlinedExecClosure(private val arg0: Int) : () -> Unit {

    /**
     * Deletes the program's runtime, if any, and releases the id.
     */
    private fun execute() {
        // An id with no runtime yields null and skips deletion, but the id is still released.
        val runtime = HdGl.state.arbPrograms[arg0] as ArbProgramRuntime?

        runtime?.delete(HdGl.state.gl)

        // Releasing after delete keeps the id reserved until its GPU resources are freed.
        HdGl.state.arbPrograms.release(arg0)
    }

    override fun invoke() {
        execute()
    }
}
