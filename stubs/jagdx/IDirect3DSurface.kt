package jagdx

/*
 * Stand-in for jagdx.IDirect3DSurface of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A Direct3D surface.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class IDirect3DSurface private constructor() : IDirect3DResource() {
    fun LockRect(x: Int, y: Int, width: Int, height: Int, flags: Int, buffer: PixelBuffer?): Int = ue.NOT_AVAILABLE
    fun UnlockRect(): Int = ue.NOT_AVAILABLE
}
