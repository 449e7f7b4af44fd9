/*
 * Resolves the uniform locations of the fixed-function fragment stage once per program and holds
 * the shadow arrays that the upload setters compare against, so values that have not changed are
 * never sent again. Per-unit uniforms are arrays indexed by texture unit 0 to 2, while global
 * values are single locations. The int shadow has 63 slots: 17 per unit (51 in total), then the
 * globals at slots 51 to 62.
 */
package com.allabex.game.runetek5.graphics.hd.gl

// Looks up the fixed-function fragment uniform locations (texture samplers, combiners,
// fog, alpha test, HD scene flags) of the "ff" program
class FfFragmentUniformLocations(gl: CoreGl, program: WebGLProgram) {
    /**
     * Each element is looked up by its array-element name, such as "uUseTexture[1]". Indexes
     * follow the texture unit numbers that the upload loop walks.
     */
    val useTexture = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uUseTexture[$it]") }
    val cubeMap    = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uCubeMap[$it]") }
    val is3D       = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uIs3D[$it]") }
    /**
     * The samplers are separate names rather than array elements, and FixedFunctionShader binds
     * them once to units t and t + 3.
     */
    val texture2D  = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uTexture$it") }
    val texture3D  = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uTexture3D$it") }
    // Unit 0 has no cube-map sampler.
    val textureCube = arrayOf(null, gl.getUniformLocation(program, "uTextureCube1"), gl.getUniformLocation(program, "uTextureCube2"))
    /**
     * Alpha-test and fog values are uploaded only when forced or after a program change, not on
     * every call.
     */
    val alphaTestEnabled   = gl.getUniformLocation(program, "uAlphaTestEnabled")
    val alphaFunc          = gl.getUniformLocation(program, "uAlphaFunc")
    val alphaRef           = gl.getUniformLocation(program, "uAlphaRef")
    val fogEnabled         = gl.getUniformLocation(program, "uFogEnabled")
    val fogColor           = gl.getUniformLocation(program, "uFogColor")
    val fogStart           = gl.getUniformLocation(program, "uFogStart")
    val fogEnd             = gl.getUniformLocation(program, "uFogEnd")
    /**
     * The combiner modes, sources, operands, colour and scale are written only while the unit's
     * texturing is enabled.
     */
    val combineRgb         = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uCombineRgb[$it]") }
    val combineAlpha       = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uCombineAlpha[$it]") }
    /**
     * Each source and operand uniform is an ivec3 and fills three consecutive int shadow slots.
     */
    val srcRgb             = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uSrcRgb[$it]") }
    val opRgb              = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uOpRgb[$it]") }
    val srcAlpha           = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uSrcAlpha[$it]") }
    val opAlpha            = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uOpAlpha[$it]") }
    val texEnvColor        = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uTexEnvColor[$it]") }
    /**
     * This vec2 carries the rgb scale and the alpha scale, compared as a pair against two float
     * shadow slots.
     */
    val envScale           = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uEnvScale[$it]") }
    val logicalScale       = gl.getUniformLocation(program, "uLogicalScale")
    val hdScene            = gl.getUniformLocation(program, "uHdScene")
    val hdWater            = gl.getUniformLocation(program, "uHdWater")
    val hdGround           = gl.getUniformLocation(program, "uHdGround")
    val hdUnderwater       = gl.getUniformLocation(program, "uHdUnderwater")
    val hdSoft             = gl.getUniformLocation(program, "uHdSoft")
    val hdBlobWater        = gl.getUniformLocation(program, "uHdBlobWater")
    /**
     * This is uploaded only while hdWater is nonzero.
     */
    val hdReflection       = gl.getUniformLocation(program, "uHdReflection")
    val hdMapSlot          = gl.getUniformLocation(program, "uHdMapSlot")
    val hdTexture          = gl.getUniformLocation(program, "uHdTexture")
    /**
     * Its value comes from HdSettings.smoothInterface instead of GlState.
     */
    val hdSmooth           = gl.getUniformLocation(program, "uHdSmooth")
    /**
     * This vec4 is uploaded only while hdSoft is nonzero.
     */
    val hdDepthParams      = gl.getUniformLocation(program, "uHdDepthParams")

    // Shadow copies of uploaded uniform values, initialised to NaN/MIN_VALUE sentinels
    // that no real value equals.
    internal val shadowInt   = IntArray(FixedFunctionShader.MAX_UNITS * 21) { Int.MIN_VALUE }
    /**
     * The 34 slots are 6 per unit (18 in total), followed by alpha ref, the fog colour, start and
     * end, the logical scale and two HD vec4s (16 more). This equals FF_SHADOW_FLOATS.
     */
    internal val shadowFloat = FloatArray(34) { Float.NaN }
}
