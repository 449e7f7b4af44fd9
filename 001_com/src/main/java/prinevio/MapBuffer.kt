/*
 * Wraps NativeBuffer so that put throws RuntimeException when isMapped is zero and otherwise
 * delegates unchanged.
 */
package prinevio

import belrebex.memory.NativeBuffer

class MapBuffer : NativeBuffer() {
	@JvmField      var isMapped = 0
	override fun put(buffer: ByteArray, offset: Int, position: Int, sub: Int) {
		if (1096249687 * isMapped == 0) throw RuntimeException()
		super.put(buffer, offset, position, sub)
	}
}
