package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Uniform locations of a legacy GLSL program after [translateLegacyGlsl]: the built-in matrices
 * and colour it read (gl_ModelViewProjectionMatrix and friends) became these uniforms, which
 * [upload] fills from the emulated state before each draw.
 */
class CompatUniformLocations(gl: CoreGl, program: WebGLProgram) {
    private val modelView = gl.getUniformLocation(program, "uCompatModelView")
    private val projection = gl.getUniformLocation(program, "uCompatProjection")
    private val modelViewProjection = gl.getUniformLocation(program, "uCompatModelViewProjection")
    private val normalMatrix = gl.getUniformLocation(program, "uCompatNormalMatrix")
    /**
     * Holds one location per unit, up to FixedFunctionShader.MAX_UNITS, which is the same size the
     * translated header declares for uCompatTextureMatrix, so every element name can resolve.
     */
    private val textureMatrix = Array(FixedFunctionShader.MAX_UNITS) { gl.getUniformLocation(program, "uCompatTextureMatrix[$it]") }

    fun upload(gl: CoreGl, state: GlState) {
        val mv = state.matrixStack.modelview()
        // Each uniform is uploaded only when its location is non-negative, so a program that never
        // reads a matrix gets no upload for it.
        if (modelView >= 0) gl.uniformMatrix4fv(modelView, false, mv)
        if (projection >= 0) gl.uniformMatrix4fv(projection, false, state.matrixStack.projection())
        if (modelViewProjection >= 0) gl.uniformMatrix4fv(modelViewProjection, false, state.matrixStack.mvp())
        if (normalMatrix >= 0) {
            // The normal matrix is the inverse transpose of the modelview's upper 3x3.
            val inv = Mat4.invert(mv) ?: Mat4.identity()
            // The inverse is column-major, so inv[0], inv[4] and inv[8] are its row 0. Passing
            // that row as the first column of the column-major mat3 transposes the upper 3x3.
            gl.uniformMatrix3fv(normalMatrix, false, floatArrayOf(
                inv[0], inv[4], inv[8],
                inv[1], inv[5], inv[9],
                inv[2], inv[6], inv[10],
            ))
        }
        // The loop covers every unit, including units with no texture matrix in the program, whose
        // location is negative and which are therefore skipped.
        for (u in textureMatrix.indices) {
            if (textureMatrix[u] >= 0) gl.uniformMatrix4fv(textureMatrix[u], false, state.matrixStack.textureMatrix(u))
        }
    }
}

/**
 * Rewrites legacy (GLSL 1.x) shader text for a 3.3 core profile: attribute/varying become in/out,
 * the fixed-function vertex inputs become the emulation's attribute locations, the built-in
 * matrices become the [CompatUniformLocations] uniforms, texture2D & co. become texture, and
 * gl_FragColor becomes the fragColor output.
 */
internal fun translateLegacyGlsl(source: String, type: Int): String {
    // Only type 35633 takes the vertex branch; any other type is translated as a fragment shader.
    val vertex = type == 35633
    // CRLF line endings are normalised and any existing #version line is dropped, because the
    // header supplies its own #version, which must come first.
    var body = source.replace("\r\n", "\n").lines().filterNot { it.trim().startsWith("#version") }.joinToString("\n")
    val replacements = listOf(
        "gl_ModelViewProjectionMatrix" to "uCompatModelViewProjection",
        "gl_ModelViewMatrix" to "uCompatModelView",
        "gl_ProjectionMatrix" to "uCompatProjection",
        "gl_NormalMatrix" to "uCompatNormalMatrix",
        "gl_TextureMatrix" to "uCompatTextureMatrix",
        "texture2DProj" to "textureProj",
        "texture2D" to "texture",
        "texture3D" to "texture",
        "textureCube" to "texture",
    )
    // The \b word boundaries stop a name from matching inside a longer identifier; for example,
    // texture2D leaves texture2DProj alone.
    for ((from, to) in replacements) body = body.replace(Regex("\\b$from\\b"), to)
    // Both stages declare all five compat uniforms, whether or not the body reads them.
    val header = StringBuilder("#version 330 core\n")
    header.append("uniform mat4 uCompatModelViewProjection;\nuniform mat4 uCompatModelView;\nuniform mat4 uCompatProjection;\n")
    header.append("uniform mat3 uCompatNormalMatrix;\nuniform mat4 uCompatTextureMatrix[").append(FixedFunctionShader.MAX_UNITS).append("];\n")
    if (vertex) {
        // ftransform() is expanded before gl_Vertex is renamed, so the gl_Vertex inside its
        // expansion also becomes aCompatVertex.
        body = body.replace(Regex("\\battribute\\b"), "in").replace(Regex("\\bvarying\\b"), "out")
            .replace("ftransform()", "(uCompatModelViewProjection * gl_Vertex)")
            .replace(Regex("\\bgl_Vertex\\b"), "aCompatVertex")
            .replace(Regex("\\bgl_Color\\b"), "aCompatColor")
            .replace(Regex("\\bgl_MultiTexCoord0\\b"), "aCompatTexCoord0")
            .replace(Regex("\\bgl_Normal\\b"), "aCompatNormal")
            .replace(Regex("\\bgl_MultiTexCoord1\\b"), "aCompatTexCoord1")
            .replace(Regex("\\bgl_TexCoord\\b"), "vCompatTexCoord")
            .replace(Regex("\\bgl_FrontColor\\b"), "vCompatColor")
        // These fixed layout locations, 0 to 4, are the attribute slots the emulation feeds vertex
        // data into.
        header.append("layout(location = 0) in vec4 aCompatVertex;\nlayout(location = 1) in vec4 aCompatColor;\n")
        header.append("layout(location = 2) in vec4 aCompatTexCoord0;\nlayout(location = 3) in vec3 aCompatNormal;\n")
        header.append("layout(location = 4) in vec4 aCompatTexCoord1;\n")
        // Declared with the same names and types as the fragment branch's inputs, so the two
        // stages match when linked.
        header.append("out vec4 vCompatTexCoord[2];\nout vec4 vCompatColor;\n")
    } else {
        // In a fragment shader a varying is an input; gl_FragColor, gl_TexCoord and gl_Color map
        // to the declared fragColor output and the vertex stage's outputs.
        body = body.replace(Regex("\\bvarying\\b"), "in")
            .replace(Regex("\\bgl_FragColor\\b"), "fragColor")
            .replace(Regex("\\bgl_TexCoord\\b"), "vCompatTexCoord")
            .replace(Regex("\\bgl_Color\\b"), "vCompatColor")
        header.append("in vec4 vCompatTexCoord[2];\nin vec4 vCompatColor;\nout vec4 fragColor;\n")
    }
    // The header goes before the body so that #version 330 core is the text's first line.
    return header.append(body).toString()
}
