package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.shader.program.AbstractEnvironmentShader
import com.allabex.game.runetek5.graphics.texture.TextureStageState
import com.allabex.game.runetek5.graphics.texture.TextureState
import com.allabex.game.runetek5.graphics.texture.sampler.TextureSampler
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.companion.PrimitiveDrawMode
import com.allabex.game.runetek5.toolkit.companion.TextureCombineMode

/**
 * Native environment shader LD program.
 *
 * @param toolkit The active toolkit instance.
 *
 * @see AbstractEnvironmentShader
 */
class NativeEnvironmentShaderLd(
    toolkit: AbstractNativeToolkit
) : AbstractEnvironmentShader(
    toolkit
) {

    /**
     * Load the world matrix parameter into the shader.
     *
     * @param matrix The world matrix.
     */
    override fun loadWorldViewProjection(matrix: Matrix44) {
        // The particle matrix is passed as the view part, so this program always draws in the
        // particle view space.
        activeToolkit.setMatrixTransform(matrix, activeToolkit.particleMatrix, activeToolkit.projectionMatrix)
    }

    /**
     * Load the unlit program parameter into the shader.
     *
     * @param enabled Not used by this program.
     */
    override fun loadUnlitProgram(enabled: Boolean) {
        // Stage state must be set before renderPrimitive, which binds the sampler and issues the
        // draw immediately.
        activeToolkit.setTextureSlot(0)
        activeToolkit.setTextureRgbStageState(0, TextureStageState.TEXTURE)
        activeToolkit.setTextureAlphaStageState(0, TextureStageState.TEXTURE)
        activeToolkit.setTextureRgbStageState(1, TextureStageState.PRIMARY_COLOR)
        activeToolkit.setTextureAlphaStageState(1, TextureStageState.PRIMARY_COLOR)
        activeToolkit.setTextureCombineModes(TextureCombineMode.MODULATE, TextureCombineMode.MODULATE)
        renderPrimitive()
    }

    /**
     * Render the primitive data.
     */
    fun renderPrimitive() {
        // The cast fails with an exception if no sampler has been assigned, so callers must set
        // one before any load method that draws.
        activeToolkit.setTextureSampler(textureSampler as TextureSampler)
        activeToolkit.getCurrentTextureMatrix().copyFrom(textureCoordinateMatrix)
        // This is set after the texture matrix copy and before the draw, so the draw sees the
        // matrix just copied.
        activeToolkit.setTextureState(TextureState.PARTIAL_COPY_LAST)
        activeToolkit.drawIndexedPrimitive(PrimitiveDrawMode.TRIANGLES, startVertex, vertexCount, startIndex, primitiveCount)
    }

    /**
     * Load the underwater ground shader parameter into the shader.
     */
    override fun loadUnderwaterGround() {
        // The underwater ground path reuses the standard pointlight stage setup with a light count
        // of 0; the count is ignored, so the value has no effect.
        loadStandartPointlight(0)
    }

    /**
     * Load the environment mapping pointlight shader parameter into the shader.
     *
     * @param lightCount The light count.
     */
    override fun loadPointlightEnvironmentMapping(lightCount: Int) {
        activeToolkit.setTextureSlot(0)
        // Colour is texture times primary colour, while alpha comes from primary colour alone
        // (REPLACE with stage 0 alpha set to PRIMARY_COLOR), so the texture's alpha never reaches
        // the output here.
        activeToolkit.setTextureCombineModes(TextureCombineMode.MODULATE, TextureCombineMode.REPLACE)
        activeToolkit.setTextureRgbStageState(0, TextureStageState.TEXTURE)
        activeToolkit.setTextureAlphaStageState(0, TextureStageState.PRIMARY_COLOR)
        activeToolkit.setTextureRgbStageState(1, TextureStageState.PRIMARY_COLOR)
        activeToolkit.setTextureAlphaStageState(1, TextureStageState.PRIMARY_COLOR)
        renderPrimitive()
    }

    /**
     * Load the specular pointlight parameter into the shader.
     *
     * @param lightCount The light count.
     */
    override fun loadSpecularPointlight(lightCount: Int) {
        activeToolkit.setTextureSlot(0)
        // Same stage setup as the environment mapping path: the specular pass also takes alpha
        // from the vertex colour only and ignores lightCount.
        activeToolkit.setTextureCombineModes(TextureCombineMode.MODULATE, TextureCombineMode.REPLACE)
        activeToolkit.setTextureRgbStageState(0, TextureStageState.TEXTURE)
        activeToolkit.setTextureAlphaStageState(0, TextureStageState.PRIMARY_COLOR)
        activeToolkit.setTextureRgbStageState(1, TextureStageState.PRIMARY_COLOR)
        activeToolkit.setTextureAlphaStageState(1, TextureStageState.PRIMARY_COLOR)
        renderPrimitive()
    }

    /**
     * Load the standard pointlight parameter into the shader.
     *
     * @param lightCount The light count.
     */
    override fun loadStandartPointlight(lightCount: Int) {
        activeToolkit.setTextureSlot(0)
        // Both channels modulate texture with primary colour. Unlike the two pointlight variants
        // above, texture alpha is kept, so alpha-tested or blended textures keep their
        // transparency.
        activeToolkit.setTextureCombineModes(TextureCombineMode.MODULATE, TextureCombineMode.MODULATE)
        activeToolkit.setTextureRgbStageState(0, TextureStageState.TEXTURE)
        activeToolkit.setTextureAlphaStageState(0, TextureStageState.TEXTURE)
        activeToolkit.setTextureRgbStageState(1, TextureStageState.PRIMARY_COLOR)
        activeToolkit.setTextureAlphaStageState(1, TextureStageState.PRIMARY_COLOR)
        renderPrimitive()
    }

}
