/*
 * Builds and drives one GL shader program from a NativeShaderMapping, with setters that skip
 * redundant uniform uploads. The first constructor composes the vertex and fragment sources. The
 * second constructor also records the ShaderGL and toolkit that createShaders and the texture and
 * cleanup methods need. createShaders compiles, links and binds the program, then sizes the
 * per-location uniform caches and texture-slot table that the setters depend on. The uniform
 * setters therefore need a successful createShaders first, and deallocate returns the GL objects
 * to the toolkit.
 */
package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.graphics.shader.program.impl.NativeShaderMapping
import com.allabex.game.runetek5.graphics.texture.sampler.MipmapTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.TextureSampler
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit
import com.allabex.game.runetek5.utils.ArrayUtils

import prinevio.OpenGL

import kotlin.math.max

class ShaderMappingGL : ShaderMapping, AutoCloseable {
    /**
     * GL handles for the linked program and its two shaders; 0 means none is held, and deallocate
     * acts only while programHandle is non-zero.
     */
    var programHandle = 0
    var vertexShaderHandle = 0
    var fragmentShaderHandle = 0
    /**
     * Once true, createShaders returns at once without touching GL again.
     */
    var isShadersCompiled = false

    val attributeLocations: IntArray = IntArray(13)
    var vertexShaderProgramString: String? = null
    var fragmentShaderProgramString: String? = null
    /**
     * Last uploaded components per uniform location, indexed by location; null until createShaders
     * sizes them, so every cached setter dereferences them with !! and needs createShaders to have
     * succeeded.
     */
    var uniformCacheX: FloatArray? = null
    var uniformCacheY: FloatArray? = null
    var uniformCacheZ: FloatArray? = null
    var uniformCacheW: FloatArray? = null
    /**
     * Texture unit last written to each sampler uniform location, with -1 meaning nothing written
     * yet, so loadTextureSampler can skip glUniform1i when the unit is unchanged.
     */
    var textureSlots: IntArray? = null
    var openglShader: ShaderGL? = null
    var toolkit: OpenGLNativeToolkit? = null

    constructor(toolkit: OpenGLNativeToolkit, shaderMapping: NativeShaderMapping) {
        shaderName = shaderMapping.mappingName

        // One builder is reused for both stages, and it is cleared before the fragment source is
        // built. Each variable becomes a define line ahead of the shader text. For example,
        // variables (A,1) and (B,2) give "#define A 1\n#define B 2\n" followed by the UTF-8
        // decoded text the toolkit returns for the shader name.
        val programString = StringBuilder()

        if (shaderMapping.vertexShaderName != null) {
            vertexShaderName = shaderMapping.vertexShaderName
            if (shaderMapping.vertexShaderVariables != null) {
                for (variable in shaderMapping.vertexShaderVariables!!) {
                    programString.append("#define ").append(variable!!.programVariableName).append(" ").append(variable.programVariableValue)
                        .append('\n')
                }
            }

            val glShaderData = toolkit.getGLShaderData(vertexShaderName!!)
            programString.append(glShaderData!!.toString(Charsets.UTF_8))
            vertexShaderProgramString = programString.toString()
        }

        if (shaderMapping.fragmentShaderName != null) {
            fragmentShaderName = shaderMapping.fragmentShaderName
            programString.setLength(0)
            if (shaderMapping.fragmentShaderVariables != null) {
                for (variable in shaderMapping.fragmentShaderVariables!!) {
                    programString.append("#define ").append(variable!!.programVariableName).append(" ").append(variable.programVariableValue)
                        .append('\n')
                }
            }

            val glShaderData = toolkit.getGLShaderData(fragmentShaderName!!)
            programString.append(glShaderData!!.toString(Charsets.UTF_8))
            fragmentShaderProgramString = programString.toString()
        }

        // ArrayUtils.setVariables is called over the full range of attributeLocations with -1.
        ArrayUtils.setVariables(attributeLocations, 0, attributeLocations.size, -1)
    }

