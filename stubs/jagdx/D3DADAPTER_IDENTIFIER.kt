package jagdx

/*
 * Stand-in for jagdx.D3DADAPTER_IDENTIFIER of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. An adapter identifier record.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class D3DADAPTER_IDENTIFIER {
    @JvmField var Description: String? = null
    @JvmField var DriverVersion = 0L
    @JvmField var VendorID = 0
}
