package jagdx

/*
 * Stand-in for jagdx.GeometryBuffer of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. The view of a locked vertex or index buffer that geometry is written through; only a Lock call sets it, which no device here makes.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
import belrebex.memory.Buffer
import belrebex.peer.hb

class GeometryBuffer(@JvmField val peers: hb?) : Buffer {
    override var size: Int = 0
        private set
    override var bufferAddress: Long = 0L
        private set

    override fun put(bytes: ByteArray, mem: Int, offset: Int, bufSize: Int) {
        // Always throws; no bytes are ever copied.
        throw IllegalStateException("no locked Direct3D buffer")
    }
}
