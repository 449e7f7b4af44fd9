/*
 * Captures the arguments of an indexed draw and, when invoked, issues it through HdGl.gl while
 * optionally passing the same geometry to HdShadows. If no element array buffer is bound, indices
 * is a client memory address. Its data is copied into the shared client element buffer, and the
 * draw then reads from offset 0. If a buffer is bound, indices is an offset into that buffer and
 * is used as is.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import com.allabex.game.runetek5.graphics.hd.scene.HdShadows
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE
import org.lwjgl.opengl.GL11.GL_UNSIGNED_SHORT

class HdGlGlDrawElementsInlinedExecClosure(
    private val indexType: Int,
    private val mode: Int,
    private val indices: Long,
    private val count: Int
) : Function0<Unit> {

    override operator fun invoke() {
        HdGl.bindClientArrays()
        if (HdGl.state.boundElementArrayBuffer == null) {
            // Bytes per index: any type other than unsigned byte or short counts as 4, so 300
            // unsigned shorts give 600 bytes to record and upload.
            val byteSize = when (indexType) {
                GL_UNSIGNED_BYTE -> 1
                GL_UNSIGNED_SHORT -> 2
                else -> 4
            }
            val s: HdShadows? = HdGl.shadows
            // Indices are recorded before any upload or draw. Recording needs recording on,
            // triangles, a non-zero address, hdScene set and hdGround zero.
            if (s?.recording == true && HdGl.state.hdScene != 0
                    && HdGl.state.hdGround == 0 && mode == GL_TRIANGLES && indices != 0L) {
                // client array 0 holds the vertex positions
                val posArr = HdGl.state.clientArrays[0]
                if (posArr.enabled) {
                    posArr.sourceBuffer?.let {
                        s.recordIndices(it.id, posArr.size, posArr.type, posArr.stride, posArr.offset, indices, count * byteSize, count, indexType, HdGl.state.matrixStack.modelview(), HdGl.state)
                    }
                }
            }
            HdGl.gl.bindBuffer(GL_ELEMENT_ARRAY_BUFFER, HdGl.state.clientElementBuffer)
            if (indices != 0L) {
                // 35040 = GL_STREAM_DRAW
                HdGl.gl.bufferDataAddress(GL_ELEMENT_ARRAY_BUFFER, count * byteSize, indices, 35040)
            }
            HdGl.state.prepareDraw()
            // Offset 0 is used because the indices were just uploaded to the start of the client
            // element buffer. With a zero address, the draw reads whatever that buffer already
            // held.
            HdGl.gl.drawElements(mode, count, indexType, 0L)
            HdGl.gl.bindBuffer(GL_ELEMENT_ARRAY_BUFFER, null)
        } else {
            HdGl.state.prepareDraw()
            HdGl.gl.drawElements(mode, count, indexType, indices)
            val s2: HdShadows? = HdGl.shadows
            if (s2?.recording == true && HdGl.state.hdScene != 0
                    && HdGl.state.hdGround == 0 && mode == GL_TRIANGLES) {
                val posArr2 = HdGl.state.clientArrays[0]
                if (posArr2.enabled) {
                    posArr2.sourceBuffer?.let {
                        // This branch was entered because an element buffer is bound, and its id
                        // is passed along. Here recording follows the draw.
                        s2.record(it.id, posArr2.size, posArr2.type, posArr2.stride, posArr2.offset, HdGl.state.boundElementArrayBuffer!!.id, count, indexType, indices, HdGl.state.matrixStack.modelview(), HdGl.state)
                    }
                }
            }
        }
    }
}
