package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glDrawArrays: draws [arg2] client-array entries starting at [arg1], expanding quads to
 * triangle indices where quadIndices produces them.
 * @param [arg0] The draw mode.
 * @param [arg1] The first vertex to draw.
 * @param [arg2] The vertex count.
 */
public class HdGlGlDrawArraysInlinedExecClosure(private val arg0: Int, private val arg1: Int, private val arg2: Int) : () -> Unit {

    /**
     * Binds the client attribute arrays, prepares state, then either draws natively or draws the
     * expanded triangle indices.
     */
    private fun execute() {
        // Client arrays are bound before draw preparation so the prepared state sees the current
        // layout.
        HdGl.bindClientArrays()

        HdGl.state.prepareDraw()

        // a negative count means no index expansion was produced; draw the arrays as given
        val count = HdGl.quadIndices(arg0, arg1, arg2)

        if (count < 0) {
            // Modes with no expansion draw the arrays directly from the first vertex.
            HdGl.gl.drawArrays(arg0, arg1, arg2)
        } else {
            // The expanded triangle indices are streamed into a dedicated buffer, replacing its
            // previous contents on every draw.
            HdGl.gl.bindBuffer(HdGl.GL_ELEMENT_ARRAY_BUFFER, HdGl.state.quadIndexBuffer)

            HdGl.gl.bufferData(
                HdGl.GL_ELEMENT_ARRAY_BUFFER,
                HdGl.quadIndexScratch,
                count,
                HdGl.GL_STREAM_DRAW
            )

            // Index offset 0 reads from the start of the just-uploaded indices.
            HdGl.gl.drawElements(HdGl.GL_TRIANGLES, count, HdGl.GL_UNSIGNED_INT, 0L)

            // restore the tracked element array binding
            HdGl.gl.bindBuffer(HdGl.GL_ELEMENT_ARRAY_BUFFER, HdGl.state.boundElementArrayBuffer)
        }
    }

    override fun invoke() {
        execute()
    }
}