    /**
     * Only this constructor sets openglShader and toolkit; the other leaves them null, and
     * createShaders, loadTextureSampler, initializeTextureSampler and deallocate all dereference
     * them with !!.
     */
    constructor(toolkit: OpenGLNativeToolkit, openglShader: ShaderGL, hardwareShaderMapping: NativeShaderMapping) : this(
        toolkit,
        hardwareShaderMapping
    ) {
        this.openglShader = openglShader
        this.toolkit = toolkit
    }


    /**
     * Returns 0 for a null source or a failed compile, so a caller only needs to test for 0. The
     * shader object is deleted on failure. STATUS_BUFFER is shared by all instances and is read
     * straight after glGetShaderiv writes it.
     */
    fun compileShader(shaderType: Int, source: String?): Int {
        if (source == null) return 0

        var handle = OpenGL.glCreateShader(shaderType)
        OpenGL.glShaderSource(handle, source)
        OpenGL.glCompileShader(handle)

        OpenGL.glGetShaderiv(handle, OpenGL.GL_COMPILE_STATUS, STATUS_BUFFER, 0)

        if (STATUS_BUFFER[0] == 0) {
            OpenGL.glDeleteShader(handle)
            handle = 0
        }

        return handle
    }

    override fun uniform1f(attribute: ShaderAttribute, value: Float) {
        val location = (attribute as ShaderAttributeGL).getActiveUniformLocation()
        if (location != -1) {
            // Skip the GL call when the cached value is unchanged
            if (uniformCacheX!![location] != value) {
                uniformCacheX!![location] = value

                if (attribute.getVariableType() == ShaderVariableType.FLOAT || attribute.getVariableType() ==
                        ShaderVariableType.BOOL
                ) {
                    OpenGL.glUniform1f(location, value)
                } else {
                    throw IllegalShaderArgumentException()
                }
            }
        }
    }

    /**
     * Re-uploads when either component differs from its cache entry, and only a VEC2 uniform is
     * accepted.
     */
    override fun unform2f(attribute: ShaderAttribute, x: Float, y: Float) {
        val location = (attribute as ShaderAttributeGL).getActiveUniformLocation()
        if (location != -1) {
            if (uniformCacheX!![location] != x || uniformCacheY!![location] != y) {
                uniformCacheX!![location] = x
                uniformCacheY!![location] = y

                if (attribute.getVariableType() == ShaderVariableType.VEC2) {
                    OpenGL.glUniform2f(location, x, y)
                } else {
                    throw IllegalShaderArgumentException()
                }
            }
        }
    }

    override fun uniform3f(attribute: ShaderAttribute, x: Float, y: Float, z: Float) {
        val location = (attribute as ShaderAttributeGL).getActiveUniformLocation()
        if (location != -1) {
            if (uniformCacheX!![location] != x || uniformCacheY!![location] != y || uniformCacheZ!![location] != z) {
                uniformCacheX!![location] = x
                uniformCacheY!![location] = y
                uniformCacheZ!![location] = z

                if (attribute.getVariableType() == ShaderVariableType.VEC3) {
                    OpenGL.glUniform3f(location, x, y, z)
                } else {
                    throw IllegalShaderArgumentException()
                }
            }
        }
    }


    /**
     * Uploads count vec4 values from index 0 of values, so values must hold at least 4 × count
     * floats; it bypasses the cache and the type check.
     */
    override fun uniform4fv(attribute: ShaderAttribute, values: FloatArray, count: Int) {
        val location = (attribute as ShaderAttributeGL).getActiveUniformLocation()
        if (location != -1) {
            OpenGL.glUniform4fv(location, count, values, 0)
        }
    }

    /**
     * Sends four vec2 values, 8 floats, that getComponentsXY writes into the shared matrixBuffer.
     */
    override fun uniform2fv(attribute: ShaderAttribute, matrix: Matrix44) {
        assert(attribute.getVariableType() == ShaderVariableType.MAT4X2)

        val location = (attribute as ShaderAttributeGL).getActiveUniformLocation()
        if (location != -1) {
            OpenGL.glUniform2fv(location, 4, matrix.getComponentsXY(matrixBuffer), 0)
        }
    }

