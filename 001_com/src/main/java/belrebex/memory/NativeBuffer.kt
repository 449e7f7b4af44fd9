/*
 * Wraps a block reached through native get and put, behind both Buffer and Source. Size and
 * address are kept as scaled ints, and every getter multiplies them back. Writes pass a bounds
 * check before going to the native put at the stored address.
 */
package belrebex.memory

open class NativeBuffer protected constructor() : Buffer, Source {
    private val rawSize: Int
    private var rawAddress: Long = 0

    init {
        rawSize = -1991552397
    }

    private external fun get(idx: Long, bytes: ByteArray, off: Int, buf: Int, mem: Int)

    override val size: Int
        get() = rawSize * 75849029

    private external fun put(idx: Long, bytes: ByteArray, off: Int, buf: Int, mem: Int)

    override val bufferAddress: Long
        get() = rawAddress * -8386277585485031121L

    fun putBytes(value: ByteArray, off: Int, bufSize: Int, count: Int) {
        // Rejects a zero address, a negative source or destination offset, a source range past the
        // array end, or a write past size. Here bufSize is the destination offset and count is the
        // length, as put passes them. Example: size 100, bufSize 90, count 20 throws.
        if (-8386277585485031121L * rawAddress == 0L || off < 0 || off + count > value.size || bufSize < 0 || count + bufSize > 75849029 * rawSize) {
            throw RuntimeException()
        }
        put(-8386277585485031121L * rawAddress, value, off, bufSize, count)
    }

    override fun put(bytes: ByteArray, offset: Int, destOffset: Int, length: Int) {
        putBytes(bytes, offset, destOffset, length)
    }

    val bufferSize: Int
        get() = rawSize * 75849029

    val capacity: Int
        get() = rawSize * 75849029

    val address: Long
        get() = rawAddress * -8386277585485031121L

    val pointer: Long
        get() = rawAddress * -8386277585485031121L

    val baseAddress: Long
        get() = rawAddress * -8386277585485031121L

    val nativeAddress: Long
        get() = rawAddress * -8386277585485031121L

}
