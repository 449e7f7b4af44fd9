/*
 * A native buffer and Binding that must implement deallocate itself, created from size and stride,
 * optionally from a Source.
 */
package com.allabex.game.runetek5.toolkit.companion

import com.allabex.game.runetek5.buffer.NativeBuffer

import belrebex.memory.Source

interface NativeStream : NativeBuffer, Binding {
    override fun deallocate()
    fun create(size: Int, stride: Int): Boolean
    fun createFromSource(size: Int, stride: Int, source: Source): Boolean
}
