package com.allabex.game.runetek5.graphics.hd.gl
import com.allabex.game.runetek5.client.features.HdSettings

class FixedFunctionShader(gl: CoreGl) {
    private val gl = gl

    // Array capacities of the ff program's per-unit and per-light uniforms.
    companion object {
        const val MAX_UNITS = 3
        const val MAX_LIGHTS = 8
    }

    // --- Program ---

    val program = HdShaders.program("ff")

    // --- Transform uniforms ---
    val uModelView = gl.getUniformLocation(program, "uModelView")
    val uModelViewProjection = gl.getUniformLocation(program, "uModelViewProjection")

    // --- Per-unit vertex uniforms ---
    val uTextureMatrixU = perUnit("uTextureMatrixU")
    val uTexGenMode = perUnit("uTexGenMode")
    /**
     * Each unit owns four plane entries, so unit u uses indices 4u through 4u+3. With 3 units that
     * is 12 entries.
     */
    val uTexGenObjPlane = Array(MAX_UNITS * 4) { i -> gl.getUniformLocation(program, "uTexGenObjPlane[$i]") }
    val uTexGenEyePlane = Array(MAX_UNITS * 4) { i -> gl.getUniformLocation(program, "uTexGenEyePlane[$i]") }

    // --- Lighting uniforms ---
    val uLightingEnabled = gl.getUniformLocation(program, "uLightingEnabled")
    val uGlobalAmbient = gl.getUniformLocation(program, "uGlobalAmbient")

    val uLightEnabled = perLight("uLightEnabled")
    val uLightAmbient = perLight("uLightAmbient")
    val uLightDiffuse = perLight("uLightDiffuse")
    val uLightPosition = perLight("uLightPosition")
    val uLightAttenuation = perLight("uLightAttenuation")

    // --- Fragment combiner / alpha-test / fog uniforms ---
    val frag = FfFragmentUniformLocations(gl, program)

    init {
        // Bind each sampler to a fixed texture unit: 2D textures at t, 3D textures
        // at t + 3, and the cube maps of units 1 and 2 at 6 and 7.
        gl.useProgram(program)
        // With MAX_UNITS = 3, the 2D samplers use units 0-2 and the 3D samplers use 3-5, leaving 6
        // and 7 free for the cube maps. A larger MAX_UNITS would overlap the 3D and cube units.
        for (t in 0 until MAX_UNITS) {
            gl.uniform1i(frag.texture2D[t], t       )
            gl.uniform1i(frag.texture3D[t], t + 3   )
        }
        gl.uniform1i(frag.textureCube[1], 6)
        gl.uniform1i(frag.textureCube[2], 7)
        // The program is unbound after setup, so callers must bind it before setting any other
        // uniform.
        gl.useProgram(null)
    }

    /**
     * Entries are null for indices the program does not use.
     */
    private fun perUnit(name: String): Array<Int?> {
        return Array(MAX_UNITS) { i -> gl.getUniformLocation(program, "$name[$i]") }
    }

    private fun perLight(name: String): Array<Int?> {
        return Array(MAX_LIGHTS) { i -> gl.getUniformLocation(program, "$name[$i]") }
    }
}

internal const val ATTRIB_POSITION = 0
internal const val ATTRIB_COLOR = 1
internal const val ATTRIB_TEXCOORD0 = 2
internal const val ATTRIB_NORMAL = 3
internal const val ATTRIB_TEXCOORD1 = 4
internal const val ATTRIB_COUNT = 5

/*
 * Upload of the fixed-function fragment state as uniforms. Every value is uploaded only when it
 * differs from a shadow copy kept on the [FfFragmentUniformLocations] instance; a program change
 * forces the global values and every unit's texture-environment state to upload again.
 */

