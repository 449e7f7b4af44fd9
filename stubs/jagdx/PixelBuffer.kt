package jagdx

/*
 * Stand-in for jagdx.PixelBuffer of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. The view of a locked texture or surface rectangle that pixels are written through; it is set only by a Lock call, which no device here makes, so writes into an unlocked buffer throw.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
import belrebex.peer.hb

class PixelBuffer(@JvmField val peers: hb?) {
    /** Bytes per row and per slice of the locked region. */
    private var rowBytes = 0
    private var sliceBytes = 0
    private var locked = false

    val rowPitch: Int
        @JvmName("rowPitchValue") get() = rowBytes

    fun getRowPitch(): Int = rowBytes
    fun getSlicePitch(): Int = sliceBytes

    private fun check() {
        // locked is never set, so every write and read throws.
        if (!locked) throw IllegalStateException("no locked Direct3D region")
    }

    fun writeInts(source: IntArray?, offset: Int, destination: Int, count: Int) = check()
    fun writePixels(source: IntArray?, offset: Int, destination: Int, count: Int) = check()
    fun writeBytes(source: ByteArray?, offset: Int, destination: Int, count: Int) = check()
    /** Reads [count] ints at byte [source] of the region into [destination] from [offset]. */
    fun b(destination: IntArray?, offset: Int, source: Int, count: Int) = check()
}
