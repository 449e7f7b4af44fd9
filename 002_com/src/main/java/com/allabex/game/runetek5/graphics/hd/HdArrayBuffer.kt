/*
 * Pairs a native vertex buffer from HdBuffer with a per-element stride that callers can read and
 * change.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.buffer.ArrayBufferGL

import belrebex.memory.Buffer

class HdArrayBuffer : HdBuffer, ArrayBufferGL {

	override var stride: Int

	constructor(glToolkit: HdToolkit?, stride: Int, data: ByteArray?, capacity: Int) : super(glToolkit, data, capacity) {
		this.stride = stride
	}

	constructor(glToolkit: HdToolkit?, stride: Int, buffer: Buffer?) : super(glToolkit, buffer) {
		this.stride = stride
	}

	override val bufferAddress: Long
		get() = buffer!!.bufferAddress

	override val id: Int
		get() = 0

	/**
	 * Rewrites the contents, which allocates a new buffer only when size is larger than the
	 * current one, and then records the new stride.
	 */
	override fun putArray(stride: Int, data: ByteArray, size: Int) {
		put(data, size)
		this.stride = stride
	}
}
