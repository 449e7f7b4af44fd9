/*
 * Records a deferred vertex-array pointer in client array slot 0, along with the array buffer
 * bound when the closure runs.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlVertexPointerInlinedExecClosure(
    private val size: Int,
    private val type: Int,
    private val stride: Int,
    private val offset: Long,
) : () -> Unit {
    override fun invoke() {
        // Slot 0 holds the vertex array pointer
        val p = HdGl.state.clientArrays[0]
        p.size = size
        p.type = type
        p.stride = stride
        p.offset = offset
        p.sourceBuffer = HdGl.state.boundArrayBuffer
    }
}
