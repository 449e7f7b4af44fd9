/*
 * Describes the texture coordinate client array in the HdGl state, using the captured size, type,
 * stride and offset.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlTexCoordPointerInlinedExecClosure(
	private val size: Int,
	private val type: Int,
	private val stride: Int,
	private val offset: Long,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		// client array slot 2 holds the texture coordinate array
		HdGl.state.clientArrays[2].apply {
			this.size = this@HdGlGlTexCoordPointerInlinedExecClosure.size
			this.type = this@HdGlGlTexCoordPointerInlinedExecClosure.type
			this.stride = this@HdGlGlTexCoordPointerInlinedExecClosure.stride
			this.offset = this@HdGlGlTexCoordPointerInlinedExecClosure.offset
			// The source buffer is the array buffer bound when execute runs, so binding a buffer
			// later does not change this array.
			sourceBuffer = HdGl.state.boundArrayBuffer
		}
	}
}
