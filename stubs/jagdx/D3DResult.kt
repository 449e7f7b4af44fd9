package jagdx

/*
 * Stand-in for jagdx.D3DResult of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. Checks of Direct3D result codes.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
object D3DResult {
    @JvmStatic
    fun succeeded(result: Int, unused: Boolean): Boolean = result >= 0
}