private const val SI_USE_TEXTURE = 0
private const val SI_IS_3D = 1
private const val SI_CUBE_MAP = 2
private const val SI_COMBINE_RGB = 3
private const val SI_COMBINE_ALPHA = 4
private const val SI_SRC_RGB = 5
private const val SI_OP_RGB = 8
private const val SI_SRC_ALPHA = 11
private const val SI_OP_ALPHA = 14

private const val SI_UNIT_STRIDE = 17
/**
 * Each unit takes 17 int slots: use, 3D and cube flags, the two combine modes, then three ivec3s
 * (rgb sources, rgb operands, alpha sources, alpha operands). Unit 2 ends at 50, so the globals
 * start at 51.
 */
private const val SI_ALPHA_TEST = 3 * SI_UNIT_STRIDE // 51
private const val SI_ALPHA_FUNC = 52
private const val SI_FOG_ENABLED = 53
private const val SI_HD_SCENE = 54
private const val SI_HD_WATER = 55
private const val SI_HD_GROUND = 56
private const val SI_HD_SOFT = 57
private const val SI_HD_MAP_SLOT = 58
private const val SI_HD_TEXTURE = 59
private const val SI_HD_SMOOTH = 60
private const val SI_HD_UNDERWATER = 61
private const val SI_HD_BLOB_WATER = 62

/**
 * Sizes the int shadow on FfFragmentUniformLocations. Adding a slot past SI_HD_BLOB_WATER means
 * this must move with it.
 */
internal const val FF_SHADOW_INTS = SI_HD_BLOB_WATER + 1

/**
 * The float shadow keeps the colour first and then the scales. FragmentStateSnapshot packs the
 * same values in a different order, so the two layouts are not interchangeable.
 */
private const val SF_TEX_ENV_COLOR = 0 // + unit*6 .. unit*6+3
private const val SF_ENV_SCALE = 4 // + unit*6: rgbScale, alphaScale (vec2 per unit)

private const val SF_UNIT_STRIDE = 6 // 4 colour + 2 scale
/**
 * Three units of 6 floats fill slots 0..17, so the alpha ref goes at 18.
 */
private const val SF_ALPHA_REF = 3 * SF_UNIT_STRIDE // 18
private const val SF_FOG_COLOR = SF_ALPHA_REF + 1 // 19 .. 22
private const val SF_FOG_START = SF_FOG_COLOR + 4 // 23
private const val SF_FOG_END = SF_FOG_START + 1 // 24

private const val SF_LOGICAL_SCALE = SF_FOG_END + 1 // 25

private const val SF_HD_DEPTH = SF_LOGICAL_SCALE + 1 // 26 .. 29
private const val SF_HD_REFLECTION = SF_HD_DEPTH + 4 // 30 .. 33

/**
 * Size of the float shadow: per unit [SF_UNIT_STRIDE] floats (env colour, then rgb/alpha scale),
 * followed by alpha ref, fog colour/start/end, logical scale and the HD depth and reflection vec4s.
 */
internal const val FF_SHADOW_FLOATS = SF_HD_REFLECTION + 4

/** Fragment source of the fixed-function emulation stage, loaded from "ff.frag". */
internal val FF_FRAGMENT_SOURCE get() = HdShaders.source("ff.frag")

/**
 * Upload the FFP fragment state as uniforms, skipping every value that equals its shadow slot.
 */
