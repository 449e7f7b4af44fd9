package jagdx

/*
 * Stand-in for jagdx.IDirect3DVolumeTexture of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A Direct3D volume texture.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class IDirect3DVolumeTexture private constructor() : IDirect3DBaseTexture() {
    fun LockBox(level: Int, x: Int, y: Int, z: Int, depth: Int, height: Int, width: Int, flags: Int, buffer: PixelBuffer?): Int = ue.NOT_AVAILABLE
    fun UnlockBox(level: Int): Int = ue.NOT_AVAILABLE
}
