package jagdx

/*
 * Stand-in for jagdx.IDirect3DTexture of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A Direct3D 2D texture.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class IDirect3DTexture private constructor() : IDirect3DBaseTexture() {
    fun LockRect(level: Int, x: Int, y: Int, width: Int, height: Int, flags: Int, buffer: PixelBuffer?): Int = ue.NOT_AVAILABLE
    fun UnlockRect(level: Int): Int = ue.NOT_AVAILABLE
}
