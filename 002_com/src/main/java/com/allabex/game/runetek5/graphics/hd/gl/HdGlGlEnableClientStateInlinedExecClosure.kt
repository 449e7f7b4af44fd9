/*
 * Marks the client array that attribForClientState maps from the enum as enabled, and ignores
 * enums with no mapping.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class HdGlGlEnableClientStateInlinedExecClosure(
    private val array: Int
) : Function0<Unit> {

    override operator fun invoke() {
        val loc = HdGl.attribForClientState(array)
        if (loc != null) {
            HdGl.state.clientArrays[loc].enabled = true
        }
    }
}
