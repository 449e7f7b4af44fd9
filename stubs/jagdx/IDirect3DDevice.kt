package jagdx

/*
 * Stand-in for jagdx.IDirect3DDevice of the jagdx native library (the client's binding to Windows' Direct3D 9),
 * which no registry serves. A Direct3D device. None can be made (IDirect3D.a reports failure), so no instance exists; every call reports D3DERR_NOTAVAILABLE or returns null.
 * Only the members the client calls are here; no Direct3D device can be made through this stand-in.
 */
class IDirect3DDevice private constructor() {
    fun a(state: Int, value: Boolean): Int = ue.NOT_AVAILABLE
    fun a(state: Int, value: Float): Int = ue.NOT_AVAILABLE
    fun a(width: Int, height: Int, format: Int, multiSample: Int, quality: Int, lockable: Boolean): IDirect3DSurface? = null
    fun a(length: Int, usage: Int, format: Int, pool: Int, previous: IDirect3DIndexBuffer?): IDirect3DIndexBuffer? = null
    fun a(length: Int, usage: Int, fvf: Int, pool: Int, previous: IDirect3DVertexBuffer?): IDirect3DVertexBuffer? = null
    /** An event query. */
    fun b(): IDirect3DEventQuery? = null
    /** Swap chain [index]. */
    fun b(index: Int): IDirect3DSwapChain? = null
    /** The depth-stencil surface. */
    fun c(): IDirect3DSurface? = null
    /** Back buffer [index]. */
    fun c(index: Int): IDirect3DSurface? = null
    fun createTexture(width: Int, height: Int, levels: Int, usage: Int, format: Int, pool: Int): IDirect3DTexture? = null
    fun createCubeTexture(size: Int, levels: Int, usage: Int, format: Int, pool: Int): IDirect3DCubeTexture? = null
    fun createVolumeTexture(depth: Int, height: Int, width: Int, levels: Int, usage: Int, format: Int, pool: Int): IDirect3DVolumeTexture? = null
    fun SetRenderState(state: Int, value: Int): Int = ue.NOT_AVAILABLE
    fun SetSamplerState(sampler: Int, type: Int, value: Int): Int = ue.NOT_AVAILABLE
    fun SetTextureStageState(stage: Int, type: Int, value: Int): Int = ue.NOT_AVAILABLE
    fun SetTransform(state: Int, matrix: FloatArray?): Int = ue.NOT_AVAILABLE
    fun SetTexture(stage: Int, texture: IDirect3DBaseTexture?): Int = ue.NOT_AVAILABLE
    fun SetLight(index: Int, light: D3DLIGHT?): Int = ue.NOT_AVAILABLE
    fun LightEnable(index: Int, enable: Boolean): Int = ue.NOT_AVAILABLE
    fun SetVertexDeclaration(declaration: IDirect3DVertexDeclaration?): Int = ue.NOT_AVAILABLE
    fun SetVertexShader(shader: IDirect3DVertexShader?): Int = ue.NOT_AVAILABLE
    fun SetPixelShader(shader: IDirect3DPixelShader?): Int = ue.NOT_AVAILABLE
    fun SetIndices(indices: IDirect3DIndexBuffer?): Int = ue.NOT_AVAILABLE
    fun SetStreamSource(stream: Int, buffer: IDirect3DVertexBuffer?, offset: Int, stride: Int): Int = ue.NOT_AVAILABLE
    fun SetRenderTarget(index: Int, surface: IDirect3DSurface?): Int = ue.NOT_AVAILABLE
    fun SetDepthStencilSurface(surface: IDirect3DSurface?): Int = ue.NOT_AVAILABLE
    /** A vertex declaration from elements of six ints each (stream, offset, type, method, usage, usage index). */
    fun CreateVertexDeclaration(elements: IntArray?): IDirect3DVertexDeclaration? = null
    fun SetScissorRect(x: Int, y: Int, width: Int, height: Int): Int = ue.NOT_AVAILABLE
    fun SetViewport(x: Int, y: Int, width: Int, height: Int, minZ: Float, maxZ: Float): Int = ue.NOT_AVAILABLE
    fun DrawPrimitive(type: Int, start: Int, count: Int): Int = ue.NOT_AVAILABLE
    fun DrawIndexedPrimitive(type: Int, baseVertex: Int, minIndex: Int, vertexCount: Int, startIndex: Int, primitiveCount: Int): Int = ue.NOT_AVAILABLE
    fun Clear(flags: Int, colour: Int, z: Float, stencil: Int): Int = ue.NOT_AVAILABLE
    fun BeginScene(): Int = ue.NOT_AVAILABLE
    fun EndScene(): Int = ue.NOT_AVAILABLE
    fun TestCooperativeLevel(): Int = ue.NOT_AVAILABLE
    fun Reset(parameters: D3DPRESENT_PARAMETERS?): Int = ue.NOT_AVAILABLE
    fun StretchRect(source: IDirect3DSurface?, sx: Int, sy: Int, sw: Int, sh: Int, target: IDirect3DSurface?, tx: Int, ty: Int, tw: Int, th: Int, filter: Int): Int = ue.NOT_AVAILABLE
}
