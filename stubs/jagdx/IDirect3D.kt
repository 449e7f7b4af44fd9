package jagdx

/*
 * Stand-in for jagdx.IDirect3D of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. The Direct3D object; creating it reports that Direct3D is not available.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
import belrebex.peer.hb
import java.awt.Canvas

class IDirect3D private constructor() {
    /** Display mode of [adapter] into [mode]. */
    fun a(adapter: Int, mode: D3DDISPLAYMODE): Int = ue.NOT_AVAILABLE
    /** Identifier of [adapter]; none without Direct3D. */
    fun a(adapter: Int, flags: Int): D3DADAPTER_IDENTIFIER? = null
    /** Creates a device; without Direct3D it raises [fda]. */
    fun a(adapter: Int, deviceType: Int, canvas: Canvas?, behaviourFlags: Int, parameters: D3DPRESENT_PARAMETERS?): IDirect3DDevice? =
        throw fda("Direct3D is not available")
    /** Device capabilities; none without Direct3D. */
    fun b(adapter: Int, deviceType: Int): D3DCAPS? = null
    fun CheckDeviceType(adapter: Int, deviceType: Int, displayFormat: Int, backBufferFormat: Int, windowed: Boolean): Int = ue.NOT_AVAILABLE
    fun CheckDeviceFormat(adapter: Int, deviceType: Int, adapterFormat: Int, usage: Int, resourceType: Int, checkFormat: Int): Int = ue.NOT_AVAILABLE
    fun CheckDeviceMultiSampleType(adapter: Int, deviceType: Int, surfaceFormat: Int, windowed: Boolean, multiSampleType: Int): Int = ue.NOT_AVAILABLE
    fun CheckDepthStencilMatch(adapter: Int, deviceType: Int, adapterFormat: Int, renderTargetFormat: Int, depthStencilFormat: Int): Int = ue.NOT_AVAILABLE

    companion object {
        /** Creates the Direct3D object for SDK [version]; returns null, as no Direct3D is present. */
        @JvmStatic
        fun a(version: Int, peers: hb?): IDirect3D? = null
    }
}
