/*
 * Exposes one static native call that maps any object to a Long; it cannot be instantiated.
 */
package belrebex.memory

class DirectBufferHelper private constructor() {
    init {
        throw Error()
    }

    companion object {
        @JvmStatic
        external fun getDirectBufferAddress(buffer: Any): Long
    }
}
