package com.allabex.game.runetek5.graphics.hd.gl

/**
 * An entry in the GL resource wrapper table: either a shader or a program.
 */
sealed class ShaderOrProgram {

    /**
     * type records which shader stage this wraps.
     */
    class Shader(val shader: WebGLShader, val type: Int) : ShaderOrProgram()

    /**
     * Bookkeeping for a wrapped program, filled in as shaders are attached and the program is
     * linked.
     */
    class Program(val program: WebGLProgram) : ShaderOrProgram() {

        /** Compat uniform locations of this program; null until set. */
        var compat: CompatUniformLocations? = null

        /** Shader types attached so far. */
        val attachedTypes: MutableSet<Int> = LinkedHashSet()

        /** True once this program was linked with a synthetic vertex shader. */
        var hasSyntheticVertexShader: Boolean = false
    }
}
