package jagdx

/*
 * Stand-in for jagdx.IDirect3DEventQuery of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A Direct3D event query.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class IDirect3DEventQuery private constructor() : IDirect3DResource() {
    fun Issue(): Int = ue.NOT_AVAILABLE
    fun IsSignaled(): Int = ue.NOT_AVAILABLE
}
