package jagdx

/*
 * Stand-in for jagdx.D3DDISPLAYMODE of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A display mode record, filled by IDirect3D.a.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class D3DDISPLAYMODE {
    @JvmField var Width = 0
    @JvmField var Height = 0
    @JvmField var RefreshRate = 0
    @JvmField var Format = 0
}
