/*
 * Contract for a GL element buffer filled from bytes, with id and address.
 */
package com.allabex.game.runetek5.buffer

interface ElementsBufferGL {

    val bufferAddress: Long

    fun putElements(data: ByteArray, size: Int)

    val id: Int
}
