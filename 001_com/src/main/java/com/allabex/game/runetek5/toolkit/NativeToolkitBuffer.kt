/*
 * Native buffer that can be bound, allocated by size with create, and released with deallocate.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.NativeBuffer
import com.allabex.game.runetek5.toolkit.companion.Binding

interface NativeToolkitBuffer : Binding, NativeBuffer {
    fun create(size: Int)
    override fun deallocate()
}
