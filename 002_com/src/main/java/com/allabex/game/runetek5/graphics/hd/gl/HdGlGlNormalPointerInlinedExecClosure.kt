/*
 * Describes the normal client array in the HdGl state, with three components and the captured
 * type, stride and offset.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlNormalPointerInlinedExecClosure(
	private val type: Int,
	private val stride: Int,
	private val offset: Long,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		// client array slot 3 holds the normal array
		HdGl.state.clientArrays[3].apply {
			this.size = 3
			this.type = this@HdGlGlNormalPointerInlinedExecClosure.type
			this.stride = this@HdGlGlNormalPointerInlinedExecClosure.stride
			this.offset = this@HdGlGlNormalPointerInlinedExecClosure.offset
			// The source buffer is read from the state when execute runs, not when the closure is
			// built.
			sourceBuffer = HdGl.state.boundArrayBuffer
		}
	}
}
