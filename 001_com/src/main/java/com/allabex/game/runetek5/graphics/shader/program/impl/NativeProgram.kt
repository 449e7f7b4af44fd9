package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.shader.Shader
import com.allabex.game.runetek5.graphics.texture.sampler.TextureSampler
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit

/**
 * A cache shader program bound the way NativeParticleShaderHd binds the "Particle" one, with the
 * same four inputs (matrix, sampler, texture matrix, colour). The tree names no other inputs for
 * the HD programs, so these four are all that is uploaded. A missing program throws here, which
 * makes the toolkit fall back to its LD shaders.
 */
class NativeProgram(toolkit: AbstractNativeToolkit, name: String) {
    /**
     * loadShader returning null throws, with the program name as the message, before any input is
     * looked up.
     */
    @JvmField
    val shader: Shader = toolkit.loadShader(name) ?: throw IllegalStateException(name)
    private val wvpMatrix = shader.getAttribute("WVPMatrix")
    private val diffuseSampler = shader.getAttribute("DiffuseSampler")
    private val texCoordMatrix = shader.getAttribute("TexCoordMatrix")
    private val diffuseColour = shader.getAttribute("DiffuseColour")

    init {
        // A null mapping from createSingleMapping throws here as well.
        shader.loadProgram(shader.createSingleMapping()!!)
    }

    fun bind(matrix: Matrix44, sampler: TextureSampler?, textureMatrix: Matrix44, r: Float, g: Float, b: Float, a: Float) {
        // Each bind loads the program again before setting inputs, so they reach this program even
        // if another was loaded in between.
        shader.loadProgram(shader.createSingleMapping()!!)
        shader.setActiveMapping()
        // With no sampler, slot 0 keeps the sampler it already had.
        if (sampler != null) shader.loadTextureSampler(diffuseSampler, 0, sampler)
        shader.loadMatrix(wvpMatrix, matrix)
        shader.loadTextureMatrix(texCoordMatrix, textureMatrix)
        shader.loadRgbaColorAttribute(diffuseColour, r, g, b, a)
    }
}
