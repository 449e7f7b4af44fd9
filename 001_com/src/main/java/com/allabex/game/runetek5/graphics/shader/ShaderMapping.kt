package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.graphics.texture.sampler.TextureSampler
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.companion.Binding

/** Represents a mapping of shader program, vertex shader and fragment shader. */
abstract class ShaderMapping : Binding {

    /** Name of the vertex shader employed in this mapping. */
    @JvmField
    var vertexShaderName: String? = null

    /** Name of the fragment shader employed in this mapping. */
    @JvmField
    var fragmentShaderName: String? = null

    /** Name of the shader program employed in this mapping. */
    @JvmField
    var shaderName: String? = null

    fun getShaderName(): String? = shaderName

    /**
     * uniform4fv is overloaded: one takes a matrix and the other takes a raw float array with an
     * element count.
     */
    abstract fun uniform4fv(attribute: ShaderAttribute, matrix: Matrix44)
    abstract fun unform2f(attribute: ShaderAttribute, x: Float, y: Float)
    abstract fun uniform3f(attribute: ShaderAttribute, x: Float, y: Float, z: Float)
    abstract fun uniform1f(attribute: ShaderAttribute, value: Float)
    /**
     * The Size8, Size12 and Size16 variants share one signature and differ only by the suffix.
     */
    abstract fun uniform3fSavedSize8(slotAndCopyDest: Int, matrix: Matrix44)
    abstract fun uniform3fSavedSize12(slotAndCopyDest: Int, matrix: Matrix44)
    abstract fun uniform3fSavedSize16(slotAndCopyDest: Int, matrix: Matrix44)
    abstract fun loadTextureSampler(attribute: ShaderAttribute, slot: Int, sampler: TextureSampler)
    abstract fun uniform4fv(attribute: ShaderAttribute, values: FloatArray, count: Int)
    abstract fun uniform2fv(attribute: ShaderAttribute, matrix: Matrix44)
    abstract fun addPositionAttributeDynamic(location: Int, values: FloatArray, count: Int)
    abstract fun addPreloadedPositionAttribute(attribute: ShaderAttribute, x: Float, y: Float, z: Float, w: Float)
    abstract fun addPositionAttribute3f(variableProgramAndIndex: Int, x: Float, y: Float, z: Float)
    abstract fun addPositionAttribute4f(variableProgramAndIndex: Int, x: Float, y: Float, z: Float, w: Float)
    /**
     * Returns false when shader creation fails; ShaderGL.loadProgram then reports that the program
     * failed to load.
     */
    abstract fun createShaders(): Boolean
    abstract fun initializeTextureSampler(location: Int, slot: Int, sampler: TextureSampler)

}
