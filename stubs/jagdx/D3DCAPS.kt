package jagdx

/*
 * Stand-in for jagdx.D3DCAPS of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A device capabilities record.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class D3DCAPS {
    @JvmField var DevCaps = 0
    @JvmField var RasterCaps = 0
    @JvmField var SrcBlendCaps = 0
    @JvmField var DestBlendCaps = 0
    @JvmField var TextureCaps = 0
    @JvmField var TextureOpCaps = 0
    @JvmField var MaxActiveLights = 0
    @JvmField var MaxSimultaneousTextures = 0
    @JvmField var MaxStreams = 0
}