internal fun uploadFfFragmentUniforms(
    gl: CoreGl,
    state: GlState,
    L: FfFragmentUniformLocations,
    program: WebGLProgram,
    force: Boolean,
) {
    // Uniform values belong to the program, so a program change forces the global values and
    // every unit's texture-environment state to be uploaded again.
    val programChanged = state.lastFragUniformProgram !== program
    state.lastFragUniformProgram = program
    val forceGlobal = force || programChanged

    if (forceGlobal) {
        // The forced upload below sends the alpha and fog values, which is what this flag marks as
        // pending.
        state.ffpStateDirty = false

        setInt(gl, L, L.alphaTestEnabled, SI_ALPHA_TEST, if (state.alphaTestEnabled) 1 else 0)
        setInt(gl, L, L.alphaFunc, SI_ALPHA_FUNC, state.alphaFunc)
        setFloat(gl, L, L.alphaRef, SF_ALPHA_REF, state.alphaRef)

        setInt(gl, L, L.fogEnabled, SI_FOG_ENABLED, if (state.fogEnabled) 1 else 0)
        setFloat4(gl, L, L.fogColor, SF_FOG_COLOR, state.fogColor)
        setFloat(gl, L, L.fogStart, SF_FOG_START, state.fogStart)
        setFloat(gl, L, L.fogEnd, SF_FOG_END, state.fogEnd)
    }

    // Logical scale and the HD values are not gated by forceGlobal. Each goes through its own
    // shadow comparison on every call.
    setFloat(gl, L, L.logicalScale, SF_LOGICAL_SCALE, state.logicalSampleScale)

    setInt(gl, L, L.hdScene, SI_HD_SCENE, state.hdScene)
    setInt(gl, L, L.hdWater, SI_HD_WATER, state.hdWater)
    setInt(gl, L, L.hdGround, SI_HD_GROUND, state.hdGround)
    setInt(gl, L, L.hdUnderwater, SI_HD_UNDERWATER, state.hdUnderwater)
    setInt(gl, L, L.hdSoft, SI_HD_SOFT, state.hdSoft)

    setInt(gl, L, L.hdBlobWater, SI_HD_BLOB_WATER, state.hdBlobWater)
    setInt(gl, L, L.hdMapSlot, SI_HD_MAP_SLOT, state.hdMapSlot)
    setInt(gl, L, L.hdTexture, SI_HD_TEXTURE, state.hdTexture)
    setInt(gl, L, L.hdSmooth, SI_HD_SMOOTH, if (HdSettings.smoothInterface) 1 else 0)
    // The depth and reflection vec4s are only compared and uploaded while their mode is on. While
    // the mode is off the shadow keeps the last uploaded value. When the mode turns back on, the
    // new value is compared against that old value, not against whatever was current meanwhile.
    if (state.hdSoft != 0) setFloat4(gl, L, L.hdDepthParams, SF_HD_DEPTH, state.hdDepthParams)
    if (state.hdWater != 0) setFloat4(gl, L, L.hdReflection, SF_HD_REFLECTION, state.hdReflection)

    for (unit in 0..2) {
        val isCube = state.textureTarget[unit] == 34067 // GL_TEXTURE_CUBE_MAP
        val is3D = state.textureTarget[unit] == 32879 // GL_TEXTURE_3D

        // A disabled unit skips its combine state. Its shadow slots keep the last uploaded values,
        // so re-enabling the unit uploads only the fields that differ from them.
        if (state.texEnvDirty[unit] || programChanged) {
            state.texEnvDirty[unit] = false
            val base = unit * SI_UNIT_STRIDE
            setInt(gl, L, L.useTexture[unit], base + SI_USE_TEXTURE, if (state.texturingEnabled[unit]) 1 else 0)
            setInt(gl, L, L.is3D[unit], base + SI_IS_3D, if (state.texturingEnabled[unit] && is3D) 1 else 0)
            setInt(gl, L, L.cubeMap[unit], base + SI_CUBE_MAP, if (isCube) 1 else 0)

            if (state.texturingEnabled[unit]) {
                uploadFfCombine(gl, L, state, unit)
            }
        }

        // Cube maps and 3D textures are bound to their own sampler units, offset by the texture unit.
        if (unit > 0 && state.texturingEnabled[unit] && isCube) {
            state.bindSampler(34067, CUBE_SAMPLER_UNIT + unit, state.boundTextureCubeMap[unit])
        }
        if (state.texturingEnabled[unit] && is3D) {
            // A 3D texture on unit u is bound on sampler unit 3 + u, which gives 3, 4 or 5.
            state.bindSampler(32879, 3 + unit, state.boundTexture3D[unit])
        }
    }
}