    /**
     * Sends four vec4 values, the full 16 floats that copyInto writes into matrixBuffer.
     */
    override fun uniform4fv(attribute: ShaderAttribute, matrix: Matrix44) {
        assert(attribute.getVariableType() == ShaderVariableType.MAT4X4)

        val location = (attribute as ShaderAttributeGL).getActiveUniformLocation()
        if (location != -1) {
            OpenGL.glUniform4fv(location, 4, matrix.copyInto(matrixBuffer), 0)
        }
    }

    override fun loadTextureSampler(attribute: ShaderAttribute, slot: Int, defaultSampler: TextureSampler) {
        val sampler = defaultSampler

        val index = (attribute as ShaderAttributeGL).getActiveUniformLocation()

        if (index != -1) {
            // Units below the toolkit's limit go through setTextureSlot and setTextureSampler, so
            // the toolkit keeps its own binding state for them.
            if (slot < toolkit!!.maxConcurrentTextures) {
                toolkit!!.setTextureSlot(slot)
                toolkit!!.setTextureSampler(sampler)
            } else {
                // Slots beyond the toolkit's tracked units are bound directly
                OpenGL.glActiveTexture(0x84C0 + slot)
                OpenGL.glBindTexture(
                    (sampler as MipmapTextureSampler).textureTarget,
                    (sampler as MipmapTextureSampler).texture
                )
            }

            // Entries start at -1, so the first call for a location always writes the unit. For
            // example, binding slot 2 twice at location 5 issues glUniform1i(5, 2) once.
            if (slot != textureSlots!![index]) {
                textureSlots!![index] = slot
                OpenGL.glUniform1i(index, slot)
            }
        }
    }

    /**
     * Takes a raw location with no cache or type check.
     */
    override fun addPositionAttribute3f(location: Int, x: Float, y: Float, z: Float) {
        OpenGL.glUniform3f(location, x, y, z)
    }

    override fun addPositionAttribute4f(location: Int, x: Float, y: Float, z: Float, w: Float) {
        OpenGL.glUniform4f(location, x, y, z, w)
    }

    /**
     * Same cached pattern as uniform3f, extended to four components, and only a VEC4 uniform is
     * accepted.
     */
    override fun addPreloadedPositionAttribute(attribute: ShaderAttribute, x: Float, y: Float, z: Float, w: Float) {
        val location = (attribute as ShaderAttributeGL).getActiveUniformLocation()
        if (location != -1) {
            if (uniformCacheX!![location] != x || uniformCacheY!![location] != y || uniformCacheZ!![location] != z
                || uniformCacheW!![location] != w
            ) {
                uniformCacheX!![location] = x
                uniformCacheY!![location] = y
                uniformCacheZ!![location] = z
                uniformCacheW!![location] = w

                if (attribute.getVariableType() == ShaderVariableType.VEC4) {
                    OpenGL.glUniform4f(location, x, y, z, w)
                } else {
                    throw IllegalShaderArgumentException()
                }
            }
        }
    }

    /**
     * Uploads three vec3 values, 9 floats, from copy3x3NearMatrixInto via the shared matrixBuffer.
     */
    override fun uniform3fSavedSize12(location: Int, matrix: Matrix44) {
        OpenGL.glUniform3fv(location, 3, matrix.copy3x3NearMatrixInto(matrixBuffer), 0)
    }

    /**
     * Same upload as uniform2fv, but to a raw location with no type assertion.
     */
    override fun uniform3fSavedSize8(location: Int, matrix: Matrix44) {
        OpenGL.glUniform2fv(location, 4, matrix.getComponentsXY(matrixBuffer), 0)
    }

    override fun uniform3fSavedSize16(location: Int, matrix: Matrix44) {
        OpenGL.glUniform4fv(location, 4, matrix.copyInto(matrixBuffer), 0)
    }

