/*
 * Contract for a sized native buffer: upload from a pointer, get a store pointer, unlock.
 */
package com.allabex.game.runetek5.buffer

interface NativeBuffer {

	fun upload(offset: Int, size: Int, dataPointer: Long): Boolean

	fun getDataStorePointer(offset: Int, unused: Int): Long

	fun unlock()

	val capacity: Int
}
