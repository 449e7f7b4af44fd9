/*
 * Resets the stack's current matrix to identity, calling matrixWillChange beforehand.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class HdGlGlLoadIdentityInlinedExecClosure : Function0<Unit> {

    override operator fun invoke() {
        HdGl.matrixWillChange()
        HdGl.state.matrixStack.loadIdentity()
    }
}
