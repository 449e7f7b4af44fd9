/*
 * Forwards a glEnd to HdGl.state.immediateMode when the closure runs.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class HdGlGlEndInlinedExecClosure : Function0<Unit> {

    override operator fun invoke() {
        HdGl.state.immediateMode.end()
    }
}
