package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glCallList: runs a recorded display list.
 * @param [arg0] The display-list id to call.
 */
public class HdGlGlCallListInlinedExecClosure(private val arg0: Int) : () -> Unit {

    /**
     * Calls the display list.
     */
    private fun execute() {
        // The list id goes straight to the display-list store, so the recorded calls replay in the
        // current state.
        HdGl.state.displayLists.callList(arg0)
    }

    override fun invoke() {
        execute()
    }
}
