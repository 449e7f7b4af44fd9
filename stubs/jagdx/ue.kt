package jagdx

/*
 * Stand-in for jagdx.ue of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. Checks of Direct3D result codes (HRESULTs).
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
object ue {
    /** Whether [result] is a success code (not negative). */
    @JvmStatic
    fun a(result: Int, unused: Boolean): Boolean = result >= 0

    /** Whether [result] is a failure code (negative). */
    @JvmStatic
    fun a(unused: Byte, result: Int): Boolean = result < 0

    /** The result every call of this stand-in gives: D3DERR_NOTAVAILABLE. */
    const val NOT_AVAILABLE: Int = -2005530518
}
