package com.allabex.game.runetek5.graphics.hd.gl

// Minimal vertex shader that passes both texture coordinate sets through.
private val SYNTHETIC_VERTEX_SOURCE = """
void main() {
    gl_TexCoord[0] = gl_MultiTexCoord0;
    gl_TexCoord[1] = gl_MultiTexCoord1;
    gl_Position = ftransform();
}
"""

const val CUBE_SAMPLER_UNIT = 5

// Default texture-generation planes: S from x, T from y, R and Q zero.
private fun defaultTexGenPlanes(): Array<FloatArray> = arrayOf(
    floatArrayOf(1f, 0f, 0f, 0f),
    floatArrayOf(0f, 1f, 0f, 0f),
    FloatArray(4),
    FloatArray(4),
)

/** One emulated client array (vertex, colour, texcoord, normal, texcoord 1) as glXxxPointer set it. */
class ClientArray {
    @JvmField var enabled = false
    @JvmField var size = 4
    @JvmField var type = 5126 // GL_FLOAT
    @JvmField var stride = 0
    @JvmField var offset = 0L
    @JvmField var normalized = false
    @JvmField var sourceBuffer: WebGLBuffer? = null
}

/**
 * The emulated fixed-function GL state of one context: bindings, matrices, lights, fog, texture
 * environment and texgen, client arrays and the shadow copy of the real vertex attribute state.
 * [prepareDraw] turns it into program and uniform state before each draw.
 */
class GlState(@JvmField val gl: CoreGl) {

    private val units = FixedFunctionShader.MAX_UNITS
    private val lights = FixedFunctionShader.MAX_LIGHTS

    // --- objects ---
    val textures = IntHandleTable<WebGLTexture>()
    val buffers = IntHandleTable<WebGLBuffer>()
    val framebuffers = IntHandleTable<WebGLFramebuffer>()
    val renderbuffers = IntHandleTable<WebGLRenderbuffer>()
    val glObjects = LongHandleTable<ShaderOrProgram>()
    val arbPrograms = IntHandleTable<ArbProgramRuntime>()

    val displayLists = DisplayLists()
    val matrixStack = MatrixStack()
    lateinit var immediateMode: ImmediateModeEmulator
    lateinit var fixedFunctionShader: FixedFunctionShader
    var vertexArray = 0

    // --- bindings ---
    var activeTextureUnit = 0
    val boundTexture2D = arrayOfNulls<WebGLTexture>(8)
    val boundTexture3D = arrayOfNulls<WebGLTexture>(8)
    val boundTextureCubeMap = arrayOfNulls<WebGLTexture>(8)
    var boundArrayBuffer: WebGLBuffer? = null
    var boundElementArrayBuffer: WebGLBuffer? = null
    var boundFramebuffer: WebGLFramebuffer? = null
    var boundProgram: WebGLProgram? = null
    var boundProgramObj: ShaderOrProgram.Program? = null
    var boundVertexProgram: ArbProgramRuntime? = null
    var vertexProgramEnabled = false
    var arbErrorPosition = -1
    var clientElementBuffer: WebGLBuffer? = null
    var quadIndexBuffer: WebGLBuffer? = null

    // --- current vertex attributes ---
    val currentColor = floatArrayOf(1f, 1f, 1f, 1f)
    val currentNormal = floatArrayOf(0f, 0f, 1f)
    val currentTexCoord = floatArrayOf(0f, 0f, 0f, 1f)
    val currentTexCoord1 = floatArrayOf(0f, 0f, 0f, 1f)

