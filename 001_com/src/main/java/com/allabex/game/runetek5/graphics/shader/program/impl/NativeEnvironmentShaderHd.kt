package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.shader.program.AbstractEnvironmentShader
import com.allabex.game.runetek5.graphics.texture.sampler.TextureSampler
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.companion.PrimitiveDrawMode

/**
 * Draws the world with the "Environment" cache program. Every load form binds the program with
 * the world-view-projection matrix, texture sampler and texture matrix and draws the indexed
 * range; the lights, fog and sun inputs of the program are not named in the tree and are not
 * uploaded, nor is ignoreAlpha.
 */
class NativeEnvironmentShaderHd(toolkit: AbstractNativeToolkit) : AbstractEnvironmentShader(toolkit) {
    private val program = NativeProgram(toolkit, "Environment")
    /**
     * A private copy, so the caller's matrix is not changed by the multiplications.
     */
    private val wvpMatrix = Matrix44()

    override fun loadWorldViewProjection(wvpMatrix: Matrix44) {
        this.wvpMatrix.copyFrom(wvpMatrix)
        // The same model, view and projection the LD shader hands to the toolkit.
        this.wvpMatrix.multiplyBy(activeToolkit.particleMatrix)
        this.wvpMatrix.multiplyBy(activeToolkit.projectionMatrix)
    }

    /**
     * Every load form ends in the same draw. lightCount and ignoreAlpha are not used.
     */
    override fun loadUnlitProgram(ignoreAlpha: Boolean) = draw()

    override fun loadSpecularPointlight(lightCount: Int) = draw()

    override fun loadPointlightEnvironmentMapping(lightCount: Int) = draw()

    override fun loadUnderwaterGround() = draw()

    override fun loadStandartPointlight(lightCount: Int) = draw()

    private fun draw() {
        // The four colour inputs are always 1, 1, 1, 1 here, and IDENTITY is not used.
        program.bind(wvpMatrix, textureSampler as TextureSampler?, textureCoordinateMatrix, 1f, 1f, 1f, 1f)
        // startVertex, vertexCount, startIndex and primitiveCount must be set before the load call
        // that draws.
        activeToolkit.drawIndexedPrimitive(PrimitiveDrawMode.TRIANGLES, startVertex, vertexCount, startIndex, primitiveCount)
    }
}
