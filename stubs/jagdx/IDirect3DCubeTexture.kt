package jagdx

/*
 * Stand-in for jagdx.IDirect3DCubeTexture of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A Direct3D cube texture.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class IDirect3DCubeTexture private constructor() : IDirect3DBaseTexture() {
    fun LockRect(face: Int, level: Int, x: Int, y: Int, width: Int, height: Int, flags: Int, buffer: PixelBuffer?): Int = ue.NOT_AVAILABLE
    fun UnlockRect(face: Int, level: Int): Int = ue.NOT_AVAILABLE
}
