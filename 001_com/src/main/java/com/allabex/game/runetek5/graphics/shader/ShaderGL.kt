/*
 * Binds shader mappings to OpenGL programs for an OpenGL toolkit. loadProgram builds a mapping's
 * shaders, stores it with its slot and program handle, and, if this shader was current on the
 * toolkit, switches the GL program at once. setActiveMapping otherwise binds programHandle lazily.
 * The toolkit's activeShaderMapping, compared by identity, decides whether glUseProgram is needed.
 */
package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.graphics.shader.program.impl.NativeShaderMapping
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit
import prinevio.OpenGL

class ShaderGL(activeToolkit: OpenGLNativeToolkit, shaderLoader: ShaderLoader) : Shader(activeToolkit, shaderLoader) {

    @JvmField
    val activeToolkit: OpenGLNativeToolkit = activeToolkit

    @JvmField
    var activeShaderMapping: ShaderMappingGL? = null

    @JvmField
    var programHandle: Int = 0

    override fun loadMapping(toolkit: AbstractNativeToolkit, shaderMapping: NativeShaderMapping): ShaderMapping {
        return ShaderMappingGL(toolkit as OpenGLNativeToolkit, this, shaderMapping)
    }

    override fun loadProgram(mapping: ShaderMapping): Boolean {
        // Reloading the same mapping returns early, skipping shader creation and GL calls.
        if (mapping === activeShaderMapping) return true
        if (!mapping.createShaders()) return false

        // Checked before activeShaderMapping is replaced, since afterwards the comparison would
        // use the new mapping.
        val hasProgramToManipulate = isActiveMapping()
        activeShaderMapping = mapping as ShaderMappingGL
        occupyingSlot = getMappingSlot(mapping)

        if (occupyingSlot == -1) throw IllegalArgumentException()

        programHandle = activeShaderMapping!!.programHandle

        // Otherwise the GL program switch waits for setActiveMapping.
        if (hasProgramToManipulate) {
            OpenGL.glUseProgram(programHandle)
            activeToolkit.activeShaderMapping = activeShaderMapping
        }

        return true
    }

    override fun decode(shaderVariableDecoder: ShaderVariableDecoder): ShaderAttribute {
        return ShaderAttributeGL(this, shaderVariableDecoder)
    }

    override fun reset() {

    }

    override fun isActiveMapping(): Boolean {
        return activeToolkit.activeShaderMapping === activeShaderMapping
    }

    @Deprecated("Deprecated in Java")
    protected fun finalize() {
        dispose()
    }

    /**
     * Each mapping is deallocated before the base class disposes.
     */
    override fun dispose() {
        for (i in 0 until getMappingCount())
            getMapping(i).deallocate()
        super.dispose()
    }

    override fun setActiveMapping() {
        if (activeToolkit.activeShaderMapping !== activeShaderMapping) {
            // No program has been loaded yet, so there is nothing to bind.
            if (activeShaderMapping == null) throw ShaderHardwareException()

            OpenGL.glUseProgram(programHandle)
            activeToolkit.activeShaderMapping = activeShaderMapping
        }
    }

}
