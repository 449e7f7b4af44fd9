/*
 * Draws the same particle geometry through the toolkit's fixed-function texture stages instead of
 * a shader. Stage 0 samples the diffuse texture and stage 1 supplies colour, modulated together.
 * Point sprites use the constant diffuseColor, while particle batches use per-vertex primary
 * colour.
 */
package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.shader.program.AbstractParticleShader
import com.allabex.game.runetek5.graphics.texture.TextureStageState
import com.allabex.game.runetek5.graphics.texture.TextureState
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.companion.PrimitiveDrawMode
import com.allabex.game.runetek5.toolkit.companion.TextureCombineMode

class NativeParticleShaderLd(nativeToolkit: AbstractNativeToolkit) :
    AbstractParticleShader(nativeToolkit) {
    override fun setViewProjectionMatrix(viewProjectionMatrix: Matrix44) {
        // Hands the given matrix to the toolkit together with its particle and projection
        // matrices. Unlike the shader path, no combined matrix is kept in this class.
        activeToolkit.setMatrixTransform(viewProjectionMatrix, activeToolkit.particleMatrix, activeToolkit.projectionMatrix)
    }

    override fun drawPointSprite() {
        // The constant colour is set before stage 1 is switched to read from it.
        activeToolkit.setColourValue(diffuseColor)
        activeToolkit.setTextureRgbStageState(1, TextureStageState.CONSTANT)
        activeToolkit.setTextureAlphaStageState(1, TextureStageState.CONSTANT)
        loadTextureState()
        activeToolkit.drawQuadTriangleFan()
    }

    override fun drawParticles(particleCount: Int) {
        activeToolkit.setTextureRgbStageState(1, TextureStageState.PRIMARY_COLOR)
        activeToolkit.setTextureAlphaStageState(1, TextureStageState.PRIMARY_COLOR)
        loadTextureState()
        // Uses the same counts as the shader path, four vertices and two triangles per particle.
        activeToolkit.drawIndexedPrimitive(PrimitiveDrawMode.TRIANGLES, 0, particleCount * 4, 0, particleCount * 2)
    }

    /**
     * Shared by both draws. It binds the sampler to slot 0 and copies the base class texture
     * matrix into the toolkit's current one. It then commits the stage setup with setTextureState
     * as the last step.
     */
    fun loadTextureState() {
        activeToolkit.setTextureSlot(0)
        activeToolkit.setTextureSampler(diffuseSampler)
        activeToolkit.setTextureRgbStageState(0, TextureStageState.TEXTURE)
        activeToolkit.setTextureAlphaStageState(0, TextureStageState.TEXTURE)
        activeToolkit.setTextureCombineModes(TextureCombineMode.MODULATE, TextureCombineMode.MODULATE)
        activeToolkit.getCurrentTextureMatrix().copyFrom(textureCoordinateMatrix)
        activeToolkit.setTextureState(TextureState.PARTIAL_COPY_LAST)
    }

}