    // --- client arrays and the real attribute state they were last specified as ---
    val clientArrays = Array(ATTRIB_COUNT) { ClientArray() }
    val glAttribEnabled = BooleanArray(ATTRIB_COUNT)
    val glAttribBuffer = arrayOfNulls<WebGLBuffer>(ATTRIB_COUNT)
    val glAttribSize = IntArray(ATTRIB_COUNT)
    val glAttribType = IntArray(ATTRIB_COUNT)
    val glAttribStride = IntArray(ATTRIB_COUNT)
    val glAttribOffset = LongArray(ATTRIB_COUNT)
    val glAttribNormalized = BooleanArray(ATTRIB_COUNT)
    /** The constant value last given to each disabled attribute; NaN forces the next upload. */
    val glAttribConstant = Array(ATTRIB_COUNT) { FloatArray(4) { Float.NaN } }

    // --- fragment state ---
    var alphaTestEnabled = false
    var alphaFunc = GL_ALWAYS
    var alphaRef = 0f
    var blendEnabled = false
    var blendSrc = GL_ONE
    var blendDst = GL_ZERO
    var fogEnabled = false
    val fogColor = FloatArray(4)
    var fogStart = 0f
    var fogEnd = 1f
    var ffpStateDirty = true
    var logicalSampleScale = 1f
    var lastFragUniformProgram: WebGLProgram? = null

    // --- texture units ---
    val texturingEnabled = BooleanArray(units)
    val textureTarget = IntArray(units) { GlConstants.GL_TEXTURE_2D }
    val texEnvDirty = BooleanArray(units) { true }
    val textureEnvColor = Array(units) { FloatArray(4) }
    val rgbScale = FloatArray(units) { 1f }
    val alphaScale = FloatArray(units) { 1f }
    val combineRgb = IntArray(units) { GL_MODULATE }
    val combineAlpha = IntArray(units) { GL_MODULATE }
    val source0Rgb = IntArray(units) { GL_TEXTURE }
    val source1Rgb = IntArray(units) { GL_PREVIOUS }
    val source2Rgb = IntArray(units) { GL_CONSTANT }
    val source0Alpha = IntArray(units) { GL_TEXTURE }
    val source1Alpha = IntArray(units) { GL_PREVIOUS }
    val source2Alpha = IntArray(units) { GL_CONSTANT }
    val operand0Rgb = IntArray(units) { GL_SRC_COLOR }
    val operand1Rgb = IntArray(units) { GL_SRC_COLOR }
    val operand2Rgb = IntArray(units) { GL_SRC_ALPHA }
    val operand0Alpha = IntArray(units) { GL_SRC_ALPHA }
    val operand1Alpha = IntArray(units) { GL_SRC_ALPHA }
    val operand2Alpha = IntArray(units) { GL_SRC_ALPHA }

    // --- texgen (S, T, R, Q per unit) ---
    val texGenEnabled = Array(units) { BooleanArray(4) }
    val texGenMode = Array(units) { IntArray(4) { GL_EYE_LINEAR } }
    val texGenObjectPlane = Array(units) { defaultTexGenPlanes() }
    val texGenEyePlane = Array(units) { defaultTexGenPlanes() }
    val texGenDirty = BooleanArray(units) { true }
    val texGenPlaneDirty = BooleanArray(units) { true }

    // --- lighting ---
    var lightingEnabled = false
    var ffpLightingDirty = true
    var lightDirtyMask = (1 shl lights) - 1
    val globalAmbient = floatArrayOf(0.2f, 0.2f, 0.2f, 1f)
    val lightEnabled = BooleanArray(lights)
    val lightAmbient = Array(lights) { floatArrayOf(0f, 0f, 0f, 1f) }
    val lightDiffuse = Array(lights) { if (it == 0) floatArrayOf(1f, 1f, 1f, 1f) else floatArrayOf(0f, 0f, 0f, 1f) }
    val lightPosition = Array(lights) { floatArrayOf(0f, 0f, 1f, 0f) }
    val lightAttenuation = Array(lights) { floatArrayOf(1f, 0f, 0f) }

    // --- 634HD scene flags read by the shaders ---
    var hdScene = 0
    var hdWater = 0
    var hdGround = 0
        private set
    var hdUnderwater = 0
    var hdSoft = 0
    var hdBlobWater = 0
        private set
    var hdMapSlot = 0
    var hdTexture = 0
    var hdOpaqueTexture = 0
    var hdRetainedDraw = false
    val hdDepthParams = FloatArray(4)
    val hdReflection = FloatArray(4)

