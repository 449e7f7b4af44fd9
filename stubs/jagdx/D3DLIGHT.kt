package jagdx

/*
 * Stand-in for jagdx.D3DLIGHT of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A light record, set by the toolkit and handed to IDirect3DDevice.SetLight.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
import belrebex.peer.hb

class D3DLIGHT(@JvmField val peers: hb?) {
    @JvmField var type = 0
    @JvmField val diffuse = FloatArray(4)
    @JvmField val ambient = FloatArray(4)
    @JvmField val position = FloatArray(3)
    @JvmField val direction = FloatArray(3)
    @JvmField val attenuation = FloatArray(3)
    @JvmField var range = 0f

    fun SetType(type: Int) { this.type = type }
    fun SetDiffuse(r: Float, g: Float, b: Float, a: Float) { diffuse[0] = r; diffuse[1] = g; diffuse[2] = b; diffuse[3] = a }
    fun SetAmbient(r: Float, g: Float, b: Float, a: Float) { ambient[0] = r; ambient[1] = g; ambient[2] = b; ambient[3] = a }
    fun SetPosition(x: Float, y: Float, z: Float) { position[0] = x; position[1] = y; position[2] = z }
    fun SetDirection(x: Float, y: Float, z: Float) { direction[0] = x; direction[1] = y; direction[2] = z }
    fun SetAttenuation(constant: Float, linear: Float, quadratic: Float) { attenuation[0] = constant; attenuation[1] = linear; attenuation[2] = quadratic }
    fun SetRange(range: Float) { this.range = range }
}
