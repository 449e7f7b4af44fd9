/*
 * Contract for a GL array buffer taking bytes, with stride, id and address.
 */
package com.allabex.game.runetek5.buffer

interface ArrayBufferGL {

    fun putArray(arraySize: Int, buffer: ByteArray, currentPosition: Int)

    val stride: Int

    val id: Int

    val bufferAddress: Long
}
