/*
 * Contract for a sized, addressed byte destination that accepts copies from byte arrays.
 */
package belrebex.memory

interface Buffer {
    val size: Int

    val bufferAddress: Long

    fun put(bytes: ByteArray, mem: Int, offset: Int, bufSize: Int)
}
