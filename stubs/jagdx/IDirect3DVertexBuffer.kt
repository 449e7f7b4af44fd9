package jagdx

/*
 * Stand-in for jagdx.IDirect3DVertexBuffer of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A Direct3D vertex buffer.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
import belrebex.memory.Source

class IDirect3DVertexBuffer private constructor() : IDirect3DResource() {
    fun Lock(offset: Int, size: Int, flags: Int, buffer: GeometryBuffer?): Int = ue.NOT_AVAILABLE
    fun Unlock(): Int = ue.NOT_AVAILABLE
    /** Fills the buffer from [source]; whether it succeeded. */
    fun a(source: Source?, sourceOffset: Int, offset: Int, size: Int, flags: Int): Boolean = false
}
