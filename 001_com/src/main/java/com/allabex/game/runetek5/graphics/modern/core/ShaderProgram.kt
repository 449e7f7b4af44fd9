/*
 * Compiles a vertex and a fragment shader, links them into one GL program, points the fixed
 * shadow-map samplers at their texture units, and wraps the result with uniform setters. Creation
 * always goes through create, which expands includes and compiles each stage, then links. On any
 * failure it deletes the GL objects it made before throwing. Name-based setters resolve locations
 * through a per-instance map. Location-based int and float setters also skip uploads that repeat
 * the last value. The uniform calls take no program id, so the program should be bound first. A
 * shared companion hook runs releaseGroundPass whenever a program other than the open ground pass
 * is bound or unbound.
 */
package com.allabex.game.runetek5.graphics.modern.core

import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Vector2f
import org.joml.Vector3f
import org.joml.Vector4f
import org.lwjgl.opengl.GL20

/**
 * Manages shader compilation, linking, and uniform location caching.
 * Provides type-safe uniform setting methods.
 */
class ShaderProgram private constructor(
    val programId: Int,
    private val vertexShaderId: Int,
    private val fragmentShaderId: Int
) {
    val id: Int get() = programId

    // Cached uniform locations
    private val uniformLocations = mutableMapOf<String, Int>()

    // Whether the program is currently bound
    private var isBound = false

    // Reusable 9/16 float buffers for setUniform(Matrix3f/Matrix4f).
    private val matrix3Buffer = FloatArray(9)
    private val matrix4Buffer = FloatArray(16)

    // Last values uploaded per location, so repeated identical scalar uploads are skipped
    private var intUniformCache = IntArray(0)
    /**
     * The valid flags tell an untouched slot from one that holds 0 or 0f. Both arrays grow
     * together, so their sizes always match.
     */
    private var intUniformValid = BooleanArray(0)
    private var floatUniformCache = FloatArray(0)
    private var floatUniformValid = BooleanArray(0)

    /**
     * The ground-pass program can rebind itself without triggering the release hook. Any other
     * program runs the hook before the switch, so the ground pass is closed first.
     */
    fun bind() {
        if (programId != groundPassProgramId) {
            releaseGroundPass?.run()
        }
        GLWrapper.useProgram(programId)
        isBound = true
    }

    /**
     * This runs the same hook as bind. Unbinding any program other than the ground pass closes the
     * ground pass too.
     */
    fun unbind() {
        if (programId != groundPassProgramId) {
            releaseGroundPass?.run()
        }
        GLWrapper.useProgram(0)
        isBound = false
    }

    /** Looks up a uniform location, trying the bare name first and then `name[0]` for array uniforms. */
    fun getArrayUniformLocation(name: String): Int {
        val bare = getUniformLocation(name)
        return if (bare >= 0) bare else getUniformLocation("$name[0]")
    }

    /**
     * getOrPut also stores -1 for names the program lacks, so a missing uniform is asked of GL
     * only once. getArrayUniformLocation can leave both the bare name and its [0] form in the map.
     */
    fun getUniformLocation(name: String): Int {
        return uniformLocations.getOrPut(name) {
            GLWrapper.getUniformLocation(programId, name)
        }
    }

    /**
     * Attribute locations are not cached. Each call queries GL again.
     */
    fun getAttribLocation(name: String): Int {
        return GLWrapper.getAttribLocation(programId, name)
    }

    // ========== Uniform Setters ==========
    fun setUniform(name: String, value: Int) {
        GLWrapper.uniform1i(getUniformLocation(name), value)
    }

    fun setUniform(name: String, value: Float) {
        GLWrapper.uniform1f(getUniformLocation(name), value)
    }

    fun setUniform(name: String, value: Boolean) {
        GLWrapper.uniform1i(getUniformLocation(name), if (value) 1 else 0)
    }

    fun setUniform(name: String, value: Vector2f) {
        GLWrapper.uniform2f(getUniformLocation(name), value.x, value.y)
    }

    fun setUniform(name: String, x: Float, y: Float) {
        GLWrapper.uniform2f(getUniformLocation(name), x, y)
    }

    fun setUniform(name: String, value: Vector3f) {
        GLWrapper.uniform3f(getUniformLocation(name), value.x, value.y, value.z)
    }

    fun setUniform(name: String, x: Float, y: Float, z: Float) {
        GLWrapper.uniform3f(getUniformLocation(name), x, y, z)
    }

    fun setUniform(name: String, value: Vector4f) {
        GLWrapper.uniform4f(getUniformLocation(name), value.x, value.y, value.z, value.w)
    }

    fun setUniform(name: String, x: Float, y: Float, z: Float, w: Float) {
        GLWrapper.uniform4f(getUniformLocation(name), x, y, z, w)
    }

    fun setUniform(name: String, value: Matrix3f) {
        // JOML writes the matrix column-major into the shared buffer, which is why transpose is
        // passed as false.
        value.get(matrix3Buffer)
        GLWrapper.uniformMatrix3fv(getUniformLocation(name), false, matrix3Buffer)
    }

    fun setUniform(name: String, value: Matrix4f) {
        value.get(matrix4Buffer)
        GLWrapper.uniformMatrix4fv(getUniformLocation(name), false, matrix4Buffer)
    }

    /**
     * A 3-float array goes up as one vec3 and a 4-float array as one vec4. Any other length throws
     * before a location is looked up.
     */
    fun setUniformArray(name: String, values: FloatArray) {
        when (values.size) {
            3 -> GLWrapper.uniform3fv(getUniformLocation(name), values)
            4 -> GLWrapper.uniform4fv(getUniformLocation(name), values)
            else -> throw IllegalArgumentException("Unsupported array size: ${values.size}")
        }
    }

    /**
     * Unknown locations (-1) return without any upload. The cache grows to at least 64 slots and
     * at least doubles. For example, location 5 on an empty cache gives max(64, max(6, 0)) = 64,
     * and location 100 on 64 slots gives max(64, max(101, 128)) = 128.
     */
    fun setUniform(location: Int, value: Int) {
        if (location < 0) return
        if (location >= intUniformCache.size) {
            val newSize = maxOf(64, maxOf(location + 1, intUniformCache.size * 2))
            intUniformCache = intUniformCache.copyOf(newSize)
            intUniformValid = intUniformValid.copyOf(newSize)
        }
        if (intUniformValid[location] && intUniformCache[location] == value) return
        intUniformCache[location] = value
        intUniformValid[location] = true
        GLWrapper.uniform1i(location, value)
    }

    fun setUniform(location: Int, value: Float) {
        if (location < 0) return
        if (location >= floatUniformCache.size) {
            val newSize = maxOf(64, maxOf(location + 1, floatUniformCache.size * 2))
            floatUniformCache = floatUniformCache.copyOf(newSize)
            floatUniformValid = floatUniformValid.copyOf(newSize)
        }
        // Uses primitive float equality, so NaN never matches and is always re-sent, while -0f
        // after 0f counts as equal and is skipped.
        if (floatUniformValid[location] && floatUniformCache[location] == value) return
        floatUniformCache[location] = value
        floatUniformValid[location] = true
        GLWrapper.uniform1f(location, value)
    }

    /**
     * Vector overloads bypass the value cache and upload on every call, even with location -1.
     */
    fun setUniform(location: Int, x: Float, y: Float) {
        GLWrapper.uniform2f(location, x, y)
    }

    fun setUniform(location: Int, x: Float, y: Float, z: Float) {
        GLWrapper.uniform3f(location, x, y, z)
    }

    fun setUniform(location: Int, x: Float, y: Float, z: Float, w: Float) {
        GLWrapper.uniform4f(location, x, y, z, w)
    }

    fun setUniformMatrix4(location: Int, value: Matrix4f) {
        value.get(matrix4Buffer)
        GLWrapper.uniformMatrix4fv(location, false, matrix4Buffer)
    }

    /**
     * LWJGL throws IllegalStateException from getCapabilities when no context is current on this
     * thread. In that case no GL objects are deleted, but the location map is still cleared.
     */
    fun destroy() {
        val hasContext = try {
            org.lwjgl.opengl.GL.getCapabilities() != null
        } catch (_: IllegalStateException) {
            false
        }

        if (hasContext) {
            // unbind also runs the ground-pass release hook, unless this program is the ground
            // pass.
            unbind()
            GLWrapper.detachShader(programId, vertexShaderId)
            GLWrapper.detachShader(programId, fragmentShaderId)
            GLWrapper.deleteShader(vertexShaderId)
            GLWrapper.deleteShader(fragmentShaderId)
            GLWrapper.deleteProgram(programId)
        }

        uniformLocations.clear()
    }

    companion object {
        /** Texture unit of the sun shadow map. */
        const val SUN_SHADOW_UNIT    = 7
        /** Texture unit of the far sun shadow map. */
        const val SUN_SHADOW_FAR_UNIT = 8

        /** Samplers assigned to fixed texture units once at link time. */
        private val FIXED_SAMPLER_UNITS = mapOf(
            "uSunShadowMap"       to SUN_SHADOW_UNIT,
            "uSunShadowMapFar"    to SUN_SHADOW_FAR_UNIT,
        )

        /**
         * The program of the currently open ground pass, or -1. Binding or
         * unbinding any other program first runs [releaseGroundPass].
         */
        @JvmStatic
        var groundPassProgramId: Int = -1
        @JvmStatic
        var releaseGroundPass: Runnable? = null

        /**
         * Creates a shader program from vertex and fragment shader source code.
         */
        fun create(vertexSource: String, fragmentSource: String): ShaderProgram {
            // Includes are expanded before compiling, so any compile log refers to the expanded
            // source.
            val vertexShaderId = compileShader(GL20.GL_VERTEX_SHADER, expandIncludes(vertexSource))

            // If the fragment stage fails, the already compiled vertex shader is deleted before
            // the exception is rethrown.
            val fragmentShaderId = try {
                compileShader(GL20.GL_FRAGMENT_SHADER, expandIncludes(fragmentSource))
            } catch (e: ShaderCompilationException) {
                GLWrapper.deleteShader(vertexShaderId)
                throw e
            }

            // Link program
            val programId = GLWrapper.createProgram()
            GLWrapper.attachShader(programId, vertexShaderId)
            GLWrapper.attachShader(programId, fragmentShaderId)
            GLWrapper.linkProgram(programId)

            // Check for linking errors
            if (GLWrapper.getProgramiv(programId, GL20.GL_LINK_STATUS) == 0) {
                // The info log is read before the program is deleted, since it can no longer be
                // queried afterward.
                val log = GLWrapper.getProgramInfoLog(programId)
                GLWrapper.deleteShader(vertexShaderId)
                GLWrapper.deleteShader(fragmentShaderId)
                GLWrapper.deleteProgram(programId)
                throw ShaderCompilationException("Failed to link shader program: $log")
            }

            // Pin every fixed sampler it declares to its unit.
            assignFixedSamplerUnits(programId)

            // The shader ids are kept so that destroy can detach and delete them along with the
            // program.
            return ShaderProgram(programId, vertexShaderId, fragmentShaderId)
        }

        fun expandIncludes(source: String): String = ShaderResources.expandIncludes(source)

        /**
         * For every [FIXED_SAMPLER_UNITS] entry the program declares, point it at
         * its unit, then restore the previously bound program.
         */
        private fun assignFixedSamplerUnits(programId: Int) {
            // -1 marks that the current program has not been switched yet. A program that declares
            // neither sampler never changes GL state. One that declares only uSunShadowMapFar gets
            // unit 8 after a single switch. This switch uses useProgram directly, not bind, so the
            // ground-pass hook does not run.
            var priorProgram = -1
            for ((name, unit) in FIXED_SAMPLER_UNITS) {
                val loc = GLWrapper.getUniformLocation(programId, name)
                if (loc < 0) continue                               // sampler not declared this variant
                if (priorProgram < 0) {
                    priorProgram = GLWrapper.getInteger(GL20.GL_CURRENT_PROGRAM)
                    GLWrapper.useProgram(programId)
                }
                GLWrapper.uniform1i(loc, unit)
            }
            // If no program was current before, GL_CURRENT_PROGRAM read 0, and 0 is restored.
            if (priorProgram >= 0) GLWrapper.useProgram(priorProgram)
        }

        /**
         * Creates a shader program from classpath resource paths.
         */
        fun createFromResources(vertexResourcePath: String, fragmentResourcePath: String): ShaderProgram {
            val vertexSource = loadResource(vertexResourcePath)
            val fragmentSource = loadResource(fragmentResourcePath)
            return create(vertexSource, fragmentSource)
        }

        /**
         * Creates a shader program from source strings.
         */
        fun createFromSource(vertexSource: String, fragmentSource: String): ShaderProgram {
            return create(vertexSource, fragmentSource)
        }

        private fun compileShader(type: Int, source: String): Int {
            val shaderId = GLWrapper.createShader(type)

            GLWrapper.shaderSource(shaderId, source)
            GLWrapper.compileShader(shaderId)

            // Check for compilation errors
            if (GLWrapper.getShaderiv(shaderId, GL20.GL_COMPILE_STATUS) == 0) {
                val log = GLWrapper.getShaderInfoLog(shaderId)
                // Any type other than the vertex stage is labelled fragment in the error message.
                val typeName = if (type == GL20.GL_VERTEX_SHADER) "vertex" else "fragment"
                GLWrapper.deleteShader(shaderId)
                throw ShaderCompilationException("Failed to compile $typeName shader: $log")
            }

            return shaderId
        }

        private fun loadResource(path: String): String = ShaderResources.loadText(path)
    }
}
