package jagdx

/*
 * Stand-in for jagdx.IDirect3DSwapChain of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A Direct3D swap chain.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class IDirect3DSwapChain private constructor() : IDirect3DResource() {
    fun Present(): Int = ue.NOT_AVAILABLE
    fun GetBackBuffer(index: Int): IDirect3DSurface? = null
}
