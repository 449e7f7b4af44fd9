package jagdx

/*
 * Stand-in for jagdx.IDirect3DBaseTexture of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A Direct3D texture.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
abstract class IDirect3DBaseTexture internal constructor() : IDirect3DResource()