    override fun close() {
        deallocate()
    }

    /**
     * Unlike loadTextureSampler, this always routes through the toolkit and always calls
     * glUniform1i, and it leaves textureSlots unchanged.
     */
    override fun initializeTextureSampler(location: Int, slot: Int, sampler: TextureSampler) {
        toolkit!!.setTextureSlot(slot)
        toolkit!!.setTextureSampler(sampler)
        OpenGL.glUniform1i(location, slot)
    }

    override fun addPositionAttributeDynamic(location: Int, values: FloatArray, count: Int) {
        OpenGL.glUniform4fv(location, count, values, 0)
    }

    /**
     * The program is destroyed through the toolkit, and shader deletion is requested there rather
     * than done directly. The handles are then zeroed so a second call does nothing.
     */
    override fun deallocate() {
        if (programHandle != 0) {
            toolkit!!.destroyProgram(programHandle)

            if (vertexShaderHandle != 0) {
                toolkit!!.requestShaderDeletion(vertexShaderHandle)
            }

            if (fragmentShaderHandle != 0) {
                toolkit!!.requestShaderDeletion(fragmentShaderHandle)
            }

            programHandle = 0
            vertexShaderHandle = 0
            fragmentShaderHandle = 0
        }
    }

    override fun createShaders(): Boolean {
        if (isShadersCompiled) {
            return true
        }

        val toolkit = toolkit!!

        // Clears the toolkit's record of the active mapping before this method binds its own
        // program with glUseProgram below.
        toolkit.activeShaderMapping = null

        vertexShaderHandle = compileShader(OpenGL.GL_VERTEX_SHADER, vertexShaderProgramString)
        fragmentShaderHandle = compileShader(OpenGL.GL_FRAGMENT_SHADER, fragmentShaderProgramString)

        // If either stage is missing or failed to compile, any shader that did compile is deleted
        // and no program is created.
        if (vertexShaderHandle == 0 || fragmentShaderHandle == 0) {
            if (vertexShaderHandle != 0) {
                OpenGL.glDeleteShader(vertexShaderHandle)
            }

            if (fragmentShaderHandle != 0) {
                OpenGL.glDeleteShader(fragmentShaderHandle)
            }

            return false
        } else {

            programHandle = OpenGL.glCreateProgram()

            if (vertexShaderHandle != 0) {
                OpenGL.glAttachShader(programHandle, vertexShaderHandle)
            }

            if (fragmentShaderHandle != 0) {
                OpenGL.glAttachShader(programHandle, fragmentShaderHandle)
            }

            OpenGL.glLinkProgram(programHandle)

            OpenGL.glGetProgramiv(programHandle, OpenGL.GL_LINK_STATUS, STATUS_BUFFER, 0)

            // On a link failure the shaders are detached before deletion, and the program is
            // deleted as well. The handle fields are reset to 0, and isShadersCompiled stays
            // false.
            if (STATUS_BUFFER[0] == 0) {
                if (vertexShaderHandle != 0) {
                    OpenGL.glDetachShader(programHandle, vertexShaderHandle)
                    OpenGL.glDeleteShader(vertexShaderHandle)
                }

                if (fragmentShaderHandle != 0) {
                    OpenGL.glDetachShader(programHandle, fragmentShaderHandle)
                    OpenGL.glDeleteShader(fragmentShaderHandle)
                }

                OpenGL.glDeleteProgram(programHandle)
                programHandle = 0
                vertexShaderHandle = 0
                fragmentShaderHandle = 0
                return false
            }

            // The program must be in use here, and the mapping's slot must be found below, before
            // uniform locations can be loaded for it.
            OpenGL.glUseProgram(programHandle)

            var activeInSlot = -1

            val shader = openglShader!!

            // Find which of the shader's mappings this one is
            for (slot in 0 until shader.getMappingCount()) {
                if (shader.getMapping(slot) === this) {
                    activeInSlot = slot
                    break
                }
            }

            // The mapping's index in the ShaderGL selects the entry in each attribute's
            // uniformLocations, so a mapping that is not registered cannot be set up.
            if (activeInSlot == -1) {
                return false
            }


            // Despite its name, slot tracks the highest uniform location of any FLOAT, BOOL or VEC
            // type and sizes the four caches. Every other type feeds maxTextureSlotLocation, which
            // sizes textureSlots. Both start at 0, so a location of -1 leaves them unchanged.
            var slot = 0
            var maxTextureSlotLocation = 0
            var variableType: ShaderVariableType? = null

            val primaryShaderVariableCount = shader.getPrimaryShaderVariableCount()

            for (variableIndex in 0 until primaryShaderVariableCount) {
                val shaderAttribute = shader.getShaderAttribute(variableIndex)
                if (shaderAttribute != null) {
                    // loadUniformLocation must run first so that uniformLocations holds this
                    // mapping's entry when it is read on the next lines.
                    shaderAttribute.loadUniformLocation(activeInSlot)
                    variableType = shaderAttribute.getVariableType()

                    val uniformLocations = (shaderAttribute as ShaderAttributeGL).uniformLocations
                    val uniformLocation = uniformLocations!![activeInSlot]

                    if (variableType == ShaderVariableType.FLOAT || variableType == ShaderVariableType.BOOL ||
                        variableType == ShaderVariableType.VEC2 || variableType == ShaderVariableType.VEC3
                        || variableType == ShaderVariableType.VEC4
                    ) {
                        slot = max(uniformLocation, slot)
                    } else {
                        maxTextureSlotLocation = max(uniformLocation, maxTextureSlotLocation)
                    }
                }
            }

            val secondaryShaderVariableCount = shader.getSecondaryShaderVariableCount()

            // Secondary attributes go through the same location scan as primary ones, so both sets
            // share the same caches.
            for (variableIndex1 in 0 until secondaryShaderVariableCount) {
                val shaderAttribute = shader.getSecondaryAttribute(variableIndex1)
                if (shaderAttribute != null) {
                    shaderAttribute.loadUniformLocation(activeInSlot)
                    variableType = shaderAttribute.getVariableType()

                    val uniformLocations = (shaderAttribute as ShaderAttributeGL).uniformLocations
                    val uniformLocation = uniformLocations!![activeInSlot]

                    if (variableType == ShaderVariableType.FLOAT || variableType == ShaderVariableType.BOOL ||
                        variableType == ShaderVariableType.VEC2 || variableType == ShaderVariableType.VEC3 ||
                        variableType == ShaderVariableType.VEC4
                    ) {
                        slot = max(uniformLocation, slot)
                    } else {
                        maxTextureSlotLocation = max(uniformLocation, maxTextureSlotLocation)
                    }
                }
            }

            // Arrays are one longer than the highest location so that location can be used as an
            // index. For example, VEC4 uniforms at locations 0 and 5 and a sampler at 7 give
            // caches of length 6 and a textureSlots array of length 8 filled with -1.
            uniformCacheX = FloatArray(slot + 1)
            uniformCacheY = FloatArray(slot + 1)
            uniformCacheZ = FloatArray(slot + 1)
            uniformCacheW = FloatArray(slot + 1)
            textureSlots = IntArray(maxTextureSlotLocation + 1)

            for (index in textureSlots!!.indices) {
                textureSlots!![index] = -1
            }

            // The sources are dropped once the program is built; the isShadersCompiled flag keeps
            // later calls from compiling again.
            vertexShaderProgramString = null
            fragmentShaderProgramString = null
            isShadersCompiled = true
            return true
        }
    }

    companion object {
        /**
         * Scratch buffers shared by every instance: STATUS_BUFFER receives GL status queries at
         * index 0, and matrixBuffer holds up to 16 floats for each matrix upload, overwritten on
         * every call.
         */
        val STATUS_BUFFER = IntArray(2)
        val matrixBuffer = FloatArray(16)
    }
}
