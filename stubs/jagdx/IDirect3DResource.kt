package jagdx

/*
 * Stand-in for jagdx.IDirect3DResource of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. The base of Direct3D objects that are released by a(9275); none exist here.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
abstract class IDirect3DResource internal constructor() {
    /** Releases the object. */
    fun a(key: Int): Int = ue.NOT_AVAILABLE
}
