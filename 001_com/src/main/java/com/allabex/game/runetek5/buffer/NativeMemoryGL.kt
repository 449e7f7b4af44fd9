/*
 * A NativeMemoryNode owning a NativeHeap of the given size; deallocate releases the heap.
 */
package com.allabex.game.runetek5.buffer

import belrebex.memory.heap.NativeHeap

class NativeMemoryGL(size: Int) : NativeMemoryNode() {

    @JvmField
    val nativeHeap: NativeHeap = NativeHeap(size)

    fun deallocate() {
        nativeHeap.deallocate()
    }

}
