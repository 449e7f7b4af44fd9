package jagdx

/*
 * Stand-in for jagdx.fda of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. The exception the binding raises when a device cannot be created.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class fda(message: String? = null) : RuntimeException(message)
