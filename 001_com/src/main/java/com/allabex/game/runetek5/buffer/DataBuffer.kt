/*
 * Wraps byte data as either the array itself or, above 136 bytes, a direct ByteBuffer copy, and
 * turns either form back into bytes.
 */
package com.allabex.game.runetek5.buffer

import java.nio.ByteBuffer

object DataBuffer {

	@JvmStatic
	fun createDataBuffer(data: ByteArray?): Any? = when {
		data == null -> null
		data.size > 136 -> {
			ByteBuffer.allocateDirect(data.size).apply {
				position(0)
				put(data)
			}
		}

		else -> data
	}

	@JvmStatic
	fun unpackDataBuffer(dataBuffer: Any?, copyBuffer: Boolean): ByteArray? = when (dataBuffer) {
		null -> null
		is ByteArray -> when {
			copyBuffer -> dataBuffer.copyOf()
			else -> dataBuffer
		}
		is ByteBuffer -> {
			ByteArray(dataBuffer.capacity()).apply {
				// Rewind first, since the put in createDataBuffer left the position at the end.
				dataBuffer.position(0)
				dataBuffer[this]
			}
		}
		else -> throw IllegalArgumentException()
	}

	// Copies a fixed 32768-byte block starting at the given position.
	@JvmStatic
	fun readDataBuffer(obj: Any?, position: Int): ByteArray? = when (obj) {
		null -> null
		is ByteArray -> obj.copyOfRange(position, 32768 + position)
		is ByteBuffer -> {
			ByteArray(32768).apply {
				// This leaves the ByteBuffer's position at position + 32768.
				obj.position(position)
				obj[this, 0, 32768]
			}
		}
		else -> throw IllegalArgumentException()
	}
}
