package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glBegin: opens an immediate-mode primitive.
 * @param [arg0] The primitive enum (GL_QUADS …) the following vertices accumulate under.
 */
public class HdGlGlBeginInlinedExecClosure(private val arg0: Int) : () -> Unit {

    /**
     * Hands the primitive to the immediate-mode builder.
     */
    private fun execute() {
        // Vertices and colours issued until the matching end are collected under this primitive by
        // the builder.
        HdGl.state.immediateMode.begin(arg0)
    }

    override fun invoke() {
        execute()
    }
}
