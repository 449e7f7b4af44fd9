package com.allabex.game.runetek5.graphics.hd.gl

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
