/*
 * Holds a native-heap buffer tied to a toolkit. The buffer is either allocated at a given capacity
 * and optionally filled, or an existing buffer is adopted.
 */
package com.allabex.game.runetek5.graphics.hd

import belrebex.memory.Buffer

import kotlin.jvm.JvmField

open class HdBuffer {
	private val toolkit: HdToolkit?

	@JvmField
	var buffer: Buffer? = null

	constructor(glToolkit: HdToolkit?, data: ByteArray?, capacity: Int) {
		this.toolkit = glToolkit
		buffer = toolkit!!.nativeHeap!!.createBuffer(capacity, false)
		if (data != null) {
			buffer!!.put(data, 0, 0, capacity)
		}
	}

	constructor(glToolkit: HdToolkit?, buffer: Buffer?) {
		this.toolkit = glToolkit
		this.buffer = buffer
	}

	fun put(data: ByteArray?, size: Int) {
		// An existing buffer of at least size bytes is reused. A larger request replaces it with a
		// new one, so capacity never shrinks here.
		if (buffer == null || buffer!!.size < size) {
			buffer = toolkit!!.nativeHeap!!.createBuffer(size, false)
		}
		buffer!!.put(data!!, 0, 0, size)
	}
}