    /** A pass-through vertex stage for programs made of a fragment shader alone. */
    val syntheticVertexShader: WebGLShader by lazy {
        val shader = gl.createShader(GL_VERTEX_SHADER)
        gl.shaderSource(shader, SYNTHETIC_VERTEX_SOURCE)
        gl.compileShader(shader)
        shader
    }

    private var currentProgram: WebGLProgram? = null
    private var programCacheValid = false
    private var uploadedModelViewVersion = -1
    private var uploadedProjectionVersion = -1

    fun setHdGround(value: Int) {
        if (hdGround != value) {
            hdGround = value
            ffpStateDirty = true
        }
    }

    fun setHdBlobWater(value: Int) {
        if (hdBlobWater != value) {
            hdBlobWater = value
            ffpStateDirty = true
        }
    }

    /** The texture bound to [target] on the active unit. */
    fun boundTextureFor(target: Int): WebGLTexture? = when (target) {
        GL_TEXTURE_3D -> boundTexture3D[activeTextureUnit]
        GL_TEXTURE_CUBE_MAP -> boundTextureCubeMap[activeTextureUnit]
        else -> boundTexture2D[activeTextureUnit]
    }

    fun recordTextureSize(target: Int, width: Int, height: Int) {
        val texture = boundTextureFor(target) ?: return
        texture.width = width
        texture.height = height
    }

    fun recordTextureInternalFormat(target: Int, internalFormat: Int) {
        boundTextureFor(target)?.internalFormat = internalFormat
    }

    /** Binds [texture] to [target] on GL texture unit [unit], leaving the active unit as it was. */
    fun bindSampler(target: Int, unit: Int, texture: WebGLTexture?) {
        gl.activeTexture(GL_TEXTURE0 + unit)
        gl.bindTexture(target, texture)
        gl.activeTexture(GL_TEXTURE0 + activeTextureUnit)
    }

    /** Makes [program] current, skipping the call when it already is. */
    fun useProgram(program: WebGLProgram?) {
        if (programCacheValid && currentProgram === program) return
        gl.useProgram(program)
        currentProgram = program
        programCacheValid = true
    }

    /** Forgets which program is current, after code outside the emulation changed it. */
    fun invalidateProgramCache() {
        programCacheValid = false
        lastFragUniformProgram = null
        uploadedModelViewVersion = -1
        uploadedProjectionVersion = -1
        ffpStateDirty = true
        ffpLightingDirty = true
        lightDirtyMask = (1 shl lights) - 1
        for (u in 0 until units) {
            texEnvDirty[u] = true
            texGenDirty[u] = true
            texGenPlaneDirty[u] = true
        }
    }

    /** A light position in eye space: [v] transformed by the current modelview. */
    fun transformLightPosition(v: FloatArray): FloatArray {
        val m = matrixStack.modelview()
        val out = FloatArray(4)
        for (r in 0 until 4) {
            out[r] = m[r] * v[0] + m[4 + r] * v[1] + m[8 + r] * v[2] + m[12 + r] * v[3]
        }
        return out
    }

