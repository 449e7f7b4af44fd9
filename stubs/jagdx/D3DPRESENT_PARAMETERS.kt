package jagdx

/*
 * Stand-in for jagdx.D3DPRESENT_PARAMETERS of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. The presentation parameters for a device on a canvas.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
import java.awt.Canvas

class D3DPRESENT_PARAMETERS(@JvmField val canvas: Canvas?) {
    @JvmField var BackBufferWidth = 0
    @JvmField var BackBufferHeight = 0
    @JvmField var BackBufferFormat = 0
    @JvmField var MultiSampleType = 0
    @JvmField var MultiSampleQuality = 0
    @JvmField var Windowed = false
    @JvmField var EnableAutoDepthStencil = false
    @JvmField var AutoDepthStencilFormat = 0
    @JvmField var PresentationInterval = 0
}
