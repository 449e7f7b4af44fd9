/*
 * Keeps stacks of spare byte arrays keyed by exact length so callers can reuse them instead of
 * allocating. createBuffer pops the latest array stashed for the asked size and stash pushes one
 * back, both synchronized on this object. Fixed pools for lengths 100, 5000 and 30000 are tried
 * before the classes set by initialize.
 */
package com.allabex.game.runetek5.buffer

object CircularBuffer {

	@JvmField
	var SLOT_IN_USE: IntArray? = null

	@JvmField
	var STASH_FOR_BUFFER_SIZE: IntArray? = null

	@JvmField
	var LOGIN_PACKET_CURSOR_POS = 0

	@JvmField
	var UNUSED_1_CURSOR_POS = 0

	@JvmField
	var UNUSED_2_CURSOR_POS = 0

	@JvmField
	val UNUSED_1 = arrayOfNulls<ByteArray>(1000)

	@JvmField
	val LOGIN_PACKET_BUFFERS = arrayOfNulls<ByteArray>(250)

	@JvmField
	val UNUSED_2 = arrayOfNulls<ByteArray>(50)

	@JvmField
	var STASH: Array<Array<ByteArray?>>? = null

	@JvmStatic
	fun initialize(sizeStashes: IntArray?, maxStashCapacities: IntArray?) {
		if (sizeStashes != null && maxStashCapacities != null) {
			STASH_FOR_BUFFER_SIZE = sizeStashes
			SLOT_IN_USE = IntArray(sizeStashes.size)
			STASH = Array(sizeStashes.size) {
				arrayOfNulls<ByteArray>(maxStashCapacities[it])
			}
		} else {
			STASH_FOR_BUFFER_SIZE = null
			SLOT_IN_USE = null
			STASH = null
		}
	}

	@JvmStatic
	@Synchronized
	fun createBuffer(size: Int): ByteArray {
		// Each cursor counts the arrays its pool holds, so a decrement followed by a read is a
		// stack pop; nulling the slot drops the pool's reference.
		if (size == 100 && UNUSED_1_CURSOR_POS > 0) {
			UNUSED_1_CURSOR_POS--
			val data = UNUSED_1[UNUSED_1_CURSOR_POS]
			UNUSED_1[UNUSED_1_CURSOR_POS] = null
			return data!!
		} else if (size == 5000 && LOGIN_PACKET_CURSOR_POS > 0) {
			LOGIN_PACKET_CURSOR_POS--
			val data = LOGIN_PACKET_BUFFERS[LOGIN_PACKET_CURSOR_POS]
			LOGIN_PACKET_BUFFERS[LOGIN_PACKET_CURSOR_POS] = null
			return data!!
		} else if (size == 30000 && UNUSED_2_CURSOR_POS > 0) {
			UNUSED_2_CURSOR_POS--
			val data = UNUSED_2[UNUSED_2_CURSOR_POS]
			UNUSED_2[UNUSED_2_CURSOR_POS] = null
			return data!!
		} else {
			if (STASH != null) {
				val stash = STASH!!
				val sizes = STASH_FOR_BUFFER_SIZE!!
				for (index in sizes.indices) {
					// The first class with that length and a held array wins, and the array comes
					// back with its old contents.
					if (sizes[index] == size && SLOT_IN_USE!![index] > 0) {
						val bs = stash[index][--SLOT_IN_USE!![index]]
						STASH!![index][SLOT_IN_USE!![index]] = null
						return bs!!
					}
				}
			}
			return ByteArray(size)
		}
	}

	@JvmStatic
	@Synchronized
	fun stash(data: ByteArray) {
		if (data.size == 100 && UNUSED_1_CURSOR_POS < 1000) {
			UNUSED_1[UNUSED_1_CURSOR_POS++] = data
		} else if (data.size == 5000 && LOGIN_PACKET_CURSOR_POS < 250) {
			LOGIN_PACKET_BUFFERS[LOGIN_PACKET_CURSOR_POS++] = data
		} else if (data.size == 30000 && UNUSED_2_CURSOR_POS < 50) {
			UNUSED_2[UNUSED_2_CURSOR_POS++] = data
		} else {
			if (STASH != null) {
				val stash = STASH!!
				val sizes = STASH_FOR_BUFFER_SIZE!!
				for (index in sizes.indices) {
					val length1 = data.size
					if (length1 == sizes[index] && SLOT_IN_USE!![index] < stash[index].size) {
						stash[index][SLOT_IN_USE!![index]++] = data
						return
					}
				}
			}
		}
	}
}