    /**
     * Brings the real GL state in line with the emulated state for a draw: the user program if one
     * is bound, otherwise the fixed-function program with its matrices, texgen, lighting and
     * fragment uniforms, and the 3D and cube textures on their sampler units.
     */
    fun prepareDraw() {
        val userProgram = boundProgram
        if (userProgram != null) {
            useProgram(userProgram)
            boundProgramObj?.compat?.upload(gl, this)
            return
        }
        val arb = boundVertexProgram
        val arbProgram = arb?.program
        if (vertexProgramEnabled && arb != null && arbProgram != null) {
            useProgram(arbProgram)
            arb.upload(gl, this)
            uploadFfFragmentUniforms(gl, this, arb.fragmentUniforms!!, arbProgram, ffpStateDirty)
            return
        }
        val ff = fixedFunctionShader
        val program = ff.program
        val changed = !programCacheValid || currentProgram !== program
        useProgram(program)
        if (changed) {
            uploadedModelViewVersion = -1
            uploadedProjectionVersion = -1
            lightDirtyMask = (1 shl lights) - 1
            ffpLightingDirty = true
            for (u in 0 until units) {
                texGenDirty[u] = true
                texGenPlaneDirty[u] = true
            }
        }

        // transforms
        val mvVersion = matrixStack.version(GL_MODELVIEW)
        val projVersion = matrixStack.version(GL_PROJECTION)
        if (mvVersion != uploadedModelViewVersion || projVersion != uploadedProjectionVersion) {
            gl.uniformMatrix4fv(ff.uModelView, false, matrixStack.modelview())
            gl.uniformMatrix4fv(ff.uModelViewProjection, false, matrixStack.mvp())
            uploadedModelViewVersion = mvVersion
            uploadedProjectionVersion = projVersion
        }

        // per-unit texture matrices and texgen
        for (u in 0 until units) {
            gl.uniformMatrix4fv(ff.uTextureMatrixU[u], false, matrixStack.textureMatrix(u))
            if (texGenDirty[u]) {
                val modes = texGenMode[u]
                val on = texGenEnabled[u]
                // A coordinate without texgen is sent as mode 0.
                gl.uniform4i(ff.uTexGenMode[u], if (on[0]) modes[0] else 0, if (on[1]) modes[1] else 0, if (on[2]) modes[2] else 0, if (on[3]) modes[3] else 0)
                texGenDirty[u] = false
            }
            if (texGenPlaneDirty[u]) {
                for (c in 0 until 4) {
                    gl.uniform4fv(ff.uTexGenObjPlane[u * 4 + c], texGenObjectPlane[u][c])
                    gl.uniform4fv(ff.uTexGenEyePlane[u * 4 + c], texGenEyePlane[u][c])
                }
                texGenPlaneDirty[u] = false
            }
        }

        // lighting
        if (ffpLightingDirty) {
            gl.uniform1i(ff.uLightingEnabled, if (lightingEnabled) 1 else 0)
            gl.uniform4fv(ff.uGlobalAmbient, globalAmbient)
            ffpLightingDirty = false
        }
        if (lightDirtyMask != 0) {
            for (i in 0 until lights) {
                if (lightDirtyMask and (1 shl i) == 0) continue
                gl.uniform1i(ff.uLightEnabled[i], if (lightEnabled[i]) 1 else 0)
                gl.uniform4fv(ff.uLightAmbient[i], lightAmbient[i])
                gl.uniform4fv(ff.uLightDiffuse[i], lightDiffuse[i])
                gl.uniform4fv(ff.uLightPosition[i], lightPosition[i])
                gl.uniform3fv(ff.uLightAttenuation[i], lightAttenuation[i])
            }
            lightDirtyMask = 0
        }

        // fragment combiners, alpha test and fog; 3D and cube textures go to their sampler units
        uploadFfFragmentUniforms(gl, this, ff.frag, program, ffpStateDirty)
    }

    private companion object {
        const val GL_ALWAYS = 519
        const val GL_ZERO = 0
        const val GL_ONE = 1
        const val GL_MODULATE = 8448
        const val GL_TEXTURE = 5890
        const val GL_PREVIOUS = 34168
        const val GL_CONSTANT = 34166
        const val GL_SRC_COLOR = 768
        const val GL_SRC_ALPHA = 770
        const val GL_EYE_LINEAR = 9216
        const val GL_TEXTURE0 = 33984
        const val GL_TEXTURE_3D = 32879
        const val GL_TEXTURE_CUBE_MAP = 34067
        const val GL_MODELVIEW = 5888
        const val GL_PROJECTION = 5889
        const val GL_VERTEX_SHADER = 35633
    }
}
