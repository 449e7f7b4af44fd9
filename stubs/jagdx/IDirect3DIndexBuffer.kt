package jagdx

/*
 * Stand-in for jagdx.IDirect3DIndexBuffer of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A Direct3D index buffer.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class IDirect3DIndexBuffer private constructor() : IDirect3DResource() {
    fun Lock(offset: Int, size: Int, flags: Int, buffer: GeometryBuffer?): Int = ue.NOT_AVAILABLE
    fun Unlock(): Int = ue.NOT_AVAILABLE
}