private fun uploadFfCombine(gl: CoreGl, loc: FfFragmentUniformLocations, state: GlState, unit: Int) {
    val base = unit * SI_UNIT_STRIDE
    setInt(gl, loc, loc.combineRgb[unit], base + SI_COMBINE_RGB, state.combineRgb[unit])
    setInt(gl, loc, loc.combineAlpha[unit], base + SI_COMBINE_ALPHA, state.combineAlpha[unit])

    setInt3(gl, loc, loc.srcRgb[unit], base + SI_SRC_RGB,
        state.source0Rgb[unit], state.source1Rgb[unit], state.source2Rgb[unit])
    setInt3(gl, loc, loc.opRgb[unit], base + SI_OP_RGB,
        state.operand0Rgb[unit], state.operand1Rgb[unit], state.operand2Rgb[unit])
    setInt3(gl, loc, loc.srcAlpha[unit], base + SI_SRC_ALPHA,
        state.source0Alpha[unit], state.source1Alpha[unit], state.source2Alpha[unit])
    setInt3(gl, loc, loc.opAlpha[unit], base + SI_OP_ALPHA,
        state.operand0Alpha[unit], state.operand1Alpha[unit], state.operand2Alpha[unit])

    val fbase = unit * SF_UNIT_STRIDE
    setFloat4(gl, loc, loc.texEnvColor[unit], fbase + SF_TEX_ENV_COLOR, state.textureEnvColor[unit])

    // Both scales go to one vec2 uniform.
    val sh = loc.shadowFloat
    val rs = state.rgbScale[unit]
    val `as` = state.alphaScale[unit]
    // The vec2 is re-sent whole when either component differs, and both shadow slots are refreshed
    // together.
    if (sh[fbase + SF_ENV_SCALE] != rs || sh[fbase + SF_ENV_SCALE + 1] != `as`) {
        sh[fbase + SF_ENV_SCALE] = rs
        sh[fbase + SF_ENV_SCALE + 1] = `as`
        gl.uniform2f(loc.envScale[unit], rs, `as`)
    }
}

// Each setter uploads only when the value differs from its shadow slot.
private fun setInt(gl: CoreGl, loc: FfFragmentUniformLocations, loc0: Int?, slot: Int, v: Int) {
    if (loc.shadowInt[slot] == v) return
    loc.shadowInt[slot] = v
    gl.uniform1i(loc0, v)
}

private fun setInt3(gl: CoreGl, loc: FfFragmentUniformLocations, loc0: Int?, slot: Int, a: Int, b: Int, c: Int) {
    val sh = loc.shadowInt
    if (sh[slot] == a && sh[slot + 1] == b && sh[slot + 2] == c) return
    sh[slot] = a; sh[slot + 1] = b; sh[slot + 2] = c
    gl.uniform3i(loc0, a, b, c)
}

private fun setFloat(gl: CoreGl, loc: FfFragmentUniformLocations, loc0: Int?, slot: Int, v: Float) {
    if (loc.shadowFloat[slot] == v) return
    loc.shadowFloat[slot] = v
    gl.uniform1f(loc0, v)
}

private fun setFloat4(gl: CoreGl, loc: FfFragmentUniformLocations, loc0: Int?, slot: Int, v: FloatArray) {
    val sh = loc.shadowFloat
    // The four components are compared one by one. Any difference re-sends the whole vec4 and
    // refreshes all four shadow slots.
    if (sh[slot] == v[0] && sh[slot + 1] == v[1] && sh[slot + 2] == v[2] && sh[slot + 3] == v[3]) return
    sh[slot] = v[0]; sh[slot + 1] = v[1]; sh[slot + 2] = v[2]; sh[slot + 3] = v[3]
    gl.uniform4fv(loc0, v)
}
